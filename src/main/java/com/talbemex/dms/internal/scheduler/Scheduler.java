package com.talbemex.dms.internal.scheduler;

import android.util.Log;

import com.talbemex.dms.internal.utility.LoggingSet;
import com.talbemex.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples every registered reader once per cycle on its own thread, publishes the combined record
 * to listeners, and lengthens the sleep interval while reads stay scarce. The thread runs only
 * while at least one reader is registered.
 */
public class Scheduler {

	// for debugging use only
	public static final boolean Always_Log_Scheduler_Data = false;

	// Amount of time we'll sample (in milliseconds)
	public final static long[] Cycle_Length = { 1000, 1000 * 60, 1000 * 60 * 60 };

	// fewer read operations than this amount qualifies as a failed sample
	public final static int Read_Threshold = 2;

	// we must have this many consecutive failed samples to make
	// a change in the sample time
	public final static int Cycles_Required_For_Change = 5;

	public static final String TAG = "Scheduler";

	// index into Cycle_Length for the current sleep interval
	public int mSleepTimeIndex = 0;

	// keep track of number of cycle below the threshold so we can
	// require several consecutive cycles before making an adjustment
	// in the sleep interval
	public int mBelowThresholdCycles = 0;

	// Threads
	public Thread mThread;
	public boolean mShutdown = false;
	public final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			ElapsedRecord rec = new ElapsedRecord();

			while (!mShutdown) {

				mCycleCount++;
				// The names header is logged once, from the second cycle on; initializeLogging
				// clears the flag when the thread stops.
				if (mLogSchedulerData && !mHeaderDisplayed && mCycleCount > 1) {
					Log.v(TAG, "Sched: " + mLogger.listNames());
					mHeaderDisplayed = true;
				}

				synchronized (mReaderLock) {

					// clear existing record
					rec.clear();

					// Holds only the latest sweep; getPerfData also drains it.
					mPerfData.clear();

					// compile the stats on this reader
					// note: we're always using the smallest window here,
					// 1 second, but this could be dynamic.

					for (PerformanceTracker tracker : mReaders) {
						// Each tracker is always measured over the 1 second window, whatever the
						// current sleep interval.
						ElapsedRecord threadRec = tracker.updatePerformanceData(Cycle_Length[0]);
						// TODO: when we get a REALTIME multiplier, we will want to include real expected
						// times for the AUDIO reader, but for now, we want to ignore audio expected times when
						// comparing values for barcode reader
						if (tracker.mType == ReaderType.Audio) {
							// Audio then adds nothing to the combined expected time.
							threadRec.mExpectedTime = 0;
						}

						rec.add(threadRec, true);

						// save log data
						mPerfData.put(tracker.getName(), threadRec.mDataString);
					}

					// add the record to our list (we only need one entry per sweep)
					mHistory.addEntry(rec);
				}

				// Retrieve compiled record and send data to listener(s)
				ElapsedRecord rt = mHistory.getElapsedForSegment(Cycle_Length[0], false);

				// Callbacks run under mListenerLock, which is reentrant, so a listener must not
				// add or remove listeners from inside publishPerformanceData or the list changes
				// mid-iteration.
				synchronized (mListenerLock) {
					for (PerformanceDataListener listener : mListeners) {
						listener.publishPerformanceData(rt);
					}
				}

				if (mLogSchedulerData) {
					Log.v(TAG, "Sched: " + mLogger.listValues());
				}

				// Count consecutive cycles with too few read operations
				if (rt.mReadOperations < Read_Threshold) {
					// With a threshold of 2, a cycle with 0 or 1 reads counts as failed.
					mBelowThresholdCycles++;
				} else {
					mBelowThresholdCycles = 0;
				}

				// Once we see several consecutive failed samples, we will increase the sample interval
				// (Go from a 1 second sample to a 1 minute sample)
				if (mBelowThresholdCycles > Cycles_Required_For_Change) {
					mBelowThresholdCycles = 0;
					mSleepTimeIndex++;
					if (mSleepTimeIndex >= Cycle_Length.length)
						mSleepTimeIndex = Cycle_Length.length - 1;
				}

				// an interrupted sleep resets the sample interval
				if (!sleepThread(Cycle_Length[mSleepTimeIndex])) {
					// Interrupts come from nudge, which drops sampling back to 1 second, or from
					// stopThread, after which the loop exits on mShutdown.
					mSleepTimeIndex = 0;
					mBelowThresholdCycles = 0;
				}
			}
		}

		// Returns false if interrupted; catching the exception clears the thread's interrupt flag.
		private boolean sleepThread(long value) {
			boolean cycleOver = true;
			try {
				Thread.sleep(value);
			} catch (InterruptedException i) {
				cycleOver = false;
			}
			return cycleOver;
		}
	};

	public int mCycleCount;
	public boolean mHeaderDisplayed;
	public boolean mLogSchedulerData;
	public LoggingSet mLogger;

	// Readers that need to be measured / scheduled
	public List<PerformanceTracker> mReaders = new ArrayList<>();

	public final Object mReaderLock = new Object();

	// A list of snapshots into our performance that we can send on demand
	public ElapsedRecordList mHistory = new ElapsedRecordList();

	// Anyone who wants to know about our state changes
	public List<PerformanceDataListener> mListeners = new ArrayList<>();

	public final Object mListenerLock = new Object();

	// An interface for readers who want to receive data
	public interface PerformanceDataListener {
		void publishPerformanceData(ElapsedRecord record);
	}

	// Singleton Instance
	public static Scheduler mInstance;

	public static Scheduler getInstance() {
		if (mInstance == null) {
			mInstance = new Scheduler();
		}
		return mInstance;
	}

	// Latest per-reader log data, keyed by reader name
	public Map<String, String> mPerfData = new HashMap<>();

	public Scheduler() {
		initializeLogging();
	}

	public void addPerformanceListener(PerformanceDataListener listener) {
		synchronized (mListenerLock) {
			mListeners.add(listener);
		}
	}

	/**
	 * Returns null rather than an empty map, and empties the map so each sweep's data is handed
	 * out at most once.
	 */
	public Map<String, String> getPerfData() {
		synchronized (mReaderLock) {
			if (mPerfData.size() == 0)
				return null;
			Map<String, String> ret = new HashMap<>(mPerfData);
			mPerfData.clear();
			return ret;
		}
	}

	/**
	 * First tracker of that type, or null if none.
	 */
	public PerformanceTracker getPerformanceTracker(ReaderType type) {
		PerformanceTracker tracker = null;
		synchronized (mReaderLock) {
			for (PerformanceTracker reader : mReaders) {
				if (reader.mType == type) {
					tracker = reader;
					break;
				}
			}
		}
		return tracker;
	}

	/**
	 * Only a backed-off thread needs waking; at index 0 the interval is already the shortest.
	 */
	public void nudge() {
		if (mSleepTimeIndex != 0) {
			mThread.interrupt();
		}
	}

	// Reader registration begins here

	public enum ReaderType {
		Audio, Talbemex, Barcode, ImageRec
	}

	public enum ReaderPriority {
		Realtime, High, Medium, Low, NonScheduled
	}

	public PerformanceTracker registerReader(String name, ReaderType type, BaseReader.PerformanceStrategy strategy, ReaderPriority priority) {

		PerformanceTracker tracker = new PerformanceTracker(name, type, strategy, priority, mLogger);
		boolean firstReader = false;
		synchronized (mReaderLock) {
			// Decided under the lock so only the registration that takes the list from empty
			// starts the thread.
			firstReader = mReaders.size() == 0;

			mReaders.add(tracker);
		}

		// If this is the first reader, start the thread
		if (firstReader) {
			startThread();
		}

		return tracker;
	}

	public void removePerformanceListener(PerformanceDataListener listener) {
		synchronized (mListenerLock) {
			mListeners.remove(listener);
		}
	}

	public void setLogSchedulerData(boolean value) {
		mLogSchedulerData = value;
	}

	public void unregisterReader(PerformanceTracker tracker) {

		boolean empty = false;
		synchronized (mReaderLock) {
			mReaders.remove(tracker);
			empty = mReaders.size() == 0;
		}
		// The last removal stops the thread.
		if (empty) {
			stopThread();
		}
	}

	// Private Initialization

	private void initializeLogging() {
		mLogger = new LoggingSet();
		mCycleCount = 0;
		mHeaderDisplayed = false;
		mLogSchedulerData = Always_Log_Scheduler_Data;
	}

	private void startThread() {
		mShutdown = false;
		mThread = new Thread(mRunnable);
		mThread.start();
	}

	private void stopThread() {
		mShutdown = true;
		mThread.interrupt();
		try {
			// Waits for the current sweep, including listener callbacks, to finish.
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mThread = null;
		// Resets cycle count and header so the next start logs the header again.
		initializeLogging();
	}
}
