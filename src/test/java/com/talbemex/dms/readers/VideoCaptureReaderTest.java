/*
 * Checks VideoCaptureReader, which takes NV21 frames and reports reads, errors and per-frame
 * status through callbacks. The Reader subclass is its own status listener: it records every read
 * list, every error and one metadata value from each image operation. feed sends a frame and idles
 * the main looper so the posted callbacks have run before it returns. Frames carry a payload path
 * as an ASCII marker, except in the barcode case, which draws a real QR code. The cases cover
 * caching and clearCache, SmartLabel masks, interrupts, managed and unmanaged streaming, scheduler
 * performance data, and rejected masks and regions. Each test ends with release.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.VideoCaptureReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReaderTest {
    /**
     * A 64x48 NV21 frame takes 64*48*3/2 = 4608 bytes, which is plenty for the marker.
     */
    static final int W = 64, H = 48;
    /**
     * Image Talbemex and SmartLabel together make the mask used by most cases;
     * rejectsBadMasksAndRegions shows SmartLabel alone refused without options.
     */
    static final int MASK = BaseReader.ID_IMAGE_TALBEMEX | BaseReader.ID_IMAGE_SMARTLABEL;
    static final String PATH = "GC41.KE.WOM1.v5.0003B496";

    /** Built as app.scan.ScanReader builds its reader; as its own status listener it keeps one metadata value a frame. */
    static class Reader extends VideoCaptureReader implements StatusListenerInterface {
        final List<List<ReadResult>> reads = new ArrayList<>();
        final List<ReaderError> errors = new ArrayList<>();
        final List<Object> status = new ArrayList<>();
        /**
         * Names the metadata value recorded per frame. It starts as FrameDropped, which the
         * managed test sees as true or false, and schedulerPerfDataReachesListenerMetadata
         * switches it to the scheduler's key.
         */
        String statusKey = "FrameDropped";

        Reader(int mask, ReaderOptions options) throws ReaderException {
            super(mask, options, CaptureFormat.YUV420);
            // The listener is registered in the constructor, so even the first frame's status is
            // recorded.
            addStatusListener(this);
        }

        @Override public void onRead(List<ReadResult> resultList) { reads.add(resultList); }
        @Override public void onError(ReaderError error) { errors.add(error); }
        @Override public void onImageOperationComplete(DataDictionary metadata) { status.add(metadata.getValue(statusKey)); }
        /**
         * The reader handles images only, so any audio callback fails the test.
         */
        @Override public void onAudioOperationComplete(DataDictionary metadata) { fail(); }

        void feed(String path) throws ReaderException {
            processImageFrame(frame(path), W, H);
            ShadowLooper.idleMainLooper();
        }
    }

    /** An NV21 frame carrying the payload path in the stand-in's plain form ("DMS:" + path). */
    static byte[] frame(String path) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        if (path != null) {
            byte[] mark = ("DMS:" + path).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(mark, 0, nv21, 0, mark.length);
        }
        return nv21;
    }

    @Before
    public void startProvider() {
        // the platform creates the manifest's providers when the app starts
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void readsWatermarkFromFramesAndReleases() throws Exception {
        Reader reader = new Reader(MASK, null);
        // Unlike the default managed streaming checked below, no frame is skipped, so each feed
        // gives exactly one status entry.
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Unmanaged);
        reader.feed(null);
        reader.feed(PATH);
        reader.feed(PATH);

        // The blank frame reads nothing, and the two frames carrying PATH give one read list each.
        assertEquals(2, reader.reads.size());
        ReadResult first = reader.reads.get(0).get(0);
        assertEquals(PATH, first.getDecodedPayload().getPayloadString());
        assertEquals("Image Talbemex", first.getSymbology().getName());
        assertTrue(first.isNewRead());
        // The second read of the same path is cached, so it is not new.
        assertFalse(reader.reads.get(1).get(0).isNewRead());
        // The read keeps the frame it came from.
        assertNotNull(first.getImageFrame());
        // One status entry per frame fed, the blank frame included.
        assertEquals(3, reader.status.size());
        assertTrue(reader.errors.isEmpty());

        // release runs on a separate thread and join waits at most 5 seconds, so a hang fails the
        // test instead of blocking the run.
        Thread releasing = new Thread(reader::release);
        releasing.start();
        releasing.join(5000);
        assertFalse("release() must not hang", releasing.isAlive());
    }

    @Test
    public void obscuredPathIsSmartLabelAndClearCacheMakesReadNew() throws Exception {
        Reader reader = new Reader(MASK, null);
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Unmanaged);
        // A path with R after the version is obscured and is read as SmartLabel. clearCache
        // between the two frames makes the second read new.
        reader.feed("GC41.KE.WOM1.v7R.1C6A9");
        reader.clearCache();
        reader.feed("GC41.KE.WOM1.v7R.1C6A9");

        assertEquals("SmartLabel", reader.reads.get(0).get(0).getSymbology().getName());
        assertTrue(reader.reads.get(1).get(0).isNewRead());
        reader.release();
    }

    @Test
    public void iconOnlyMaskReadsTheIconNotTheWatermark() throws Exception {
        ReaderOptions options = new ReaderOptions();
        // OptionEntry4 lets a SmartLabel-only mask through; without it the same mask is refused
        // with image_talbemex_required.
        options.setValue("OptionEntry4", "1");
        Reader reader = new Reader(BaseReader.ID_IMAGE_SMARTLABEL, options);
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Unmanaged);
        reader.feed(PATH);
        reader.feed("GC41.KE.WOM1.v7R.1C6A9");

        // Only the obscured path gives a read; the plain watermark path is ignored under this
        // mask.
        assertEquals(1, reader.reads.size());
        assertEquals("SmartLabel", reader.reads.get(0).get(0).getSymbology().getName());
        reader.release();
    }

    @Test
    public void interruptedFrameWaitsForItsReadersAndKeepsTheInterrupt() throws Exception {
        Reader reader = new Reader(MASK, null);
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Unmanaged);
        // The interrupt flag is set before the frame is sent. processImageFrame must still finish
        // with its readers and leave the flag set, and Thread.interrupted both checks the flag and
        // clears it so later code runs uninterrupted.
        Thread.currentThread().interrupt();
        reader.processImageFrame(frame(PATH), W, H);
        assertTrue(Thread.interrupted());
        ShadowLooper.idleMainLooper();

        assertEquals(PATH, reader.reads.get(0).get(0).getDecodedPayload().getPayloadString());
        reader.release();
    }

    /** The barcode reader gets only some of the streamed frames; two of them holding the code make a read. */
    @Test
    public void streamedQrCodeIsReadWithDefaultOptions() throws Exception {
        int w = 160, h = 120;
        BitMatrix qr = new QRCodeWriter().encode("https://example.com/dms", BarcodeFormat.QR_CODE, 100, 100);
        byte[] nv21 = new byte[w * h * 3 / 2];
        // The whole buffer, chroma included, is set to the neutral 128. The loop then sets every
        // luma byte to 0 or 255, which places a 100x100 code in x 30..129 and y 10..109 on white.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean dark = x >= 30 && y >= 10 && x < 130 && y < 110 && qr.get(x - 30, y - 10);
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Uses the default strategy and no options. The same frame is sent up to 30 times until a
        // read arrives, because the barcode reader gets only some of the frames.
        Reader reader = new Reader(MASK | BaseReader.ID_IMAGE_QRCODE, null);
        for (int i = 0; i < 30 && reader.reads.isEmpty(); i++) {
            reader.processImageFrame(nv21, w, h);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("https://example.com/dms",
                reader.reads.get(0).get(0).getDecodedPayload().getRepresentation(Payload.BasicRepresentation.QRCode));
        reader.release();
    }

    @Test
    public void managedStreamingSkipsFramesAndReportsThemDropped() throws Exception {
        Reader reader = new Reader(MASK, null);
        // the watermark reader skips at least two frames after each one it reads
        for (int i = 0; i < 12 && !reader.status.contains(false); i++) {
            reader.feed(null);
        }
        // The first frame's entry is true. Once a false has appeared, the next frame's entry is
        // expected to be true again.
        assertEquals(true, reader.status.get(0));
        assertTrue(reader.status.contains(false));
        reader.feed(null);
        assertEquals(true, reader.status.get(reader.status.size() - 1));
        reader.release();
    }

    @Test
    public void schedulerPerfDataReachesListenerMetadata() throws Exception {
        ReaderOptions options = new ReaderOptions();
        // OptionEntry7 is set, and the listener key is then switched to Scheduler_ImageTalbemex so
        // that status records the scheduler's performance string.
        options.setValue("OptionEntry7", "1");
        Scheduler.getInstance().getPerfData();
        Reader reader = new Reader(MASK, options);
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Unmanaged);
        reader.statusKey = "Scheduler_ImageTalbemex";
        // the scheduler samples its readers as the first one registers, then once a second
        for (int i = 0; i < 100 && !Scheduler.getInstance().mPerfData.containsKey("ImageTalbemex"); i++) {
            Thread.sleep(10);
        }
        Object perf = null;
        // Feeds PATH every 20 ms, for up to about 3 seconds, until the latest status entry is
        // non-null.
        for (int i = 0; i < 150 && perf == null; i++) {
            Thread.sleep(20);
            reader.feed(PATH);
            perf = reader.status.get(reader.status.size() - 1);
        }
        assertNotNull(perf);
        // before any frame: 30 empty slots of time and expected time, then the 4 totals
        assertEquals(64, ((String) perf).split(",", -1).length);
        // The read's own metadata carries a signal strength, 100 for this marked frame.
        assertEquals(100, reader.reads.get(0).get(0).getMetadata().getValue("ImageTalbemex_SignalStrength"));
        reader.release();
    }

    @Test
    public void rejectsBadMasksAndRegions() throws Exception {
        String[] messages = new String[2];
        // An audio-only mask has no image symbology, and SmartLabel alone without options needs
        // Image Talbemex; both constructors throw, with different messages.
        int[] masks = {BaseReader.ID_AUDIO_TALBEMEX, BaseReader.ID_IMAGE_SMARTLABEL};
        for (int i = 0; i < 2; i++) {
            try {
                new Reader(masks[i], null);
            } catch (ReaderException e) {
                messages[i] = e.getMessage();
            }
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_reader_no_valid_symbology), messages[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_reader_image_talbemex_required), messages[1]);

        Reader reader = new Reader(MASK, null);
        // A 0.1 by 0.1 corner region and one whose right edge is past 1 are both refused. A
        // centred 0.5 by 0.5 region is accepted and reaches the first internal reader's
        // mReadRegion.
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(0f, 0f, 0.1f, 0.1f)));
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(0.5f, 0f, 1.2f, 1f)));
        assertEquals(BaseReader.ReaderError.None, reader.setImageDetectionRegion(new RectF(0.25f, 0.25f, 0.75f, 0.75f)));
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), reader.mReaders.get(0).mReadRegion);

        // The error is delivered to onError through the main looper, so the looper is idled before
        // it is checked.
        reader.notifyOfError(BaseReader.ReaderError.Error_Internal);
        ShadowLooper.idleMainLooper();
        assertEquals("An unknown error occurred while reading.", Manager.getDescriptionForErrorCode(reader.errors.get(0)));
        // Error_Network has no description, so the lookup gives null.
        assertNull(Manager.getDescriptionForErrorCode(BaseReader.ReaderError.Error_Network));
        reader.release();
    }
}
