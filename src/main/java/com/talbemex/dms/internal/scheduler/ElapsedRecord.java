package com.talbemex.dms.internal.scheduler;

/**
 * Timing and operation totals for one window of reader activity. Records are merged with add.
 */
public class ElapsedRecord
{
   public static final String TAG = "ElapsedRecord";

   public long mElapsedTime;
   public long mExpectedTime;
   public long mTimeBuffering;
   public long mTimeWaiting;
   public long mTimeReading;
   public int mReadOperations;
   public int mDroppedOps_Schedule;
   public int mDroppedOps_Perf;
   public String mDataString;

   public void clear()
   {
      mElapsedTime = 0;
      mExpectedTime = 0;
      mTimeBuffering = 0;
      mTimeWaiting = 0;
      mTimeReading = 0;
      mReadOperations = 0;
      mDroppedOps_Schedule = 0;
      mDroppedOps_Perf = 0;
      mDataString = null;
   }

   public int totalOperations()
   {
      return mReadOperations + mDroppedOps_Schedule + mDroppedOps_Perf;
   }

   public float utilization()
   {
      // If mElapsedTime is 0, float division gives NaN or infinity rather than throwing.
      return ((float) activeTime() / (float) mElapsedTime);
   }

   public float fractionOfExpected()
   {
      if (mExpectedTime != 0)
      {
         // Example: 30 reading against 40 expected gives 0.75. A zero expected time returns 0.
         return ((float) mTimeReading / (float) mExpectedTime);
      } else
      {
         return 0.f;
      }
   }

   public float fractionDropped()
   {
      int total = totalOperations();
      // Counts both kinds of dropped operation. Example: 6 reads and 2 drops give 2 / 8 = 0.25.
      int dropped = mDroppedOps_Schedule + mDroppedOps_Perf;

      if (total == 0)
      {
         return (0.f);
      } else
      {
         return ((float) dropped / (float) total);
      }
   }

   public float averageOverTime(long processingTime, float waitingTime)
   {// return average processing time over a period including waiting time
      return ((float) processingTime / waitingTime);
   }

   public long activeTime()
   {
      return mTimeBuffering + mTimeReading;
   }

   public long idleTime()
   {
      // Negative when active time exceeds the elapsed window.
      return mElapsedTime - (mTimeBuffering + mTimeReading);
   }

   public long averageReadTime()
   {
      if (mReadOperations == 0)
      {
         return (0);
      }
      // Integer division truncates, so 50 over 3 reads gives 16.
      return (mTimeReading / mReadOperations);
   }

   public ElapsedRecord add(ElapsedRecord rhs, boolean setTime)
   {
      if (setTime)
      {
         // setTime replaces the elapsed time instead of summing it. All other fields are always
         // summed.
         mElapsedTime = rhs.mElapsedTime;
      } else
      {
         mElapsedTime += rhs.mElapsedTime;
      }
      mExpectedTime += rhs.mExpectedTime;
      mTimeBuffering += rhs.mTimeBuffering;
      mTimeWaiting += rhs.mTimeWaiting;
      mTimeReading += rhs.mTimeReading;
      mReadOperations += rhs.mReadOperations;
      mDroppedOps_Schedule += rhs.mDroppedOps_Schedule;
      mDroppedOps_Perf += rhs.mDroppedOps_Perf;

      // A null mDataString on either side is concatenated as the text "null".
      mDataString = mDataString + ", " + rhs.mDataString;

      return this;
   }
}
