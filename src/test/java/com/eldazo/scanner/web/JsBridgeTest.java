/*
 * Robolectric tests that call the JsBridge registered on WebViewActivity's web view directly, the
 * way page script would. Each test opens a page, either through the main screen's agency button
 * with a logged-in logistics user or straight from a url extra. It then fetches the bridge by its
 * interface name and checks one of three things: the javascript: URL the bridge loads back into
 * the view, the intent it starts, or the string it returns. The ServerStandIn rule serves the
 * calls that need the server, such as order lists and tokens.
 */
package com.eldazo.scanner.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.bridge.JsBridge;
import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.MenuActivity;
import com.eldazo.scanner.controller.ScanCameraActivity;
import com.eldazo.scanner.controller.ScanCameraActivityMng;
import com.eldazo.scanner.controller.WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.ServerStandIn;

/** The page script does not run under Robolectric: these call the bridge as the pages do. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Supplies the server the app talks to during each test and issues the tokens used by
     * agencyPage.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private static JsBridge bridge(WebViewActivity page) {
        // The lookup uses the same name the pages call, "htmlEventHandler", so a registration
        // under any other name fails the tests.
        return (JsBridge) shadowOf(page.webView).getJavascriptInterface("htmlEventHandler");
    }

    /** The logistics user's order page, opened from the main screen's agency button. */
    private WebViewActivity agencyPage() {
        // tokens[0] is stored as the access token and tokens[1] as the refresh token.
        String[] tokens = server.issueTokens("logis");
        // These prefs are the ones a logistics login writes (compare
        // LoginTest.logisticsUserKeepsLogin), so the main screen opens already logged in as that
        // user.
        CommonUtil.putBooleanPref(app, "adminModeVisible", true);
        CommonUtil.putStringPref(app, "recipeUserType", "logistics2");
        CommonUtil.putStringPref(app, "userCd", "U2001");
        CommonUtil.putStringPref(app, "accessToken", tokens[0]);
        CommonUtil.putStringPref(app, "refreshToken", tokens[1]);
        CustomMainActivity main = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
        // The agency button starts the order page, and the intent it started is used to build the
        // WebViewActivity.
        main.findViewById(R.id.trackMng).performClick();
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void agencyPageListsOrdersShowsGoodsAndOpensOutScan() {
        WebViewActivity page = agencyPage();
        JsBridge bridge = bridge(page);
        // The order list comes back as a returned string that includes the order numbers the
        // server knows.
        assertTrue(bridge.getProdInfo().contains("OR20261201"));

        bridge.goOutChoice("OR20261201");
        // The reply is loaded into the view as a javascript: URL rather than returned, and idling
        // lets that load happen before it is read.
        ShadowLooper.idleMainLooper();
        String loaded = shadowOf(page.webView).getLastLoadedUrl();
        // The expected callback shape is getInfo with a quoted JSON array that lists the order's
        // goods.
        assertTrue(loaded, loaded.startsWith("javascript:getInfo('[") && loaded.contains("Omega 3 Gold"));

        // Of these arguments, the second must arrive as the cstmrNm extra and the fourth as
        // goodsCd.
        bridge.showScanCameraMng("Omega 3 Gold", "Seoul Central Pharmacy", "OR20261201", "G1002");
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(ScanCameraActivityMng.class.getName(), scan.getComponent().getClassName());
        assertEquals("Seoul Central Pharmacy", scan.getStringExtra("cstmrNm"));
        assertEquals("G1002", scan.getStringExtra("goodsCd"));
    }

    @Test
    public void unknownOrderLoadsNothing() {
        WebViewActivity page = agencyPage();
        // Records the URL before the call, so an unchanged URL afterwards shows that nothing new
        // was loaded.
        String before = shadowOf(page.webView).getLastLoadedUrl();
        bridge(page).goOutChoice("OR-NONE");
        ShadowLooper.idleMainLooper();
        assertEquals(before, shadowOf(page.webView).getLastLoadedUrl());
        // An order the server does not know produces an "ERROR" toast and no getInfo callback.
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageAndStringsForPages() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "recipe/recp_out.html")).setup().get();
        JsBridge bridge = bridge(page);
        // The language is delivered through the setCurLanguage callback, not a return value, and
        // it is "en" under Robolectric's default locale.
        bridge.getCurLanguage();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:setCurLanguage('en')", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(page.getString(R.string.web_menu), bridge.getInternationalizationString("web_menu"));
        // An unknown key falls back to the unregister_word text in getInternationalizationString,
        // while getString returns an empty string for the same key.
        assertEquals(page.getString(R.string.unregister_word), bridge.getInternationalizationString("no_such_key"));
        assertEquals("", bridge.getString("no_such_key"));
    }

    @Test
    public void scanScreenCallsCarryTheirExtras() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "recipe/recp_result.html")).setup().get();
        JsBridge bridge = bridge(page);
        // scannedCode is a static field, so the value set here stays in place for later code in
        // the same process until something overwrites it.
        ScanCameraActivity.scannedCode = "QR-42";
        assertEquals("QR-42", bridge.getQr());

        bridge.goMenu();
        assertEquals(MenuActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The argument becomes the data of the dial intent without any change.
        bridge.onCallNumber("tel:0212345678");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        bridge.showScanCameraMngBack("Calcium Plus", "Busan Harbor Store");
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(ScanCameraActivityMng.class.getName(), back.getComponent().getClassName());
        assertEquals("Calcium Plus", back.getStringExtra("goodsNm"));
        assertEquals("Busan Harbor Store", back.getStringExtra("cstmrNm"));
        // The back variant marks its intent with resultBack and also finishes the page that called
        // it.
        assertTrue(back.getBooleanExtra("resultBack", false));
        assertTrue(page.isFinishing());
    }
}
