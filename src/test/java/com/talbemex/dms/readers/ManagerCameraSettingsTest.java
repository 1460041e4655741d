/*
 * Checks that Manager applies a camera-settings knowledge base passed as JSON in the CameraKbJson
 * option. Manager is a singleton, so each test clears Manager.mInstance before and after it runs,
 * and SdkInitProvider is set up first. One test supplies a KB whose second rule matches this
 * device. It then reads the rule's values back through the recommendation getters, including
 * Camera.Parameters from Robolectric's camera. The other test checks the 1280x720 default both
 * with no KB and with unparseable JSON.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerCameraSettingsTest {

    @Before
    public void freshManager() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Manager.mInstance = null;
    }

    @After
    public void dropManager() {
        // the KB given here must not reach later tests through the singleton
        Manager.mInstance = null;
    }

    /** A KB whose first rule needs a newer SDK and whose second names this device's model. */
    static String kb() {
        // The first rule matches any model through an empty contains entry, yet it is expected to
        // be passed over, and it is the only rule with minDMSDKVersion. In the second rule, the
        // contains entry (prefixed with //) does not occur in Build.MODEL while the matches entry
        // equals it, and this is the rule expected to win.
        return "{\"docType\":\"cameraSettings\",\"kbVersion\":\"7\",\"platform\":\"android\",\"rules\":["
                + "{\"ruleName\":\"newer-sdk\",\"minDMSDKVersion\":\"3.0\",\"modelName\":{\"contains\":[\"\"]},"
                + "\"actions\":[{\"action\":\"resolution\",\"parameters\":{\"width\":\"640\",\"height\":\"480\"}}]},"
                + "{\"ruleName\":\"this-device\",\"maxOSVersion\":\"99\",\"modelName\":{\"contains\":[\"//" + Build.MODEL + "\"],\"matches\":[\"" + Build.MODEL + "\"]},"
                + "\"actions\":[{\"action\":\"resolution\",\"parameters\":{\"width\":\"1920\",\"height\":\"1080\",\"settings\":\"sensitivityThreshold=40;zoom=2\"}}]}]}";
    }

    @Test
    public void kbRuleForThisDeviceSetsTheRecommendations() {
        ReaderOptions options = new ReaderOptions();
        options.setValue("CameraKbJson", kb());
        Manager manager = Manager.getInstance();
        manager.setManagerOptions(options);

        assertEquals(new Point(1920, 1080), manager.getRecommendedResolution(0));
        assertEquals("7", manager.getCameraSettingsKBVersion());
        assertEquals("this-device", manager.getCameraSettingsKBCurrentRuleName());
        // The camera2 string comes back with preview-size set to the rule's 1920x1080, which is
        // one of the listed preview-size-values, and it also carries the rule's settings string.
        String camera2 = manager.getRecommendedCamera2Parameters(0, "preview-size=1280x720;preview-size-values=1920x1080,1280x720");
        assertTrue(camera2, camera2.contains("preview-size=1920x1080;"));
        assertTrue(camera2, camera2.contains("sensitivityThreshold=40"));

        // Robolectric's camera supplies the Parameters the manager edits; zoom=2 comes from the
        // rule's semicolon-separated key=value settings.
        Camera camera = Camera.open();
        Camera.Parameters parameters = manager.getRecommendedCameraParameters(0, camera.getParameters());
        assertEquals(1920, parameters.getPreviewSize().width);
        assertEquals("2", parameters.get("zoom"));
        camera.release();
    }

    @Test
    public void noKbGivesTheDefault() {
        Manager manager = Manager.getInstance();
        // With no KB set, the default is 1280x720 and there is no current rule name.
        assertEquals(new Point(1280, 720), manager.getRecommendedResolution(0));
        assertNull(manager.getCameraSettingsKBCurrentRuleName());

        ReaderOptions options = new ReaderOptions();
        // Unparseable JSON leaves the default in place instead of throwing.
        options.setValue("CameraKbJson", "{not json");
        manager.setManagerOptions(options);
        assertEquals(new Point(1280, 720), manager.getRecommendedResolution(0));
    }
}
