/*
 * Tests the scan settings screen by tapping preference rows the way a user would. Each test then
 * checks the saved prefs, the result sent back on leaving, the screens that were started, and
 * whether the admin section is shown. open builds the screen and idles the looper; tap finds a row
 * by preference key and clicks it by its adapter position. The last test keeps an
 * ActivityController so the settings can be paused and resumed around the survey and login screens
 * it opens.
 */
package com.eldazo.scanner.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.AdminModeActivity;
import com.eldazo.scanner.controller.AppGuideActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.ScanSettingActivity;
import com.eldazo.scanner.controller.SurveyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** Opens the settings as the scan screens do (for result). */
    private ScanSettingActivity open() {
        ScanSettingActivity a = Robolectric.buildActivity(ScanSettingActivity.class,
                new Intent(app, ScanSettingActivity.class)).setup().get();
        // Idling lets the work the screen posted during setup finish before rows are tapped.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Taps a preference's row in the settings list, as a user does. */
    private static void tap(ScanSettingActivity a, String key) {
        ListView list = a.getListView();
        // Adapter positions include category rows as well as plain preferences, so the position of
        // the matching key is clicked rather than a count of preferences.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Passing a null view works because the click is dispatched by position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key that is absent fails the test, and that includes a row inside a section the screen
        // has hidden.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void soundToggleIsSavedAndReportedOnBack() {
        ScanSettingActivity a = open();
        // One tap each toggles the value: SoundAlarm ends up stored as false and AutoZoom as true.
        tap(a, "SoundAlarm");
        tap(a, "AutoZoom");
        // The back button sets the result and finishes the screen.
        a.findViewById(R.id.btnBack).performClick();

        assertFalse(CommonUtil.getBooleanPref(app, "SoundAlarm", true));
        assertTrue(CommonUtil.getBooleanPref(app, "AutoZoom", false));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("SoundAlarmChanged", false));
        // The result flags only changes to the alarms: sound changed, but vibrate was never
        // touched and so is reported false.
        assertFalse(result.getBooleanExtra("VibrateAlarmChanged", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void guideUserInfoAndVersionEntries() {
        // Set before open because the version title is built when the screen is created.
        CommonUtil.putStringPref(app, "MarketVersion", "Y");
        CommonUtil.putStringPref(app, "MarketVersionInfo", "2.0.1");
        ScanSettingActivity a = open();
        // With the values above the title reads "Ver <app version> (2.0.1)".
        assertEquals("Ver " + CommonUtil.getAppVersion(app) + " (2.0.1)", a.findPreference("AppVersion").getTitle().toString());

        tap(a, "AppGuide");
        assertEquals(AppGuideActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "UserInfo");
        Intent survey = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        // The extra key is "isPrivicyCheck", spelled as it stands, and its value is "Y".
        assertEquals("Y", survey.getStringExtra("isPrivicyCheck"));
    }

    @Test
    public void adminSectionOnlyInAdminModeAndPasscodeLogsOut() {
        // Outside admin mode the admin section is not part of the screen at all, so findPreference
        // returns null.
        assertNull(open().findPreference("AdminPasscode"));

        CommonUtil.putBooleanPref(app, "adminModeVisible", true);
        ScanSettingActivity a = open();
        assertNotNull(a.findPreference("AdminPasscode"));
        // The "Passcode" row sits in the admin section and asks for confirmation in a dialog.
        tap(a, "Passcode");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.menu_set_passcode_question), shadowOf(dialog).getMessage().toString());
        // Confirming logs out: adminModeVisible is cleared and the section is removed from the
        // open screen, without reopening it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(CommonUtil.getBooleanPref(app, "adminModeVisible", true));
        assertNull(a.findPreference("AdminPasscode"));
    }

    /** The survey, and the login the sixth title tap opens, save their answers while the settings wait behind them. */
    @Test
    public void surveyAndLoginOpenedFromSettingsSaveAndGoOn() {
        // The controller is kept so the settings' lifecycle can be driven around the child
        // screens, as the system would do.
        ActivityController<ScanSettingActivity> settings = Robolectric.buildActivity(ScanSettingActivity.class).setup();
        ScanSettingActivity a = settings.get();
        tap(a, "UserInfo");
        // Pausing and stopping puts the settings behind the survey, just as starting it would.
        settings.pause().stop();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        survey.findViewById(R.id.btnGenderMan).performClick();
        survey.findViewById(R.id.btnAge20).performClick();
        survey.findViewById(R.id.btnSurveyOk).performClick();
        // The man and age-20 buttons are saved as "M" and "20".
        assertEquals("M", CommonUtil.getStringPref(app, "userGender", null));
        assertEquals("20", CommonUtil.getStringPref(app, "userAge", null));
        assertTrue(survey.isFinishing());

        // Back in front, the header title counts taps: five start nothing and the sixth starts the
        // login screen.
        settings.restart().resume();
        for (int i = 0; i < 5; i++) a.findViewById(R.id.txtHeaderTitle).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.txtHeaderTitle).performClick();
        settings.pause().stop();
        // The login is submitted with the same form helper that LoginTest uses, while the settings
        // stay stopped.
        AdminModeActivity login = LoginTest.submit(Robolectric.buildActivity(AdminModeActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get(), "manager", "manager123", false);
        assertEquals("U1001", CommonUtil.getStringPref(app, "userCd", null));
        assertTrue(server.accessTokens.containsKey(CommonUtil.getStringPref(app, "accessToken", "")));
        assertEquals("manager2", CommonUtil.getStringPref(app, "recipeUserType", null));
        // After the login the app goes to the main screen instead of back to the settings.
        assertEquals(CustomMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
