/*
 * Reads each packaged recipe page from assets and checks that it defines the setCurLanguage and
 * getInfo functions the bridge loads back. It then finds every htmlEventHandler.name( call in the
 * page and requires JsBridge to have a public method of that name annotated @JavascriptInterface.
 * This catches a page that calls a bridge method which does not exist or is not exposed to script.
 */
package com.eldazo.scanner.web;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import app.bridge.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /** Each page the app opens is packaged, defines the functions the bridge calls back, and calls only bridge methods. */
    @Test
    public void pagesCallOnlyBridgeMethodsAndDefineCallbacks() throws Exception {
        // A page listed here that is not among the assets makes open throw, which fails the test.
        for (String page : new String[]{"recp_agency", "recp_result", "recp_track", "recp_out"}) {
            String html;
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("recipe/" + page + ".html")) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(page, html.contains("function setCurLanguage(") && html.contains("function getInfo("));
            // For example, "htmlEventHandler.getQr(" captures "getQr", and a call with a space
            // before the parenthesis is not matched.
            Matcher m = Pattern.compile("htmlEventHandler\\.(\\w+)\\(").matcher(html);
            while (m.find()) {
                boolean found = false;
                // getMethods lists only public methods, including inherited ones, and any overload
                // that carries the annotation counts.
                for (Method method : JsBridge.class.getMethods()) {
                    // The |= keeps found true once any method has matched.
                    found |= method.getName().equals(m.group(1)) && method.isAnnotationPresent(JavascriptInterface.class);
                }
                assertTrue(page + " calls " + m.group(1), found);
            }
        }
    }
}
