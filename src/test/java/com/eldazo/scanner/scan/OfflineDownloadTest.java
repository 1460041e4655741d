/*
 * Checks the scan screen's handling of a dot whose content can be held offline, scanned after a
 * product QR: it asks whether to update content, then either downloads and unpacks the page or
 * keeps the online target, and opens the result page exactly once. Each test reaches the screen
 * through openScan and drives it with feed, which hands camera frames to the controller until a
 * condition holds. The ServerStandIn rule logs requests so tests can count downloads and
 * verifications, and the local DOT_INFO table, read and written through ScannerApi, shows which
 * service target was stored.
 */
package com.eldazo.scanner.scan;

import static com.eldazo.scanner.scan.ScanFrames.await;
import static com.eldazo.scanner.scan.ScanFrames.dot;
import static com.eldazo.scanner.scan.ScanFrames.feed;
import static com.eldazo.scanner.scan.ScanFrames.openScan;
import static com.eldazo.scanner.scan.ScanFrames.qr;
import static com.eldazo.scanner.scan.ScanFrames.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.ScanCameraActivity;
import com.eldazo.scanner.controller.WebViewActivity;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.scanner.ScannerApi;
import stub.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    /**
     * Two dot ids the server knows: the first has an offline file to download, the second has
     * none.
     */
    static final String OFFLINE_DOT = "GC41.KE.WOM1.v5.00A10002";
    static final String NO_FILE_DOT = "GC41.KE.WOM1.v5.00A10003";
    static final String DOWNLOAD = "GET /api/dot/downloadOfflineFile";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        // Creates SdkInitProvider as Robolectric would for a declared provider, before any screen
        // is built.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // Both permissions are granted up front so the path to the scan screen is not diverted to
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Scans the product QR, then the dot, and waits for the "update content?" question. */
    private AlertDialog askUpdate(ScanCameraActivity a, String dotId) throws Exception {
        // The QR goes first, read once lastPayload is non-empty; the dot then completes the pair
        // and its handling ends in the update question.
        feed(a, qr(ScanCameraTest.PRODUCT_QR), () -> !a.lastPayload.isEmpty());
        feed(a, dot(dotId), () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message tells the update question apart from any other alert.
        assertEquals(app.getString(R.string.check_content_update_msg), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private int count(String request) {
        // Matches by prefix, so request lines with a path or query after the prefix still count.
        return (int) server.log.stream().filter(l -> l.startsWith(request)).count();
    }

    private static String serviceTarget(int dotSeq) {
        // Reads the stored service target for a dotSeq straight from DOT_INFO; get(0) fails if the
        // row is missing.
        return (String) new ScannerApi(null, RuntimeEnvironment.getApplication())
                .query("DOT_INFO", Map.of("dotSeq", String.valueOf(dotSeq))).get(0).get("serviceTarget");
    }

    /** Waits for the held result to open its page; the result must open once. */
    private void expectResultOnce(ScanCameraActivity a) throws Exception {
        // peek leaves the intent queued so the next line can take it and check its target.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // settle gives late work about 300 ms to start a second page; none may appear, and the
        // server must have seen exactly one verify POST.
        settle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, count("POST /mobileapi/v1/cnsmr/goods/verify/"));
    }

    @Test
    public void confirmedDownloadUnpacksThePageAndDeliversTheResult() throws Exception {
        ScanCameraActivity a = openScan();
        askUpdate(a, OFFLINE_DOT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        expectResultOnce(a);
        assertTrue(count(DOWNLOAD) > 0);
        // Confirmed content for dotSeq 102 is unpacked under files/contents/102: index.html holds
        // the page, the zip is gone, and both the table and the screen's dotInfo point at the
        // local page.
        File dir = new File(a.getFilesDir(), "contents/102");
        assertTrue(new String(Files.readAllBytes(new File(dir, "index.html").toPath())).contains("Bulgogi kit"));
        assertFalse(new File(dir, "content102.zip").exists());
        assertEquals(dir.getPath() + "/index.html", serviceTarget(102));
        assertEquals(dir.getPath() + "/index.html", a.dotInfo.serviceTarget);
        // The default shared preferences file records a last offline update date.
        assertNotNull(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("offlineDataChangeLastUpdateDate", null));
    }

    @Test
    public void cancelDeliversTheResultWithoutDownloading() throws Exception {
        ScanCameraActivity a = openScan();
        askUpdate(a, OFFLINE_DOT).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        expectResultOnce(a);
        assertEquals(0, count(DOWNLOAD));
        // Cancelling leaves the online target in the table and makes no download request.
        assertEquals("http://recipe.example/content/102", serviceTarget(102));
    }

    @Test
    public void failedDownloadDeliversTheResultOnceAndKeepsTheTarget() throws Exception {
        ScanCameraActivity a = openScan();
        // NO_FILE_DOT has no file, so the download is tried and fails; the result still opens once
        // and the stored target stays online.
        askUpdate(a, NO_FILE_DOT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        expectResultOnce(a);
        assertTrue(count(DOWNLOAD) > 0);
        assertEquals("http://recipe.example/content/103", serviceTarget(103));
    }

    @Test
    public void storedOfflineDotWithoutOfflineFilesDeliversTheResult() throws Exception {
        // A row inserted directly with offlineYn Y but no offline files on disk: the screen opens
        // the result with the stored target, asks nothing and downloads nothing.
        String dotId = "GC41.KE.WOM1.v5.00A10004";
        new ScannerApi(null, app).insert("DOT_INFO", new HashMap<>(Map.of("dotSeq", "104", "dotId", dotId,
                "offlineYn", "Y", "serviceTarget", "http://recipe.example/content/104")));
        ScanCameraActivity a = openScan();
        feed(a, qr(ScanCameraTest.PRODUCT_QR), () -> !a.lastPayload.isEmpty());
        feed(a, dot(dotId), () -> shadowOf(a).peekNextStartedActivity() != null);

        expectResultOnce(a);
        assertEquals(0, count(DOWNLOAD));
        assertEquals("http://recipe.example/content/104", a.dotInfo.serviceTarget);
    }

    @Test
    public void storedOfflineDotWithoutItsContentNeedsTheNetwork() throws Exception {
        // The first scan stores the offline dot with cancel, so its row exists but its content was
        // never downloaded.
        ScanCameraActivity first = openScan();
        askUpdate(first, OFFLINE_DOT).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        expectResultOnce(first);

        // With the network gone, a fresh screen is fed only the dot; having neither local content
        // nor a network, it shows the network error dialog and tries no download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScanCameraActivity a = openScan();
        // Clears the earlier update dialog so the wait below ends only on a new one.
        ShadowAlertDialog.reset();
        feed(a, dot(OFFLINE_DOT), () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.networkErrTitle), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.networkErrMsg), dialog.getMessage().toString());
        assertEquals(0, count(DOWNLOAD));
    }
}
