package com.talbemex.dms.internal.scheduler;

import com.talbemex.dms.internal.utility.LoggingSet;
import com.talbemex.dms.readers.BaseReader;

import java.util.Locale;

/**
 * Class for tracking read and skipped operations for a given reader type
 */

public class PerformanceTracker
{
   public static final String TAG = "PerformanceTracker";
   public static final boolean Log_Performance_Data = false;

   public static final String Entry_Read = " Read";
   public static final String Entry_Dropped_Sched = " Dropped - scheduler";
   public static final String Entry_Dropped_Perf = " Dropped - perf";
   public static final String Entry_PerfRate = " Perf Rate";
   public static final String Entry_PerfTarget = " Perf Target";
   public static final String Entry_SkipRate = " Skip Rate";

   public static class PerformanceParameters
   {
      public int mMaxSkipLevel;
      public int mMinSkipLevel;
      public float mMaxUtilizationLevel;

      public PerformanceParameters(int min, int max, float util)
      {
         mMinSkipLevel = min;
         mMaxSkipLevel = max;
         mMaxUtilizationLevel = util;
      }
   }

   // one entry per reader priority, indexed by priority ordinal
   public static final PerformanceParameters[] mParameters =
           {new PerformanceParameters(0, 0, 1.2f),
                   new PerformanceParameters(1, 4, 0.8f),
                   new PerformanceParameters(2, 6, 0.75f),
                   new PerformanceParameters(3, 8, 0.4f),
                   new PerformanceParameters(0, 0, 0.0f)};

   public int mPriorityOrdinal;
   public String mName;
   public Scheduler.ReaderType mType;
   public int mCurrentSkipRate;
   public int mFrameNumber;
   public int mLastFrameProcessed;
   public Scheduler.ReaderPriority mPriority;
   public BaseReader.PerformanceStrategy mStrategy;

   public Scheduler mScheduler;
   public LoggingSet mLogger;
   public int mLogId_Read;
   public int mLogId_Drop_Sched;
   public int mLogId_Drop_Perf;
   public int mLogId_Perf;
   public int mLogId_Target;
   public int mLogId_Skip;

   public TimeEntryList mEntries;      // List of time entries

   public PerformanceTracker(String inName, Scheduler.ReaderType inType, BaseReader.PerformanceStrategy inStrategyType, Scheduler.ReaderPriority inPriority, LoggingSet inLogging)
   {
      mEntries = new TimeEntryList();

      // make sure we have not forgotten any priorities in the array.
      if (Scheduler.ReaderPriority.values().length != mParameters.length)
      {
         throw new AssertionError("Mismatched array");
      }
      mName = inName;
      mType = inType;
      mStrategy = inStrategyType;
      mPriority = inPriority;
      mPriorityOrdinal = mPriority.ordinal();
      // Every tracker starts at its priority's minimum skip rate.
      mCurrentSkipRate = mParameters[mPriorityOrdinal].mMinSkipLevel;
      mLogger = inLogging;
      mLogId_Read = mLogger.addLogger(mName + Entry_Read);
      mLogId_Drop_Sched = mLogger.addLogger(mName + Entry_Dropped_Sched);
      mLogId_Drop_Perf = mLogger.addLogger(mName + Entry_Dropped_Perf);
      mLogId_Perf = mLogger.addLogger(mName + Entry_PerfRate);
      mLogId_Target = mLogger.addLogger(mName + Entry_PerfTarget);
      mLogId_Skip = mLogger.addLogger(mName + Entry_SkipRate);
      mScheduler = Scheduler.getInstance();
   }


   public TimeEntry startOperation(TimeEntry.TimeEntryType inType, long inExpectedTime)
   {
      // Nothing is recorded yet. The entry reaches mEntries only through endOperation.
      return new TimeEntry(inExpectedTime, inType);
   }


   public void dropFrame(long inExpectedTime, boolean inScheduler)
   {
      TimeEntry.TimeEntryType type;

      if (inScheduler)
      {
         type = TimeEntry.TimeEntryType.Dropped_Scheduler;
      } else
      {
         type = TimeEntry.TimeEntryType.Dropped_Perf;
      }
      TimeEntry entry = new TimeEntry(0L, inExpectedTime, type);
      mEntries.addEntry(entry);
   }


   /**
    * Unlike dropFrame, this also advances the frame counter used by shouldExecuteRead.
    */
   public void signalFrameDropped(long inExpectedTime, boolean inScheduler)
   {
      dropFrame(inExpectedTime, inScheduler);
      mFrameNumber++;
   }


   public long endOperation(TimeEntry inEntry)
   {
      inEntry.completeTimeOp();
      mEntries.addEntry(inEntry);
      // The scheduler is nudged after every completed operation.
      mScheduler.nudge();

      return inEntry.getElapsedMs();
   }

   /**
    * Adjusts the skip rate for the reader,  to better meet the processing demands
    * on the reader.
    * Also records the last time segment's reader performance information in the logger.
    *
    * @param inHistorySize size of time period to keep utilization info
    */
   public ElapsedRecord updatePerformanceData(long inHistorySize)
   {
      ElapsedRecord elapsed = mEntries.getElapsedForSegment(inHistorySize);

      int maxSkip = mParameters[mPriorityOrdinal].mMaxSkipLevel;
      int minSkip = mParameters[mPriorityOrdinal].mMinSkipLevel;
      float maxUtilization = mParameters[mPriorityOrdinal].mMaxUtilizationLevel;

      // Logging.
      if (mType != Scheduler.ReaderType.Audio)
      {
         if (elapsed.mReadOperations != 0)
         {// do not add to string non-existent reads
            // Appends the read-time ratio and the current skip rate, only when reads happened in
            // this window.
            elapsed.mDataString = String.format(Locale.US, "%s, %.2f, %d",
                    elapsed.mDataString, elapsed.fractionOfExpected(), mCurrentSkipRate);
         }
         mLogger.setValue(mLogId_Read, elapsed.mReadOperations);
         mLogger.setValue(mLogId_Drop_Sched, elapsed.mDroppedOps_Schedule);
         mLogger.setValue(mLogId_Drop_Perf, elapsed.mDroppedOps_Perf);
         mLogger.setValue(mLogId_Perf, elapsed.fractionOfExpected());
         mLogger.setValue(mLogId_Target, maxUtilization);
         mLogger.setValue(mLogId_Skip, mCurrentSkipRate);
      }

      // The skip rate moves by one step per call, clamped to the priority's range. Example with
      // entry (2, 6, 0.75): a ratio of 0.9 raises the rate from 2 to 3, and a later ratio of 0.5
      // lowers it back.
      if (elapsed.fractionOfExpected() > maxUtilization)
      {
         if (mCurrentSkipRate < maxSkip)
         {
            mCurrentSkipRate++;
         }
      } else
      {
         if (mCurrentSkipRate > minSkip)
         {
            mCurrentSkipRate--;
         }
      }

      // Old entries are trimmed only after the window's data has been read.
      mEntries.trim(inHistorySize);

      return elapsed;
   }

   /**
    * Returns true if reader should execute reading logic
    * Informs base class logic if frame should be further processed (processing not dropped for scheduler/performance reasons, etc.)
    *
    * @return True if reader should execute reading logic
    */
   public boolean shouldExecuteRead()
   {
      // Unmanaged streaming and file readers always read and never advance the frame counter.
      if ((mStrategy == BaseReader.PerformanceStrategy.Streaming_Unmanaged) || (mStrategy == BaseReader.PerformanceStrategy.File))
      {
         return (true);
      } else
      {
         if (mPriority == Scheduler.ReaderPriority.NonScheduled)
         {// we always read when specified, other than file/streaming unmanaged readers
            return (true);
         }
         // Processes once more than mCurrentSkipRate frames have passed. Example: rate 2 and last
         // processed 10 skips 11 and 12 and processes 13. A rate of 0 processes every frame.
         boolean ret = ((mFrameNumber - mLastFrameProcessed) > mCurrentSkipRate) || (mCurrentSkipRate == 0);
         if (ret)
         {// we are going to process this frame
            mLastFrameProcessed = mFrameNumber;
         }
         // The counter advances on every call, whether or not the frame is processed.
         mFrameNumber++;
         return (ret);
      }
   }

   public BaseReader.PerformanceStrategy getPerformanceStrategy()
   {
      return (mStrategy);
   }

   public void setPerformanceStrategy(BaseReader.PerformanceStrategy inStrategy)
   {
      mStrategy = inStrategy;
   }

   public String getName()
   {
      return mName;
   }

   public int getCurrentSkipRate()
   {
      return mCurrentSkipRate;
   }

   public ElapsedRecord getTimeData()
   {
      return (mEntries.getElapsedRecordForAllEntries());
   }
}
