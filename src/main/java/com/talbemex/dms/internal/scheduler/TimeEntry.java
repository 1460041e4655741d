package com.talbemex.dms.internal.scheduler;

/**
 * One timed segment of reader work; the type decides which total it adds to.
 */
public class TimeEntry {


	public enum TimeEntryType{
		Buffering,					// Buffering a frame
		Waiting,					// Waiting for a frame to be available
		Reading,					// Actual time spent reading
		Dropped_Scheduler,			// Frames dropped in the scheduler
		Dropped_Perf				// Frames dropped in a performance tracker
	}


	public TimeEntryType mType;

	// Time the entry was recorded or completed
	public long mTimestamp;

	// Elapsed duration (in millis); holds the start time until completeTimeOp() is called
	public long mElapsedMs;

	// Expected duration of this segment (in millis)
	public long mExpectedDurationMs;

	public TimeEntry(long elapsed, long expectedDuration, TimeEntryType entryType) {
		mTimestamp = System.currentTimeMillis();
		mElapsedMs  = elapsed;
		mExpectedDurationMs = expectedDuration;
		mType = entryType;
	}

	/**
	 * mTimestamp stays 0 until completeTimeOp.
	 */
	public TimeEntry(long expectedDuration, TimeEntryType entryType) {
		mElapsedMs = System.currentTimeMillis();
		mExpectedDurationMs = expectedDuration;
		mType = entryType;
	}

	public void completeTimeOp()
	{
		mTimestamp = System.currentTimeMillis();
		// Example: started at 1000, completed at 1250, gives 250 ms.
		mElapsedMs  = mTimestamp - mElapsedMs;
	}

	public long getElapsedMs() {
		return mElapsedMs;
	}
}
