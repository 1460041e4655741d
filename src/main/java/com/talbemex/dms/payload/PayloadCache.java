package com.talbemex.dms.payload;

  /**
   * Helper class for identifying whether consecutive payloads are the same or not.
   *
   */
  public class PayloadCache
  {
	public Payload mLastPayload;

	public void clearCache()
      {
		mLastPayload = null;
      }

    /**
     * True when the cache is empty or the CPM path differs; this payload is remembered either way.
     */
    public boolean isNewRead(Payload payload)
    {
      boolean returnValue = !payload.equals(mLastPayload);
      mLastPayload = payload;
      return returnValue;
    }

  }
