package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * This {@code AudioReader} class provides an audio watermark reader for use with PCM data
 * streams. This reader uses {@link AudioNative} to invoke its native APIs.
 */

public class AudioReader extends BaseReader {
    public static final String TAG = "AudioReader";
    public AudioNative mDetector;
    public int mSampleRate;
    public int mChannels;

    /**
     * Same rules as the capture reader: at least one audio symbology, no image symbology, and only
     * 16000 Hz mono. Anything else throws before native code is loaded.
     */
    public AudioReader(final int symbologies,
                              ReaderOptions options,
                              final int sampleRate, final int numChannels) throws ReaderException
    {
        super(symbologies, options);

        if (!validateSymbologies(symbologies, BaseReader.ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        else if (validateSymbologies(symbologies, BaseReader.ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }
        else if ((sampleRate != AudioNative.SAMPLE_RATE) || (numChannels != 1)) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }
        mSampleRate = sampleRate;
        mChannels = numChannels;

        try {
            // The detector is created with true instead of a reader. Results come back from
            // incomingAudioBufferSync instead of through notifications.
            mDetector = new AudioNative(true);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException exc) {
            Log.e(TAG, "Unable to load audio watermark module", exc);
            throw new com.talbemex.dms.readers.ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>calls {@link com.talbemex.dms.internal.readers.audioreader.AudioNative#incomingAudioBufferSync(byte[], int)},
     * supplying the audio frame referenced by {@code audioBuffer} and its current position</li>
     * <li>reports a read metric for each returned result</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @param audioBuffer A reference to an {@code ByteBuffer} containing the
     *                     audio frame.
     * @return The read results for the frame, or null if there are none.
     *
     * @throws Exception
     */
    public List<ReadResult> processAudioSamples(final ByteBuffer audioBuffer) throws Exception
    {
        // Stays null when the detector has been released or reports nothing for this buffer.
        List<ReadResult> results = null;
        mActionLock.lock();
        try {
            // After release() this returns null without touching the buffer. The buffer must be
            // array-backed, and its position is used as the number of bytes to read.
            if (mDetector == null) {
                return null;
            }
            // 16 bit PCM mono audio in the buffer, this would need to convert to an array if the
            // audio source was stereo.
            results = mDetector.incomingAudioBufferSync(audioBuffer.array(), audioBuffer.position());

            // Each result is reported to Metrics while the lock is still held, before the list
            // reaches the caller.
            if (results != null) {
                for (ReadResult result : results) {
                    Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
                }
            }
        }
        finally {
            mActionLock.unlock();
        }
        return results;
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>calls {@link com.talbemex.dms.internal.readers.audioreader.AudioNative#incomingAudioBufferSync(byte[], int)},
     * supplying the audio frame referenced by {@code audioSamples} and the number of bytes
     * it contains (two per sample)</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @param audioSamples A reference to an {@code byte array} containing the
     *                     audio frame.
     * @param numSamples The number of 16 bit samples in the audio frame.
     * @return The read results for the frame, or null if there are none.
     *
     * @throws ReaderException
     */
    public List<ReadResult> processAudioSamples(byte[] audioSamples, final int numSamples) throws ReaderException
    {
        mActionLock.lock();
        try {
            // Unlike the ByteBuffer overload, results are not reported to Metrics here. The byte
            // count is numSamples * 2, e.g. 320 samples (20 ms at 16000 Hz) give 640 bytes.
            if (mDetector == null) {
                return null;
            }
            // 16 bit PCM mono audio in the buffer, this would need to convert to an array if the
            // audio source was stereo.
            return mDetector.incomingAudioBufferSync(audioSamples, numSamples * 2);
        }
        finally {
            mActionLock.unlock();
        }
    }

    public int getSampleRate()
    {
        return mSampleRate;
    }

    public int getNumChannels()
    {
        return mChannels;
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>calls {@link com.talbemex.dms.internal.readers.audioreader.AudioNative#stop()}
     * to stop the native detector</li>
     * <li>releases the resources associated with the instance by
     * calling {@link BaseReader#release()}</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @see BaseReader#release()
     */
    @Override
    public void release()
    {
        // The lock keeps release from stopping the detector while processAudioSamples is running.
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.stop();
            }
            // A null detector makes both processAudioSamples overloads return null from now on.
            mDetector = null;
            super.release();
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Empties the native and Java layer read result caches.
     *
     * @see com.talbemex.dms.internal.readers.audioreader.AudioNative#clearCache()
     */
    @Override
    public void clearCache()
    {
        super.clearCache();
        if (mDetector != null) {
            mDetector.clearCache();
        }
    }

    /**
     * Sets the detection performance strategy and passes it on to the native detector.
     *
     * @param level The desired performance level.
     *
     * @see BaseReader#setPerformanceStrategy(PerformanceStrategy)
     */
    @Override
    public void setPerformanceStrategy(final PerformanceStrategy level) {
        super.setPerformanceStrategy(level);
        // The level also reaches the native detector, but only while it has not been released.
        if (mDetector != null) {
            mDetector.setPerformanceStrategy(level);
        }
    }
}
