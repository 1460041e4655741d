/*
 * Boots the app under Robolectric the way a device would: ServerStandIn first, then every provider
 * from the manifest, then the launcher activity. Each screen is set up, settled until it starts
 * the next activity or goes quiet, then dumped and drawn, and the intent it started drives the
 * next round. The walk ends after MAX_SCREENS screens or when a screen starts nothing, and the
 * server is stopped at the end.
 */
package com.eldazo.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.server.ServerStandIn;

/**
 * Starts the app as its host does: the server stand-in, the manifest's providers and launcher activity, its
 * timers, every activity it starts and every permission it asks for (granted, as a user would).
 * Each screen's view tree is printed and saved as target/start/NN-Name.png.
 * Run: mvn -q test -Dtest=StartApp   (-Dstart.granted=true: the permissions are granted beforehand)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Caps the walk, so two activities that start each other cannot loop for ever.
     */
    static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Set up before any activity, so providers such as SdkInitProvider have run onCreate
            // first, as they would on a device.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class));
        }
        // Boolean.getBoolean is true only when the system property is the text "true".
        if (Boolean.getBoolean("start.granted")) {
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        new File("target/start").mkdirs();
        // settle returns null when a screen starts nothing within its window, which ends the loop.
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = settle(app, activity);
            show(screen, activity);
        }
        server.stop();
    }

    /** Runs the screen's looper and timers for up to 6 s; grants what it asks for; returns the next screen. */
    static Intent settle(Application app, Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // 60 rounds of 100 ms of looper time give each screen up to 6 s of simulated timers, each
        // round adding 100 ms of real sleep for background threads.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
            // A runtime permission request shows up as an activity started for a result with this
            // action.
            if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction())) {
                shadow.getNextStartedActivityForResult();
                String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(app).grantPermissions(names);
                // An int array of zeros reports every permission as granted, since
                // PackageManager.PERMISSION_GRANTED is 0.
                shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
                continue;
            }
            // Taking the intent consumes it; an intent with no component, such as an implicit one,
            // is dropped and the wait goes on.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Another 2 s of looper time and real sleep lets the old screen finish what it
                // started before the next one is built.
                for (int j = 0; j < 20; j++) {
                    ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                    Thread.sleep(100);
                }
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static void show(int screen, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("=== screen " + screen + ": " + activity.getClass().getName());
        dump(decor, "");
        // A view not yet laid out is 0 wide or high, and createBitmap rejects 0, so each side is
        // at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Screen 3 showing an activity whose simple name is Main is saved as
        // target/start/03-Main.png.
        String name = String.format("target/start/%02d-%s.png", screen, activity.getClass().getSimpleName());
        try (OutputStream os = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("saved " + name);
    }

    static void dump(View view, String indent) {
        // Skips invisible and gone views together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            // Views with no id (-1) or with id 0 get no label; an id that has no resource name
            // makes getResourceEntryName throw, and the catch prints the number instead.
            id = view.getId() > 0 ? " id=" + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException unnamed) {
            id = " id=" + view.getId();
        }
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        // An ImageView that has a drawable is labelled by the drawable's class.
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            text = " image=" + ((android.widget.ImageView) view).getDrawable().getClass().getSimpleName();
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
