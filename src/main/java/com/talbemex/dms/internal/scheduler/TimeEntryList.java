package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * getOldestTimestamp and trim treat index 0 as the oldest entry.
 */
public class TimeEntryList {

	public static final int Max_FrameRate = 30;
	public List<TimeEntry> mCurrent = new ArrayList<>();
	public final Object mLock = new Object();

	// Returns the timestamp of the oldest object in our list
	private long getOldestTimestamp() {
		// 0 when empty, so the window start falls back to curTime - segmentMs.
		return !mCurrent.isEmpty() ? mCurrent.get(0).mTimestamp : 0;
	}

	public void addEntry(TimeEntry entry) {
		synchronized (mLock) {
			mCurrent.add(entry);
		}
	}

	// Totals the entries within the last segmentMs and builds a CSV log string
	// with one element per read or dropped entry.
	public ElapsedRecord getElapsedForSegment(long segmentMs) {

		ElapsedRecord rt = new ElapsedRecord();
		StringBuilder logData = new StringBuilder();
		int lastEntryIndex = 0;

		synchronized (mLock) {
			// Calculate the bottom threshold of our measurement window
			long curTime = System.currentTimeMillis();
			long start = curTime - segmentMs;
			// The window never starts before the oldest entry, so with 1000 ms requested and the
			// oldest entry 400 ms old, mElapsedTime is 400.
			start = Math.max(start, getOldestTimestamp());

			// Loop through all entries in our current list that are in our segment
			for (TimeEntry entry : mCurrent) {
				// Older entries stay in the list; only trim removes them.
				if (entry.mTimestamp >= start) {

					// timing value to log for this entry, -1 if none
					long timerVal = -1;
					switch (entry.mType) {
						case Reading:
							rt.mTimeReading += entry.mElapsedMs;
							rt.mReadOperations++;
							timerVal = entry.getElapsedMs();
							lastEntryIndex++;
							break;

						case Buffering:
							rt.mTimeBuffering += entry.mElapsedMs;
							break;

						case Dropped_Scheduler:
							rt.mDroppedOps_Schedule++;
							lastEntryIndex++;
							timerVal = 0;
							break;

						case Dropped_Perf:
							rt.mDroppedOps_Perf++;
							lastEntryIndex++;
							timerVal = 0;
							break;

						case Waiting:
							rt.mTimeWaiting += entry.mElapsedMs;
							break;
					}

					// add the timing of read and dropped entries to the log data
					if (timerVal != -1) {

						if (logData.length() != 0) {
							logData.append(", ");
						}
						logData.append(timerVal);
						logData.append(", ");
						logData.append(entry.mExpectedDurationMs);
					}

					// Expected time is summed for every entry type in the window, not only reads.
					rt.mExpectedTime += entry.mExpectedDurationMs;
				}
			}

			// pad the free spots left in our list; with no entries the empty string is already one field
			for (int i = lastEntryIndex; i < Max_FrameRate; i++) {
				logData.append(logData.length() != 0 ? ",," : ",");
			}

			rt.mElapsedTime = curTime - start;

		}

		// build the csv log string
		rt.mDataString = logData.append(", ")
				.append(rt.mTimeReading).append(", ")
				.append(rt.mTimeBuffering).append(", ")
				.append(rt.mExpectedTime).append(", ")
				.append(rt.mElapsedTime)
				.toString();

		return rt;
	}

	/**
	 * Totals every entry, then empties the list. When empty, start is 0, so mElapsedTime equals
	 * the current time in ms.
	 */
	public ElapsedRecord getElapsedRecordForAllEntries() {
		ElapsedRecord rt = new ElapsedRecord();

		long start;
		synchronized (mLock) {

			start = getOldestTimestamp();
			long fin = System.currentTimeMillis();
			for (TimeEntry entry : mCurrent) {

				switch (entry.mType) {
					case Reading:
						rt.mTimeReading += entry.mElapsedMs;
						rt.mReadOperations++;
						break;

					case Buffering:
						rt.mTimeBuffering += entry.mElapsedMs;
						break;

					case Dropped_Scheduler:
						rt.mDroppedOps_Schedule++;
						break;

					case Dropped_Perf:
						rt.mDroppedOps_Perf++;
						break;

					case Waiting:
						rt.mTimeWaiting += entry.mElapsedMs;
						break;

				}

				rt.mExpectedTime += entry.mExpectedDurationMs;
			}

			// ElapsedTime is from the oldest entry until now.
			rt.mElapsedTime = fin - start;

			mCurrent.clear();

			return rt;
		}

	}

	public int size() { return mCurrent.size();}


	/**
	 * Removes from the front until an entry is within maxAge; scanning stops at the first recent
	 * entry, so older ones behind it stay.
	 */
	public void trim(long maxAge)
	{
		long bottomThreshold = System.currentTimeMillis() - maxAge;

		synchronized (mLock) {
			boolean found = false;
			while (!found) {
				if (mCurrent.size() == 0) {
					found = true;
				} else {
					TimeEntry top = mCurrent.remove(0);
					if (top.mTimestamp >= bottomThreshold) {
						// The first entry still in range is put back at the front.
						mCurrent.add(0, top);
						found = true;
					}
				}
			}
		}
	}


}
