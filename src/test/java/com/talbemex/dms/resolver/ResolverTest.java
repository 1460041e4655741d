/*
 * Exercises Resolver end to end under Robolectric. A subclass collects every callback in arrival
 * order, and the ServerStandIn rule answers the HTTP calls and logs each method and path. Each
 * test starts a resolver and sends payloads or actions. It then pumps the main looper until the
 * next result arrives and checks the content, the error codes and the server log. setUp creates
 * the SDK's init provider and turns on real service binding before any resolver starts, and
 * tearDown clears that property again. The last test calls the local simulation helper with no
 * resolver or server.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stub.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    /**
     * The pair the server accepts; any other password yields Error_Invalid_Credentials, as the
     * first test checks.
     */
    static final String USER = "dms-sdk-user", SECRET = "k7Sl7sQ6nC5mI2zZ";
    /**
     * The server resolves KNOWN to product content with a brand. UNKNOWN differs only in its last
     * field and produces no callback at all.
     */
    static final String KNOWN = "GC41.KE-E.WOM1.v6.00000000000A1B2C";
    static final String UNKNOWN = "GC41.KE-E.WOM1.v6.0000000000FFFFFF";
    /**
     * Resolving this QR payload gives, as its first content item, the text after the prefix.
     */
    static final String QR = "Barcode.QRCODE.QR.v1.https://example.com/menu?table=4";

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** The caller's subclass: records each result and whether it came on the main thread. */
    static class TestResolver extends Resolver {
        /**
         * Callback results in arrival order, each a ResolvedContent or a ResolveError; taken
         * counts how many next() has handed out.
         */
        final List<Object> results = new ArrayList<>();
        boolean offMainThread;
        int taken;

        TestResolver(String user, String password) {
            super(user, password, false, null);
        }

        @Override public void onPayloadResolved(ResolvedContent content) { record(content); }

        @Override public void onError(Payload payload, ResolveError errorCode) { record(errorCode); }

        void record(Object result) {
            // The |= latches, so one callback off the main thread stays recorded even if later
            // ones arrive on it.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            results.add(result);
        }

        /**
         * Robolectric does not run tasks posted to the main looper while the test thread sleeps,
         * so the loop idles the looper on each pass. It stops when a result past taken exists or
         * 10 s have passed.
         */
        Object next() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; results.size() == taken && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // A timeout fails with a clear message instead of an IndexOutOfBoundsException from
            // get.
            assertTrue("no result", results.size() > taken);
            return results.get(taken++);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The host's part: the manifest's provider is created, and a bind creates the manifest's service.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        // Cleared after each test so real service binding does not carry over into other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Takes the first content item; passing a ResolveError throws ClassCastException, which fails
     * the test.
     */
    static String content(Object result) {
        return ((ResolvedContent) result).getContentItems().get(0).getContent();
    }

    @Test
    public void resolvesPayloadsAndReportsAnAction() throws Exception {
        TestResolver resolver = new TestResolver(USER, SECRET);
        resolver.start();
        resolver.resolve(new Payload(KNOWN));
        ResolvedContent known = (ResolvedContent) resolver.next();
        assertEquals(KNOWN, known.getPayload().getPayloadString());
        assertEquals("https://shop.example/products/sparkling-water", content(known));
        assertEquals("Clearspring", known.getProductDetail().getBrand());

        resolver.resolve(new Payload(QR));
        assertEquals("https://example.com/menu?table=4", content(resolver.next()));

        // An unknown payload and an accepted action give no callback: the next result is the QR's.
        resolver.resolve(new Payload(UNKNOWN));
        // An accepted action produces no callback, so next() below still returns the QR result.
        resolver.reportAction(known.getContentItems().get(0).getActionToken());
        resolver.resolve(new Payload(QR));
        assertEquals("https://example.com/menu?table=4", content(resolver.next()));
        // Four resolve calls were made (KNOWN, QR, UNKNOWN, QR), but only two requests reached the
        // server, so two were answered without it.
        assertEquals(2, Collections.frequency(server.log, "POST /api/v2/resolve"));
        assertTrue(server.log.contains("POST /api/v2/reportaction"));
        resolver.release();

        TestResolver wrongPassword = new TestResolver(USER, "not-the-secret");
        wrongPassword.start();
        wrongPassword.resolve(new Payload(KNOWN));
        assertEquals(Resolver.ResolveError.Error_Invalid_Credentials, wrongPassword.next());
        // Checked after both resolvers have delivered: every callback, success or error, must have
        // come on the main thread.
        assertFalse(resolver.offMainThread || wrongPassword.offMainThread);
    }

    @Test
    public void failuresBecomeResolveErrors() throws Exception {
        // The default credential constants get their own error code, distinct from
        // Error_Invalid_Credentials for a wrong password.
        TestResolver placeholder = new TestResolver(Resolver.DEFAULT_USERNAME, Resolver.DEFAULT_PASSWORD);
        placeholder.start();
        placeholder.resolve(new Payload(KNOWN));
        assertEquals(Resolver.ResolveError.Error_Default_Credentials, placeholder.next());
        placeholder.release();

        TestResolver resolver = new TestResolver(USER, SECRET);
        resolver.start();
        // An action token the server never issued is reported as Error_Network, while an accepted
        // one produces no callback.
        resolver.reportAction("act-never-issued");
        assertEquals(Resolver.ResolveError.Error_Network, resolver.next());

        // A reply that is not gzipped is read as it is.
        Map<String, Object> plain = Map.of("Result", "RESOLVED", "PayloadPath", KNOWN,
                "Payoffs", List.of(Map.of("Title", "Plain", "Content", "https://shop.example/plain")));
        // Each on() call changes what the server returns for later resolves on that path, so each
        // case below replaces the previous reply.
        server.on("/api/v2/resolve", r -> ServerStandIn.Reply.json(plain));
        resolver.resolve(new Payload(KNOWN));
        assertEquals("https://shop.example/plain", content(resolver.next()));

        // A reply that is not the expected JSON, here an HTML page, is reported as
        // Error_Invalid_Response rather than passed through.
        server.on("/api/v2/resolve", r -> ServerStandIn.Reply.bytes("text/html", "<html>Wi-Fi sign-in</html>".getBytes(StandardCharsets.UTF_8)));
        resolver.resolve(new Payload(KNOWN));
        assertEquals(Resolver.ResolveError.Error_Invalid_Response, resolver.next());

        // RESOLVED with an empty Payoffs list is also an invalid response, not an empty
        // ResolvedContent.
        server.on("/api/v2/resolve", r -> ServerStandIn.Reply.json(Map.of("Result", "RESOLVED", "PayloadPath", KNOWN, "Payoffs", List.of())));
        resolver.resolve(new Payload(KNOWN));
        assertEquals(Resolver.ResolveError.Error_Invalid_Response, resolver.next());

        // With the server stopped, pointing app.server at its old base makes the next resolve fail
        // to connect.
        server.stop();
        System.setProperty("app.server", server.base);  // nothing listens there now
        resolver.resolve(new Payload(KNOWN));
        assertEquals(Resolver.ResolveError.Error_Network, resolver.next());
    }

    @Test
    public void restartAfterReleaseQueuesUntilConnected() throws Exception {
        TestResolver resolver = new TestResolver(USER, SECRET);
        resolver.resolve(new Payload(QR));
        // Resolving before start() is reported through onError rather than thrown.
        assertEquals(Resolver.ResolveError.Error_Not_Started, resolver.next());
        resolver.start();
        resolver.resolve(new Payload(QR));
        assertEquals("https://example.com/menu?table=4", content(resolver.next()));
        resolver.release();
        // A second start after release must connect again, and the resolve sent right after it is
        // expected to succeed rather than fail.
        resolver.start();
        resolver.resolve(new Payload(QR));
        assertEquals("https://example.com/menu?table=4", content(resolver.next()));
    }

    @Test
    public void simulatedResolvesBuildLocalContent() {
        // Runs locally: plain QR text becomes a shopping search URL with spaces encoded as '+'.
        ResolvedContent text = ResolveUtils.simulateResolver(new Payload("Barcode.QRCODE.QR.v1.table 4 menu")).getContentData();
        assertEquals("https://www.google.com/search?q=table+4+menu&tbm=shop", text.getContentItems().get(0).getContent());
        // The v6R form yields a SmartLabel item whose content is a relative linkcpm path carrying
        // the whole payload.
        ResolvedContent smart = ResolveUtils.simulateResolver(new Payload("GC41.KE-E.WOM1.v6R.00000000000A1B2C")).getContentData();
        assertEquals("SmartLabel", smart.getContentItems().get(0).getTitle());
        assertEquals("/api/v2/linkcpm/GC41.KE-E.WOM1.v6R.00000000000A1B2C?type=SmartLabel", smart.getContentItems().get(0).getContent());
    }
}
