package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Set;

/**
 * A set of key/value pairs that are passed to readers for modifying the reader behavior.
 *
 * <b>Keys for ImageReader</b>
 *
 * <b><i>ExtendedReadRange</i></b>: This value instructs image reader to focus reading
 * operation on more distant codes.
 *
 * <b><i>InvertedReadInterval</i></b> (integer value): This option sets frequency of
 * inverted data read.
 *
 * An example of setting parameters:
 *
\htmlonly
<code>
<pre>
public void setSettingsToOptions( ReaderOptions options ){
// Normal inverted read.
options.setValue( ReaderOptions.ExtendedReadRange, null );
options.setValue( ReaderOptions.InvertedBarcodeInterval, "2" );

// Extended inverted read.
options.setValue( ReaderOptions.ExtendedReadRange, "true" );
options.setValue( ReaderOptions.InvertedBarcodeInterval, "2" );
}
</pre>
</code>
\endhtmlonly
 */
public class ReaderOptions
{
	/**
	 * This value instructs image reader to focus reading operation on more
	 * distant codes.
	 */
	public final static String ExtendedReadRange = "ExtendedReadRange";
	
	/**
	 * This option sets frequency of inverted data read.
	 */
	public final static String InvertedBarcodeInterval = "InvertedReadInterval";

	/**
	 * Deprecated.
	 */
    @Deprecated
    public final static String IR_Server_Production = "IR_Server_Production";

    /**
     * Deprecated.
     */
    @Deprecated
    public final static String IR_Server_Labs = "IR_Server_Labs";
    
    /**
     * Deprecated.
     */
    @Deprecated
    public final static String ImageRecognitionServer = "ImageRecognitionServer";
 
    /**
     * Deprecated.
     */
    @Deprecated
    public final static String ImageRecognitionKey = "ImageRecognitionKey";

    /**
     * Values are always strings, so numbers such as the interval are passed as text like "2". Keys
     * are the constant strings, for example InvertedBarcodeInterval stores under
     * "InvertedReadInterval".
     */
    public HashMap<String,String> mEntries = new HashMap<String,String>();

    public Set<String> getKeys() {
    	// This returns the map's live key view. Later setValue calls show up in it, and removing a
    	// key from it removes the entry.
    	return mEntries.keySet();
    }
    
    public String getValue(String key) {
    	// null is returned both for an absent key and for a key set to null, as with
    	// ExtendedReadRange in the example.
    	return mEntries.get(key);
    }
    
    public void setValue(String key,String value) {
    	// Any earlier value for the key is replaced. A null value is kept as an entry.
    	mEntries.put(key,value);
    }
}
