/*
 * Tests how WebViewActivity decides what to load, what the links on a page do, sharing, and the
 * back button. open forces any intent onto WebViewActivity and builds it, so the intents other
 * screens start and intents built by hand both work. Results are read through the web view's
 * shadow: the last URL or data loaded, the registered bridge, the client that handles links, and
 * the back history.
 */
package com.eldazo.scanner.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.bridge.JsBridge;
import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity open(Intent intent) {
        // setClass replaces the intent's component, so an intent started by the main screen opens
        // here whatever it named.
        return Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app, WebViewActivity.class)).setup().get();
    }

    private static ShadowWebView web(WebViewActivity a) {
        return shadowOf(a.webView);
    }

    @Test
    public void homepageFromMainScreenOpensInWebPage() {
        CustomMainActivity main = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
        main.findViewById(R.id.btnHomepage).performClick();
        WebViewActivity a = open(shadowOf(main).getNextStartedActivity());

        // The main screen's homepage button opens the brand site, with the bridge registered, the
        // header reading "ACME" and sharing offered.
        assertEquals("https://www.brand.example/", web(a).getLastLoadedUrl());
        assertTrue(web(a).getJavascriptInterface("htmlEventHandler") instanceof JsBridge);
        assertEquals("ACME", ((TextView) a.findViewById(R.id.topHeaderTitle)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scanShare).getVisibility());
    }

    @Test
    public void loadRulesForEachKindOfUrl() {
        assertEquals("http://webhome.example", web(open(new Intent())).getLastLoadedUrl());
        assertEquals("http://webhome.example", web(open(new Intent().putExtra("url", "https://www.talbemex.com/a"))).getLastLoadedUrl());
        // A PDF address is loaded through the Google Docs viewer with embedded=true, not directly.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://x.example/a.pdf",
                web(open(new Intent().putExtra("url", "http://x.example/a.pdf"))).getLastLoadedUrl());
        // An image address is not loaded as a page; it is wrapped in HTML holding an img tag and
        // passed to loadData.
        assertTrue(web(open(new Intent().putExtra("url", "http://x.example/a.png"))).getLastLoadData().data
                .contains("<img src=\"http://x.example/a.png\""));
        assertEquals("file:///data/dots/7/index.html",
                web(open(new Intent().putExtra("url", "/data/dots/7/index.html").putExtra("dotSeq", 7))).getLastLoadedUrl());

        WebViewActivity page = open(new Intent().putExtra("url", "recipe/recp_track.html?qr=Q1")
                .putExtra("isHeaderView", "N").putExtra("displayOrientation", "L").putExtra("qrUrl", " Q1 "));
        assertEquals("file:///android_asset/recipe/recp_track.html?qr=Q1", web(page).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.headerBgLayer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.scanShare).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertEquals("Q1", CommonUtil.getStringPref(app, "qrUrl", null));
    }

    @Test
    public void linkRulesForMailTelAndPdf() {
        WebViewActivity a = open(new Intent().putExtra("url", "https://www.brand.example/"));
        // Calling the client directly stands for the user tapping a link on the page.
        WebViewClient client = web(a).getWebViewClient();

        client.shouldOverrideUrlLoading(a.webView, "mailto:desk@brand.example");
        // mailto links go to a SENDTO intent and tel links to a DIAL intent, and the view stays
        // where it is.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(a.webView, "tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // The upper-case ".PDF" is wrapped too, so the extension check ignores case.
        client.shouldOverrideUrlLoading(a.webView, "https://www.brand.example/manual.PDF");
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://www.brand.example/manual.PDF", web(a).getLastLoadedUrl());
        // A link to the same site loads inside the view.
        client.shouldOverrideUrlLoading(a.webView, "https://www.brand.example/recipes");
        assertEquals("https://www.brand.example/recipes", web(a).getLastLoadedUrl());

        // a link to another site opens outside the view, so it never gets the bridge
        client.shouldOverrideUrlLoading(a.webView, "http://other.example/page");
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://other.example/page", outside.getDataString());
        // The view has not moved: the last loaded URL is still the one from the same-site link.
        assertEquals("https://www.brand.example/recipes", web(a).getLastLoadedUrl());
    }

    @Test
    public void backKeyBeforeAnyPageCommittedLeaves() {
        WebViewActivity a = open(new Intent().putExtra("url", "http://x.example/a.png"));
        // With no history to go back through, the back key is consumed and the screen finishes.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareTextStartsWithItsStringAndBackWalksHistory() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "mail.example";
        target.activityInfo.name = "mail.example.Send";
        // The share chooser needs at least one app that resolves ACTION_SEND for images, so one is
        // registered here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), target);
        WebViewActivity a = open(new Intent().putExtra("url", "https://www.brand.example/"));

        a.findViewById(R.id.scanShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is share_text, a blank line, the page title, a blank line, and then the
        // URL.
        assertEquals(a.getString(R.string.share_text) + "\n\n" + a.pageTitle + "\n\nhttps://www.brand.example/",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // While the view has history, back calls goBack once and the screen stays open.
        shadowOf(a.webView).setCanGoBack(true);
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        a.findViewById(R.id.btnBack).performClick();
        // Leaving the screen sets the qrUrl pref to an empty string.
        assertEquals("", CommonUtil.getStringPref(app, "qrUrl", null));
        assertTrue(a.isFinishing());
    }
}
