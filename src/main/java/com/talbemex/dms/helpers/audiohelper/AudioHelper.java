/*
 * Owns one AudioRecord and one reader thread. start opens the recorder if needed and begins a loop
 * that passes each filled buffer to the reader. stop ends the loop and stops recording but keeps
 * the recorder, and release frees it. All three methods are synchronized, and the volatile flag
 * lets the loop see stop's change.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.audio.AudioCaptureReader;

/**
 * Records the microphone at the reader's rate (16 kHz mono, 16-bit PCM) and feeds the samples to
 * an {@link AudioCaptureReader} on its own thread, between start() and stop().
 */
public class AudioHelper {
    public static final String TAG = "AudioHelper";

    public final AudioCaptureReader mReader;
    public AudioRecord mRecord;
    public Thread mThread;
    public volatile boolean mRunning;

    public AudioHelper(AudioCaptureReader reader) {
        mReader = reader;
    }

    public synchronized void start() {
        // A second start while recording does nothing.
        if (mRunning) {
            return;
        }
        // The buffer is never smaller than 4096 bytes, even when the platform's minimum is
        // smaller.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(mReader.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        // The recorder is made once and reused across stop and start until release clears it.
        if (mRecord == null) {
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mReader.getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        mRecord.startRecording();
        mRunning = true;
        // The thread keeps its own reference, so clearing the field later does not pull the
        // recorder out from under a running read.
        final AudioRecord record = mRecord;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] samples = new byte[bufferSize];
                while (mRunning) {
                    int read = record.read(samples, 0, samples.length);
                    if (read > 0) {
                        try {
                            // The count is halved because each 16-bit sample is two bytes, so 4096
                            // bytes read gives 2048 samples. A ReaderException is logged and the
                            // loop carries on.
                            mReader.processAudioSamples(samples, read / 2);
                        } catch (ReaderException e) {
                            Log.e(TAG, "Audio samples not read", e);
                        }
                    }
                }
            }
        }, TAG);
        mThread.start();
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        try {
            // Waits at most 1 s for the loop to finish. If this thread is interrupted, its
            // interrupt flag is restored.
            mThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mRecord.stop();
    }

    public synchronized void release() {
        // Stops first so the loop ends before the recorder is released. A later start then builds
        // a new recorder.
        stop();
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
    }
}
