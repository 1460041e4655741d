/*
 * Tests the admin login screen end to end. Each test reaches it from the menu's admin login entry,
 * fills and submits the form, and then checks the prefs that were written, the tokens against the
 * maps kept by ServerStandIn, and the next started screen. submit is package-visible so that
 * ScanSettingTest can reuse it for the login it opens.
 */
package com.eldazo.scanner.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.AdminModeActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.MenuActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** Opens the login screen from the menu's admin login entry and submits id and password. */
    private AdminModeActivity login(String id, String password, boolean keep) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btnAdminLogin).performClick();
        // The menu's started intent is used to build AdminModeActivity, so the login screen is
        // opened with the extras the menu gave it.
        return submit(Robolectric.buildActivity(AdminModeActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get(),
                id, password, keep);
    }

    /** Fills in the login form and presses OK. */
    static AdminModeActivity submit(AdminModeActivity a, String id, String password, boolean keep) {
        ((EditText) a.findViewById(R.id.txtID)).setText(id);
        ((EditText) a.findViewById(R.id.txtPassword)).setText(password);
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(keep);
        // No looper idling follows the click, so callers assert on the outcome as soon as this
        // returns.
        a.findViewById(R.id.btnAdminOk).performClick();
        return a;
    }

    @Test
    public void managerLogsInAndReturnsToMain() {
        AdminModeActivity a = login("manager", "manager123", false);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomMainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP means the main screen is reused and the screens stacked above it
        // are closed.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(CommonUtil.getBooleanPref(app, "adminModeVisible", false));
        assertEquals("manager2", CommonUtil.getStringPref(app, "recipeUserType", null));
        assertEquals("U1001", CommonUtil.getStringPref(app, "userCd", null));
        // The user's name is stored under the key "getUserNm", as spelled here.
        assertEquals("Kim Manager", CommonUtil.getStringPref(app, "getUserNm", null));
        // The stored tokens have to be ones the server rule actually issued, not just any
        // non-empty string.
        assertTrue(server.accessTokens.containsKey(CommonUtil.getStringPref(app, "accessToken", "")));
        assertTrue(server.refreshTokens.containsKey(CommonUtil.getStringPref(app, "refreshToken", "")));
        // The default of true makes this assertion fail unless the unchecked box was really stored
        // as false.
        assertFalse(CommonUtil.getBooleanPref(app, "checkBoxCheck", true));
    }

    @Test
    public void logisticsUserKeepsLogin() {
        login("logis", "logis123", true);
        assertEquals("logistics2", CommonUtil.getStringPref(app, "recipeUserType", null));
        assertEquals("U2001", CommonUtil.getStringPref(app, "userCd", null));
        assertTrue(CommonUtil.getBooleanPref(app, "checkBoxCheck", false));
    }

    @Test
    public void wrongPasswordEmptyFieldAndOtherUserTypeAreRefused() {
        // The cases are a wrong password, an empty password, an empty id, and valid credentials of
        // a user type that may not log in.
        for (String[] tried : new String[][]{{"manager", "wrong"}, {"manager", ""}, {"", "manager123"}, {"viewer", "viewer123"}}) {
            // Clearing toasts first means the latest toast belongs to this attempt and not to the
            // previous one.
            ShadowToast.reset();
            AdminModeActivity a = login(tried[0], tried[1], false);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(a.getString(R.string.login_code_error), ShadowToast.getTextOfLatestToast());
            assertFalse(CommonUtil.getBooleanPref(app, "adminModeVisible", false));
        }
        // After all the refusals the user type is "no_login".
        assertEquals("no_login", CommonUtil.getStringPref(app, "recipeUserType", null));
    }

    @Test
    public void findIdPanelOpensAndCloses() {
        // The screen is opened directly with no extras, since only the panel behaviour is tested.
        AdminModeActivity a = Robolectric.buildActivity(AdminModeActivity.class).setup().get();
        a.findViewById(R.id.findIdPw).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.findAlert).getVisibility());
        // btnCheck closes the find-ID panel by setting it to GONE, not INVISIBLE.
        a.findViewById(R.id.btnCheck).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.findAlert).getVisibility());
    }
}
