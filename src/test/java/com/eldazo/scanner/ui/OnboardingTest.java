/*
 * Tests the first-run flow: the permission info screen, the permission gate, the survey and the
 * app guide. answer() checks which permission a screen just requested, grants it in the shadow
 * application when accepted, and delivers the result through UiRig.result as the system callback
 * would. Dialog buttons are pressed through UiRig.press. Preferences such as FirstAppUser,
 * PushAlarm, userGender and ToScanCamera steer where each screen goes next, and the tests set and
 * assert them around each click.
 */
package com.eldazo.scanner.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static com.eldazo.scanner.ui.UiRig.next;
import static com.eldazo.scanner.ui.UiRig.open;
import static com.eldazo.scanner.ui.UiRig.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.AppGuideActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.PermissionActivity;
import com.eldazo.scanner.controller.PermissionInfoActivity;
import com.eldazo.scanner.controller.ScanCameraActivity;
import com.eldazo.scanner.controller.SplashActivity;
import com.eldazo.scanner.controller.SurveyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.ServerStandIn;

/** Jobs 1-4 of issue 3: permission screen, permission gate, survey and app guide. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** The user answers the open permission request; the result comes back as the system sends it. */
    private void answer(android.app.Activity a, String permission, boolean grant) {
        // The last request must hold exactly this one permission, so the screen is shown asking
        // one at a time, in the order the test answers.
        assertArrayEquals(new String[]{permission}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Granting before sending the result keeps the app's granted state in step with the result
        // code the screen receives.
        if (grant) shadowOf(app).grantPermissions(permission);
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        UiRig.result(a, new String[]{permission}, new int[]{grant ? 0 : -1});
    }

    private static int drawable(View v) {
        // Returns the resource id the button's image was created from, which is how a survey
        // choice shows it is on or off.
        return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void permissionScreenFromSplashAsksEachThenPushConsentLeadsToSurvey() throws Exception {
        // With fresh preferences the splash screen opens the permission info screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PermissionInfoActivity a = open(PermissionInfoActivity.class, next(splash, PermissionInfoActivity.class));

        // One click starts the chain: camera, then location, then the push consent dialog, whose
        // positive button stores PushAlarm true and opens the survey.
        a.findViewById(R.id.accessOk).performClick();
        answer(a, CAMERA, true);
        answer(a, ACCESS_FINE_LOCATION, true);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(CommonUtil.getBooleanPref(app, "PushAlarm", false));
        next(a, SurveyActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedPermissionIsPassedAndRationaleWaitsForOk() {
        // Only location reports that a rationale should be shown, so after camera is denied the
        // screen shows a dialog instead of asking for location at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        // FirstAppUser false makes this a returning user, which decides where the flow ends.
        CommonUtil.putBooleanPref(app, "FirstAppUser", false);
        PermissionInfoActivity a = Robolectric.buildActivity(PermissionInfoActivity.class).setup().get();
        a.findViewById(R.id.accessOk).performClick();
        answer(a, CAMERA, false);

        // Camera is not asked again; location waits for the rationale's OK.
        assertEquals(app.getString(R.string.prompt_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The last request is still camera: location is not asked until the rationale's OK is
        // pressed.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        press(DialogInterface.BUTTON_POSITIVE);
        answer(a, ACCESS_FINE_LOCATION, false);

        // A returning user goes straight to the main screen, whatever was denied.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void permissionGateAsksBothThenPushRefusalLeadsToSurvey() throws Exception {
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The gate asks for both permissions in one request as soon as it is created.
        assertArrayEquals(new String[]{CAMERA, ACCESS_FINE_LOCATION}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
        UiRig.result(a, new String[]{CAMERA, ACCESS_FINE_LOCATION}, new int[]{0, 0});
        // PushAlarm is set true first, so reading false afterwards shows the negative button wrote
        // it.
        CommonUtil.putBooleanPref(app, "PushAlarm", true);

        press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(CommonUtil.getBooleanPref(app, "PushAlarm", true));
        next(a, SurveyActivity.class);
    }

    @Test
    public void surveyStoresChoicesAndOpensGuideOnFirstRun() throws Exception {
        SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        a.findViewById(R.id.btnGenderWoman).performClick();
        a.findViewById(R.id.btnAge30).performClick();
        // The chosen buttons switch to their "on" images while other ages stay off.
        assertEquals(R.drawable.woman_on, drawable(a.findViewById(R.id.btnGenderWoman)));
        assertEquals(R.drawable.on_30, drawable(a.findViewById(R.id.btnAge30)));
        assertEquals(R.drawable.off_20, drawable(a.findViewById(R.id.btnAge20)));

        a.findViewById(R.id.btnSurveyOk).performClick();

        // OK stores "F" and "30" and sets firstInputUserInfo; with fresh preferences this is a
        // first run, so the guide opens and the survey finishes.
        assertEquals("F", CommonUtil.getStringPref(app, "userGender", null));
        assertEquals("30", CommonUtil.getStringPref(app, "userAge", null));
        assertTrue(CommonUtil.getBooleanPref(app, "firstInputUserInfo", false));
        next(a, AppGuideActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void surveyWithoutChoiceShowsErrorDialogAndStays() {
        SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        // Only a gender is chosen, with no age, so OK shows the error dialog, stays open and
        // stores nothing.
        a.findViewById(R.id.btnGenderMan).performClick();
        a.findViewById(R.id.btnSurveyOk).performClick();

        assertEquals(app.getString(R.string.recp_survey_pop_info_err),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertNull(CommonUtil.getStringPref(app, "userGender", null));
    }

    @Test
    public void surveyRestoresChoicesAndRoutesByCaller() throws Exception {
        CommonUtil.putStringPref(app, "userGender", "M");
        CommonUtil.putStringPref(app, "userAge", "40");
        // From the menu ("isPrivicyCheck" Y): the stored answers are shown and OK only closes.
        SurveyActivity fromMenu = open(SurveyActivity.class, new Intent(app, SurveyActivity.class).putExtra("isPrivicyCheck", "Y"));
        // Stored answers are restored as the selected images when the screen opens.
        assertEquals(R.drawable.man_on, drawable(fromMenu.findViewById(R.id.btnGenderMan)));
        assertEquals(R.drawable.on_40, drawable(fromMenu.findViewById(R.id.btnAge40)));
        fromMenu.findViewById(R.id.btnSurveyOk).performClick();
        assertTrue(fromMenu.isFinishing());
        assertNull(shadowOf(fromMenu).getNextStartedActivity());

        // A returning user goes on to the main screen.
        CommonUtil.putBooleanPref(app, "FirstAppUser", false);
        // No isPrivicyCheck extra here, and FirstAppUser is false, so OK leads on to the main
        // screen.
        SurveyActivity returning = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        returning.findViewById(R.id.btnSurveyOk).performClick();
        next(returning, CustomMainActivity.class);
    }

    @Test
    public void surveySkipOpensGuideOnlyTheFirstTime() throws Exception {
        SurveyActivity first = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        first.findViewById(R.id.skip_btn).performClick();
        next(first, AppGuideActivity.class);

        // The second screen is built after the first skip in the same test and opens nothing, so
        // the first skip leaves state that ends the first-time routing.
        SurveyActivity again = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        again.findViewById(R.id.skip_btn).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void guidePagesThroughAndEndsFirstRunOnMainScreen() throws Exception {
        AppGuideActivity a = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
        // Paging forward twice and back twice shows that each back button restores the previous
        // page's views.
        a.findViewById(R.id.nextBtn_1).performClick();
        a.findViewById(R.id.nextBtn_2).performClick();
        a.findViewById(R.id.preBtn_2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.guide_frame_2).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.guide_frame_3).getVisibility());
        a.findViewById(R.id.preBtn_1).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.guide_img_1).getVisibility());
        a.findViewById(R.id.nextBtn_1).performClick();
        a.findViewById(R.id.nextBtn_2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.step3).getVisibility());

        // The last page's button ends the first run by writing FirstAppUser false and opens the
        // main screen.
        a.findViewById(R.id.nextBtn_3).performClick();

        assertFalse(CommonUtil.getBooleanPref(app, "FirstAppUser", true));
        next(a, CustomMainActivity.class);
    }

    @Test
    public void guideSkipRoutesByFirstRunAndScanCameraFlags() throws Exception {
        // Opened from the scan screen on first run: back to the camera, first run goes on.
        CommonUtil.putBooleanPref(app, "ToScanCamera", true);
        AppGuideActivity a = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
        a.findViewById(R.id.skipGuide).performClick();
        next(a, ScanCameraActivity.class);
        assertTrue(CommonUtil.getBooleanPref(app, "FirstAppUser", true));
        assertFalse(CommonUtil.getBooleanPref(app, "ToScanCamera", true));

        // A returning user opened it from the menu: skip just goes back.
        CommonUtil.putBooleanPref(app, "FirstAppUser", false);
        // ToScanCamera was cleared above and FirstAppUser is now false, so skip starts nothing and
        // only finishes the guide.
        AppGuideActivity b = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
        b.findViewById(R.id.skipGuide).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(b.isFinishing());
    }
}
