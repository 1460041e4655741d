package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Management class for all TimeEntry instances
 */

public class ElapsedRecordList
{
   /**
    * Pairs a record with the wall-clock time it was added.
    */
   public class ElapsedWithTime
   {
      public ElapsedRecord mRecord;
      public long mTimestamp;

      public ElapsedWithTime(ElapsedRecord elapsed)
      {
         mTimestamp = System.currentTimeMillis();
         mRecord = elapsed;
      }
   }

   // all values are in ms.
   public static final long mDropOffTime = 5 * 1000; // trim anything older than five seconds
   public List<ElapsedWithTime> mCurrent;
   public final Object mLock;

   public ElapsedRecordList()
   {
      mCurrent = new ArrayList<>();
      mLock = new Object();
   }

   private long getOldestTimestamp()
   {
      // Entries are appended in arrival order, so index 0 is the oldest. An empty list gives 0.
      return (mCurrent.isEmpty()) ? 0 : mCurrent.get(0).mTimestamp;
   }

   /**
    * Removes entries older than mDropOffTime from the front. It stops at the first younger entry
    * and puts that entry back at the head.
    */
   private void trimList()
   {
      long rightNow = System.currentTimeMillis();

      synchronized (mLock)
      {
         boolean endThis = false;
         while (!endThis && (mCurrent.size() != 0))
         {
            ElapsedWithTime elapsed = mCurrent.remove(0);
            long diff = rightNow - elapsed.mTimestamp;
            if (diff <= mDropOffTime)
            {
               mCurrent.add(0, elapsed);
               endThis = true;
            }
         }
      }
   }

   public void addEntry(ElapsedRecord record)
   {
      ElapsedWithTime newEntry = new ElapsedWithTime(record);
      synchronized (mLock)
      {
         // Appending keeps the list in timestamp order, which getOldestTimestamp and trimList rely
         // on.
         mCurrent.add(newEntry);
      }
   }

   /**
    * Returns elapsed data relative to the past window period
    *
    * @param periodInMs      Period in ms. for which data will be returned.
    * @param inTrimExcessEls true if to trim elapsed list
    * @return Elapsed record over more recent periodInMs or less than mDropOffTime
    */
   public ElapsedRecord getElapsedForSegment(long periodInMs, boolean inTrimExcessEls)
   {
      ElapsedRecord eRecord = new ElapsedRecord();

      synchronized (mLock)
      {
         long now = System.currentTimeMillis();
         long cutOff = now - periodInMs;
         // The cut-off never falls before the oldest entry, so the elapsed time reflects the
         // actual history. Example: a 10000 ms period with the oldest entry 3000 ms old gives
         // 3000. An empty list leaves now - periodInMs.
         cutOff = Math.max(cutOff, getOldestTimestamp());

         for (int i = 0; i < mCurrent.size(); i++)
         {
            ElapsedWithTime current = mCurrent.get(i);

            if (current.mTimestamp >= cutOff)
            {
               eRecord.add(current.mRecord, false);
            }
         }
         eRecord.mElapsedTime = now - cutOff;
      }
      if (inTrimExcessEls)
      {
         // Trimming runs after the lock is released, and trimList takes the lock again itself.
         trimList();
      }

      return eRecord;
   }

   public int size()
   {
      // Reads the list size without taking mLock.
      return mCurrent.size();
   }
}
