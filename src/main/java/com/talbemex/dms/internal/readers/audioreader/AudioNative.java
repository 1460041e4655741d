package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import com.talbemex.dms.imported.audioflow.AudioBufferBase;
import com.talbemex.dms.imported.audioflow.AudioBufferFactory;
import com.talbemex.dms.imported.audioflow.AudioFlow;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	This class implements the native read API for audio
 */
public class AudioNative extends ReaderNotify {

	public static final String TAG = "AudioNative";
	public String decoderName;
	public long nativeHandle;
	public final Object sync = new Object();
	public final Object syncDetect = new Object();
	public AudioFlow flow;
	public DetectorThread detectorThread;
	public AudioBufferBase currentBuffer;
	public long totalSamples;
	public PayloadCache mCache = new PayloadCache();
	public static final int SAMPLE_RATE = 16000;
	public PerformanceTracker mPerformanceTracker;
	public boolean synchronousMode = false;
	public ArrayList<ReadResult> resultsSync = new ArrayList<ReadResult>();
	public AtomicBoolean shouldReset = new AtomicBoolean(false);
	public AtomicBoolean shouldIdle = new AtomicBoolean(false);


	public static final int BUFFER_SIZE = 2048;								// NB: this is in terms of samples
	/**
	 * Each buffer holds BUFFER_SIZE 16-bit mono samples (4096 bytes). 156 buffers hold 319488
	 * samples, about 20 seconds at SAMPLE_RATE.
	 */
	public static final int NUM_BUFFERS = 156;
	
	/**
	 * Construct the native instance
	 */
	public AudioNative(BaseCaptureReader reader) throws UnsatisfiedLinkError, SecurityException {
		super(reader);
		// Load the wrapper library
        System.loadLibrary("AudioWatermark");
	}

	/**
	 * Construct the native instance for synchronous operation mode
	 */
	public AudioNative(boolean synchronousMode) throws UnsatisfiedLinkError, SecurityException {
		this.synchronousMode = synchronousMode;
		// Load the wrapper library
		System.loadLibrary("AudioWatermark");
	}

	/**
	 * Clear the batched read results
	 */
	private void clearResults() {
		// A new list, so the list an earlier call returned is left as it was.
		resultsSync = new ArrayList<ReadResult>();
	}

	/**
	 * Get the batched read results
	 */
	private ArrayList<ReadResult> getResults() {
		// get the portion of the results accumulated since the last clearing
		if(resultsSync.isEmpty()){
			// Returns null rather than an empty list. Otherwise it returns the live list itself,
			// not a copy.
			return null;
		}
		return resultsSync;
	}

	private void saveResults(ArrayList<ReadResult> results) {
		// Detections add up until the next synchronous call clears them.
		this.resultsSync.addAll(results);
	}

	private long bufferLengthToMilliseconds(int len) {
		// 32000 bytes per second is SAMPLE_RATE at two bytes per sample. Example: a full 4096-byte
		// buffer gives 128 ms.
		return (long)((float)len / 32000.f * 1000.f);
	}
	
	public void start() {
		
		mPerformanceTracker = Scheduler.getInstance().registerReader("AudioNative", Scheduler.ReaderType.Audio, 
				BaseReader.PerformanceStrategy.Streaming_Managed, Scheduler.ReaderPriority.Realtime);    
		
		synchronized (sync) {
			// A non-zero nativeHandle marks the reader as running, so repeated start() calls
			// create no second detector. The flow is reused across restarts.
			if (nativeHandle == 0) {
				totalSamples = 0;
				nativeHandle = nativeInitialize();
				
				// make sure initialization succeeded
				if (nativeHandle != 0) {
					if (flow == null) {
						flow = new AudioFlow(NUM_BUFFERS, new BufferFactory());
					}
	
					detectorThread = new DetectorThread();
					detectorThread.setPriority(Thread.MAX_PRIORITY);
					detectorThread.start();
				}
				else {
					Log.e(TAG, "Native code initialization failed");
				}
			}
		}
	}
	
	/**
	 * Used to configure the decoder
	 * @param config The decoder name
	 */
	public void configure(String config, int debugMode) {
		decoderName = config;
	}
	
	public void stop() {
		synchronized (sync) {
			if (nativeHandle != 0) {
				// The detector thread is stopped first so it cannot call into native code after
				// nativeDeinitialize(). terminate() blocks until the thread ends.
				detectorThread.terminate();
				
				// If we have an outstanding buffer at this point, just throw it away so we don't leak it.
				if (currentBuffer != null) {
					flow.getProducerInterface().putBuffer(currentBuffer);
				}
				currentBuffer = null;
				flow.flush();
				
				nativeDeinitialize(nativeHandle);
				nativeHandle = 0;

				Scheduler.getInstance().unregisterReader(mPerformanceTracker);
			}
		}
	}
	
	public void incomingAudioBuffer(byte[] audioSamples, int lengthInBytes) {
        // start() must have run first, because the tracker is used before the handle check.
        TimeEntry entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);
      
		synchronized(sync) {
			if (nativeHandle != 0) {
				AudioFlow.Producer producer = flow.getProducerInterface();
				int index = 0;
				// Input is split across fixed-size buffers, and a partially filled buffer stays in
				// currentBuffer for the next call. Example: 6000 bytes from an empty state send
				// one 4096-byte buffer and keep 1904 bytes.
				while (lengthInBytes > 0) {
					// Get a buffer to fill
					if (currentBuffer == null) {
						currentBuffer = producer.getBuffer();
						if (currentBuffer != null) {
							// Always assume the buffer is NOT rewound
							((Buffer)currentBuffer.getArray()).clear();
						}
					}
					
					// Make sure we have a buffer (could be NULL if the producer is shutting down)
					while (currentBuffer == null) {
						// A decode operation may still hold dequeued buffers; flushing frees them and
						// prevents a deadlock. The detector thread is told to reset its state since the
						// flushed data is discarded.
						shouldReset.set(true);

						flow.flush();
						currentBuffer = producer.getBuffer();
						if (currentBuffer != null) {
							((Buffer)currentBuffer.getArray()).clear();
						}
					}
					
					ByteBuffer destBuffer = (ByteBuffer)currentBuffer.getArray();
					int availableSpace = destBuffer.capacity() - destBuffer.position();
					
					// Copy some or all remaining bytes into the current buffer
					int bytesToCopy = lengthInBytes < availableSpace ? lengthInBytes : availableSpace;
					destBuffer.put(audioSamples, index, bytesToCopy);
					
					// If the current buffer is full, send it out for processing
					if (destBuffer.position() == destBuffer.capacity()) {
						producer.putBuffer(currentBuffer);
						currentBuffer = null;
					}
					
					index += bytesToCopy;
					lengthInBytes -= bytesToCopy;
					
					// Keep track of total samples sent out
					totalSamples += bytesToCopy / 2; // Two bytes per sample
				}

				if(synchronousMode) {
					// Waits until the detector has handed back every queued buffer, also one it took
					// before this check; runDetector's finally block signals each one. The sync lock
					// stays held meanwhile, so stop() and readerEnable() block until then.
					synchronized (syncDetect) {
						try {
							while (flow.getNumReadyBuffers() + (currentBuffer != null ? 1 : 0) < flow.getNumBuffers()) {
								syncDetect.wait();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else {
				Log.e(TAG, "native code is not initialized!");
			}
		}
		
		mPerformanceTracker.endOperation(entry); 	
	}

	public List<ReadResult> incomingAudioBufferSync(final byte[] audioSamples, int lengthInBytes) {
		clearResults();
		incomingAudioBuffer(audioSamples,lengthInBytes);
		return getResults();
	}

	@Override
	public void notifyOfReadResults(List<ReadResult> results) {

		for (ReadResult result: results){
			Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
		}

		super.notifyOfReadResults(results);
	}
	
	@Override
	public void readerEnable(boolean enable) {
		synchronized(sync) {
			super.readerEnable(enable);

			// if we're disabling, ensure we flush the incoming buffers so that no processing
			// happens and we swiftly translate from enable to disable
			if (!enable) {
				// Flushed audio leaves a gap, so the detector resets its native state before the
				// next buffer.
				shouldReset.set(true);
				if (flow != null) {
					flow.flush();
				}
			}
		}
	}

	/**
	 * Empties the payload cache, so the next detection counts as a new read.
	 */
	public void clearCache() {
		mCache.clearCache();
	}

	public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
		mPerformanceTracker.setPerformanceStrategy(strategy);
	}
	
	private void parseResultString(String results) {
		try {
			JSONArray jsonArray = new JSONArray(results);
			for (int index = 0; index < jsonArray.length(); index++) {
				JSONObject resultInfo = (JSONObject)jsonArray.get(index);
				// Entries with detect 0 are skipped, and each detection is delivered as its own
				// one-item list. A malformed entry ends the loop, but earlier detections have
				// already been delivered.
				if (resultInfo.getInt("detect") != 0) {
					String cpmPathStr = resultInfo.getString("cpm_path");
					Payload payload = new Payload(cpmPathStr);
					ArrayList<ReadResult> list = new ArrayList<ReadResult>();
					boolean isNewRead = mCache.isNewRead(payload);
					ReadResult r = new ReadResult(payload, null, isNewRead);
					list.add(r);
					if(this.synchronousMode) {
						saveResults(list);
					} else {
						notifyOfReadResults(list);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Invalid JSON data returned from native detector");
		}
	}
	
	/**
	 * 	Waits for a buffer to be available in the flow queue and then forwards it to the native detectors for processing
	 */
	private void runDetector(AudioFlow.Consumer consumer) throws Exception {
		
		try {
			TimeEntry entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Waiting, 0);

			ByteBuffer audioBuffer;
			// Get a buffer that has saved audio bytes. Blocks until one is available.
			AudioBufferBase buffer = consumer.dequeueBuffer();
			
			audioBuffer = (ByteBuffer)buffer.getArray();

			// Read the buffer from its start
			((Buffer)audioBuffer).rewind();

			// If we need to reset our state, try to accomplish that now.
			if (shouldReset.compareAndSet(true, false)) {
				// compareAndSet collapses several reset requests into one nativeReset(), which
				// runs before this buffer reaches the detector.
				nativeReset(nativeHandle);
			}

			mPerformanceTracker.endOperation(entry);

			// Send the buffer to the native detector
			entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading,
					bufferLengthToMilliseconds(audioBuffer.remaining()));

			// Tell the native side whether the reader is idle
			nativeSetIdle(nativeHandle, 	shouldIdle.get() ? 1 : 0);

			nativeReceiveData(nativeHandle, audioBuffer, audioBuffer.remaining());
			mPerformanceTracker.endOperation(entry);

			// Return the buffer to the flow so it can be re-used
			consumer.returnBuffer(buffer);
		} finally {
			// The notify sits in finally so a synchronous caller waiting in incomingAudioBuffer()
			// wakes even when the read throws.
			if(synchronousMode) {
				synchronized (syncDetect) {
					syncDetect.notify();
				}
			}
		}
	}
	
	/**
	 *	Start a new native audio detector
	 */
	private native long nativeInitialize();
	
	/**
	 *	Discontinuity in audio - reset native state
	 */
	private native void nativeReset(long handle);

	/**
	 * Ensure that data is not processed by this reader either because we are no longer enabled or do not
	 * want frames processed due to being in the background
	 *
	 * @param handle The native detector handle
	 * @param disable 1 to idle the detector, 0 otherwise
	 */
	private native void nativeSetIdle(long handle, int disable);

	/**
	 *	Stop the native audio detector
	 */
	private native void nativeDeinitialize(long handle);

	/**
	 *  Enable diagnostics data
	 */
	private native void nativeEnableDiagnostics(long handle);
	
	/**
	 *	Pass data to native detectors
	 *
	 *	@param handle The native detector handle
	 *	@param data The byte samples
	 *	@param length The number of bytes in data
	 */

	private native void nativeReceiveData(long handle, ByteBuffer data, int length);
	
	public class BufferFactory implements AudioBufferFactory {

		private BufferFactory() {}

		@Override
		public AudioBufferBase newInstance() {
			return new NativeAudioBuffer(1, BUFFER_SIZE);	// Mono
		}
		
	}
	
	public class NativeAudioBuffer extends AudioBufferBase {

		public ByteBuffer nativeBuffer;
		
		public NativeAudioBuffer(int channels, int samples) {
			super(channels, samples);
			// Two bytes per 16-bit sample: 1 * 2048 * 2 = 4096 bytes for the buffers made by
			// BufferFactory.
			nativeBuffer = ByteBuffer.allocateDirect(channels * samples * 2);	// Direct byte buffers can be accessed natively
		}
		
		@Override
		public Object getArray() {
			return nativeBuffer;
		}
	}
	
	public class DetectorThread extends Thread {
		
		public DetectorThread() {
			super(new DetectorThreadRunnable());
		}
		
		public void terminate() {
			interrupt();
			// Interrupts during join() are ignored, so terminate() returns only once the thread
			// has ended.
			while (true)
				try {
					join();
					break;
				}
				catch (InterruptedException ie) { }
		}
		
	}
	
	public class DetectorThreadRunnable implements Runnable {

		private DetectorThreadRunnable() {}

		@Override
		public void run() {
			AudioFlow.Consumer consumer = flow.getConsumerInterface();
			// Any exception, not only an interrupt, ends the loop and the thread.
			while (!Thread.interrupted()) {
				try {
					runDetector(consumer);
				}
				catch (Exception ex) {
					// Dequeue is interruptible, so catch the exception and bail
					break;
				}
			}
		}
		
	}
}
