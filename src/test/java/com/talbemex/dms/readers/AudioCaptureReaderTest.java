/*
 * Checks the audio readers on sample buffers built in memory and on a microphone faked through
 * Robolectric's ShadowAudioRecord. The asynchronous AudioCaptureReader is subclassed so that
 * onRead collects results, which arrive only after the main looper is idled. The synchronous
 * AudioReader instead returns its results from processAudioSamples. Every test needs
 * SdkInitProvider set up first, and the shadow microphone source is cleared afterwards so it
 * cannot leak into later tests. The cases cover the new-read flag and clearCache, feeding through
 * AudioHelper, buffer-sized processing and rejection of an unsupported sample rate.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.audio.AudioReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureReaderTest {
    /**
     * The path the marked buffers carry; every successful read must return exactly this string.
     */
    static final String PATH = "Audio.AFRE.W1.v1.00A1B2C3";
    /** one detector buffer: 2048 mono 16-bit samples */
    static final int SAMPLES = 2048;

    /**
     * Keeps every read in arrival order, and onError fails the test at once, so any reader error
     * ends it.
     */
    static class Reader extends AudioCaptureReader {
        final List<ReadResult> reads = new ArrayList<>();

        Reader(int sampleRate) throws ReaderException {
            // Takes the audio watermark symbology with no options. The sample rate is passed
            // through so that rejectsOtherSampleRates can try an unsupported one.
            super(BaseReader.ID_AUDIO_TALBEMEX, null, sampleRate, 1);
        }

        @Override public void onRead(List<ReadResult> resultList) { reads.addAll(resultList); }
        @Override public void onError(ReaderError error) { fail(error.toString()); }
    }

    /** 16-bit samples carrying the payload path in the stand-in's plain form, or silence. */
    static byte[] samples(String path) {
        // Two bytes per 16-bit sample, so 2048 samples take 4096 bytes; all of them zero means
        // silence.
        byte[] bytes = new byte[SAMPLES * 2];
        if (path != null) {
            // The marker is ASCII "DMS:" followed by the path, placed at the start of the buffer;
            // the remaining bytes stay zero.
            byte[] mark = ("DMS:" + path).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(mark, 0, bytes, 0, mark.length);
        }
        return bytes;
    }

    /**
     * Polls up to 250 times at 20 ms each, about 5 seconds, idling the main looper every time so
     * that posted callbacks run. It returns quietly if the count is never reached and leaves the
     * assertions to fail.
     */
    static void awaitReads(Reader reader, int count) throws InterruptedException {
        for (int i = 0; i < 250 && reader.reads.size() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Before
    public void startProvider() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @After
    public void resetMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void readsPayloadFromSamplesNotFromSilence() throws Exception {
        Reader reader = new Reader(16000);
        reader.processAudioSamples(samples(null), SAMPLES);
        reader.processAudioSamples(samples(PATH), SAMPLES);
        awaitReads(reader, 1);
        // An extra wait and idle after the first read gives any late read from the silent buffer
        // time to arrive, so it would fail the size check.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();

        assertEquals(1, reader.reads.size());
        assertEquals(PATH, reader.reads.get(0).getDecodedPayload().getPayloadString());
        assertEquals("Audio Talbemex", reader.reads.get(0).getSymbology().getName());
        assertTrue(reader.reads.get(0).isNewRead());

        reader.processAudioSamples(samples(PATH), SAMPLES);
        awaitReads(reader, 2);
        // A repeat of the same path counts as a cached read and is not new; clearCache forgets it,
        // so the third read is new again.
        assertFalse(reader.reads.get(1).isNewRead());
        reader.clearCache();
        reader.processAudioSamples(samples(PATH), SAMPLES);
        awaitReads(reader, 3);
        assertTrue(reader.reads.get(2).isNewRead());
        reader.release();
    }

    @Test
    public void audioHelperFeedsTheMicrophoneToTheReader() throws Exception {
        final byte[] first = samples(PATH);
        // The fake microphone serves the marked buffer once, then zeros, so only the first buffer
        // the helper pulls holds the payload.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int offset;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++, offset++) {
                    // offset lives in the source rather than in the call, so later reads carry on
                    // past the marked bytes instead of starting over.
                    audioData[offsetInBytes + i] = offset < first.length ? first[offset] : 0;
                }
                // Reports every requested byte as read, so the helper never sees a short or failed
                // read.
                return sizeInBytes;
            }
        });
        Reader reader = new Reader(16000);
        AudioHelper helper = new AudioHelper(reader);
        // The helper pulls samples from the microphone and passes them to the reader; it is
        // stopped and released only after the read has arrived.
        helper.start();
        awaitReads(reader, 1);
        helper.stop();
        helper.release();

        assertEquals(PATH, reader.reads.get(0).getDecodedPayload().getPayloadString());
        reader.release();
    }

    /** The synchronous reader returns the detections of the buffers each call sends, and only those. */
    @Test
    public void syncReaderReturnsTheDetectionsOfItsOwnCall() throws Exception {
        AudioReader reader = new AudioReader(BaseReader.ID_AUDIO_TALBEMEX, null, 16000, 1);
        // Two buffers back to back, 8192 bytes, each marked at its own start. The second argument
        // to processAudioSamples counts samples, 4096, not bytes.
        byte[] twoBuffers = new byte[SAMPLES * 4];
        System.arraycopy(samples(PATH), 0, twoBuffers, 0, SAMPLES * 2);
        System.arraycopy(samples(PATH), 0, twoBuffers, SAMPLES * 2, SAMPLES * 2);
        List<ReadResult> reads = reader.processAudioSamples(twoBuffers, SAMPLES * 2);
        // One detection comes from each full buffer, so two buffers give two reads.
        assertEquals(2, reads.size());
        assertEquals(PATH, reads.get(1).getDecodedPayload().getPayloadString());

        // fewer samples than a buffer read nothing, and the earlier reads stay with the earlier call
        assertNull(reader.processAudioSamples(new byte[64], 32));
        assertEquals(2, reads.size());
        reader.release();
    }

    @Test
    public void rejectsOtherSampleRates() {
        try {
            // The constructor refuses 44100 Hz with a ReaderException whose message is the app's
            // string resource; the other tests show 16000 Hz accepted.
            new Reader(44100);
            fail();
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_reader_audio_unsupported_audio_config), e.getMessage());
        }
    }
}
