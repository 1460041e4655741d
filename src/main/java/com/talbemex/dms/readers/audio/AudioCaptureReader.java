package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;

/**
 * The {@code AudioCaptureReader} is a capture-based audio watermark reader. Audio samples
 * are handed to the native detector while holding {@code mActionLock}; the detector is
 * created with this reader so that results are delivered through the capture reader.
 */

public abstract class AudioCaptureReader extends BaseCaptureReader {
    public static final String TAG = "AudioCaptureReader";
    public AudioNative mDetector;
    public int mSampleRate;
    public int mChannels;

    /**
     * Rejects any symbology mask without an audio symbology or with an image one, and any format
     * other than 16000 Hz mono. The native detector is created only after every check passes, so a
     * rejected configuration never loads it.
     */
    public AudioCaptureReader(final int symbologies,
                              ReaderOptions options,
                              final int sampleRate, final int numChannels) throws ReaderException
    {
        super(symbologies, options);

        if (!validateSymbologies(symbologies, ReaderType.AudioReader)) {
            throw new com.talbemex.dms.readers.ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        else if (validateSymbologies(symbologies, ReaderType.ImageReader)) {
            throw new com.talbemex.dms.readers.ReaderException(R.string.error_dms_reader_invalid_symbology);
        }
        else if ((sampleRate != AudioNative.SAMPLE_RATE) || (numChannels != 1)) {
            throw new com.talbemex.dms.readers.ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }
        mSampleRate = sampleRate;
        mChannels = numChannels;

        // A missing or blocked native library is turned into a ReaderException, so callers handle
        // a single exception type instead of an Error.
        try {
            // The detector is handed this reader, so results are delivered through the capture
            // reader rather than returned here.
            mDetector = new AudioNative(this);
            mDetector.start();
        } catch (UnsatisfiedLinkError|SecurityException exc) {
            Log.e(TAG, "Unable to load audio watermark module", exc);
            throw new com.talbemex.dms.readers.ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>calls {@link com.talbemex.dms.internal.readers.audioreader.AudioNative#incomingAudioBuffer(byte[], int)},
     * supplying the audio frame referenced by {@code audioBuffer} and its current position</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @param audioBuffer A reference to an {@code ByteBuffer} containing the
     *                     audio frame.
     *
     * @throws com.talbemex.dms.readers.ReaderException
     */
    public void processAudioSamples(final ByteBuffer audioBuffer) throws com.talbemex.dms.readers.ReaderException
    {
        mActionLock.lock();
        try {
            // After release() the detector is null and samples are ignored. The buffer must be
            // array-backed, because array() throws for direct and read-only buffers. Its position
            // is passed as the byte count, so it must sit just past the last byte written. A
            // flipped buffer has position 0 and delivers nothing.
            if (mDetector != null) {
                // 16 bit PCM mono audio in the buffer, this would need to convert to an array if the
                // audio source was stereo.
                mDetector.incomingAudioBuffer(audioBuffer.array(), audioBuffer.position());
            }
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>calls {@link com.talbemex.dms.internal.readers.audioreader.AudioNative#incomingAudioBuffer(byte[], int)},
     * supplying the audio frame referenced by {@code audioSamples} and the number of bytes
     * it contains (two per sample)</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @param audioSamples A reference to an {@code byte array} containing the
     *                     audio frame.
     * @param numSamples The number of 16 bit samples in the audio frame.
     *
     * @throws com.talbemex.dms.readers.ReaderException
     */
    public void processAudioSamples(byte[] audioSamples, final int numSamples) throws com.talbemex.dms.readers.ReaderException
    {
        mActionLock.lock();
        try {
            // The byte count is numSamples * 2 because each sample is 16 bits. For example, 1600
            // samples (100 ms at 16000 Hz) give 3200 bytes, so audioSamples must hold at least
            // that many bytes.
            if (mDetector != null) {
                // 16 bit PCM mono audio in the buffer, this would need to convert to an array if the
                // audio source was stereo.
                mDetector.incomingAudioBuffer(audioSamples, numSamples * 2);
            }
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Always 16000, since the constructor rejects any other rate.
     */
    public int getSampleRate()
    {
        return mSampleRate;
    }

    /**
     * Always 1, since only mono is accepted.
     */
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
     * calling {@link com.talbemex.dms.readers.BaseReader#release()}</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @see com.talbemex.dms.readers.BaseReader#release()
     */
    @Override
    public void release()
    {
        // Taking the same lock as processAudioSamples keeps the detector from being stopped while
        // a buffer is inside it.
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.stop();
            }
            // Clearing the reference turns later processAudioSamples and clearCache calls into
            // no-ops.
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
     * Sets the detection performance strategy.
     *
     * @param level The desired performance level.
     *
     * @see com.talbemex.dms.readers.BaseReader#setPerformanceStrategy(com.talbemex.dms.readers.BaseReader.PerformanceStrategy)
     */
    @Override
    public void setPerformanceStrategy(final PerformanceStrategy level) {
        // The strategy is kept only in the base reader and is not passed to the native detector,
        // unlike AudioReader.
        super.setPerformanceStrategy(level);
    }
}
