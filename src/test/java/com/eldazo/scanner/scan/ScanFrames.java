/*
 * Builds synthetic NV21 camera frames of W by H for QR codes and dots, walks the user's way from
 * the main screen to the scan screen, and offers loops that run Robolectric's main looper while
 * background work finishes. feed, await and settle each pair a main-looper idle with a 20 ms
 * sleep, so work posted from other threads gets to run between checks. The loops return quietly
 * when their round limit runs out, leaving the caller's assertions to fail.
 */
package com.eldazo.scanner.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.ScanCameraActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Camera frames for the scan tests and the way to the scan screen. */
public final class ScanFrames {
    /**
     * An NV21 frame is a W*H luma plane followed by W*H/2 interleaved chroma bytes: 76800 + 38400
     * = 115200 bytes at 320 by 240.
     */
    public static final int W = 320, H = 240;

    /** An NV21 frame showing a QR code of text on white. */
    public static byte[] qr(String text) throws Exception {
        byte[] frame = new byte[W * H * 3 / 2];
        // Luma is white and chroma sits at the neutral 128, so the frame has no colour.
        Arrays.fill(frame, 0, W * H, (byte) 255);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        // The 200 by 200 code is placed at column 60 and row 20, spanning columns 60 to 259 and
        // rows 20 to 219, inside 320 by 240; dark modules get luma 0.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (m.get(x, y)) frame[(y + 20) * W + x + 60] = 0;
            }
        }
        return frame;
    }

    /** An NV21 frame carrying a dot, in the watermark stand-in's form ("DMS:" + path in the luma plane). */
    public static byte[] dot(String dotId) {
        byte[] frame = new byte[W * H * 3 / 2];
        // The whole frame is set to 128, then the NUL-terminated mark is written at the start of
        // the luma plane; for a 24-character id the mark is 4 + 24 + 1 = 29 bytes.
        Arrays.fill(frame, (byte) 128);
        byte[] mark = ("DMS:" + dotId + "\0").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(mark, 0, frame, 0, mark.length);
        return frame;
    }

    /** Main screen → scan guide → scan screen, as the user goes. */
    static ScanCameraActivity openScan() throws Exception {
        // Each step builds the next activity from the intent the previous one started, so extras
        // pass along as on a device; the guide's class is taken from that intent.
        Activity main = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
        main.findViewById(R.id.btnScanCamera).performClick();
        Intent toGuide = shadowOf(main).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(
                Class.forName(toGuide.getComponent().getClassName()).asSubclass(Activity.class), toGuide).setup().get();
        guide.findViewById(R.id.expOkBtn).performClick();
        Intent toScan = shadowOf(guide).getNextStartedActivity();
        return Robolectric.buildActivity(ScanCameraActivity.class, toScan).setup().get();
    }

    /**
     * Hands a frame to the screen's camera controller on a thread of its own, as the camera's
     * frame worker does, until done holds.
     */
    static void feed(ScanCameraActivity a, byte[] frame, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Every tenth round, about every 200 ms, a new thread calls onFrame and is joined, so
            // frames never overlap; the idle in every round then runs what the frame posted. Up to
            // 300 rounds, about six seconds.
            if (i % 10 == 0) {
                Thread worker = new Thread(() -> a.cameraController.onFrame(frame, W, H));
                worker.start();
                worker.join();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until done holds (background work posts back to it). */
    static void await(BooleanSupplier done) throws Exception {
        // Up to 400 rounds, about eight seconds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets posted work run for a short while. */
    static void settle() throws Exception {
        // A fixed 15 rounds, about 300 ms, with no condition to stop early.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
