package com.eldazo.scanner.ui;

import static com.eldazo.scanner.ui.UiRig.next;
import static com.eldazo.scanner.ui.UiRig.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.AdminModeActivity;
import com.eldazo.scanner.controller.AppGuideActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.MenuActivity;
import com.eldazo.scanner.controller.ScanCameraActivity;
import com.eldazo.scanner.controller.ScanCameraActivityAdm;
import com.eldazo.scanner.controller.SurveyActivity;
import com.eldazo.scanner.controller.WebViewActivity;
import com.eldazo.scanner.controller.scanGuideActivity;
import com.eldazo.scanner.service.ForcedTerminationService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stub.server.ServerStandIn;

/** Jobs 5-7 of issue 3: main screen, scan guide and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * All preference reads and writes go through this application context, the same one the
     * screens use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Before
    public void start() throws Exception {
        // orderData is static and outlives a test, so clearing it means any order data seen later
        // came from this test's request.
        CustomMainActivity.orderData = null;
        CommonUtil.putBooleanPref(app, "FirstAppUser", false);
    }

    /** The prefs a login of this user leaves (AdminModeActivity), with tokens from the server. */
    private void signIn(String userId, String userCd, String userType) {
        String[] tokens = server.issueTokens(userId);
        // adminModeVisible true marks the signed-in state; the logout, exit and task-removal tests
        // check that it goes back to false.
        CommonUtil.putBooleanPref(app, "adminModeVisible", true);
        CommonUtil.putStringPref(app, "recipeUserType", userType);
        CommonUtil.putStringPref(app, "userCd", userCd);
        CommonUtil.putStringPref(app, "accessToken", tokens[0]);
        CommonUtil.putStringPref(app, "refreshToken", tokens[1]);
    }

    private static CustomMainActivity main() {
        return Robolectric.buildActivity(CustomMainActivity.class).setup().get();
    }

    private static void back(android.app.Activity a) {
        // Calls onKeyDown directly with a back key-down event, which is where the screen's
        // double-press exit handling is reached.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void logisticsUserOpensOrderListPage() throws Exception {
        signIn("logis", "U2001", "logistics2");
        CustomMainActivity a = main();
        // A logistics user gets the order list button instead of the track button.
        assertEquals(View.GONE, a.findViewById(R.id.trackBtn).getVisibility());

        // The assertions read orderData right after the click, so the order request has finished
        // by the time performClick returns.
        a.findViewById(R.id.trackMng).performClick();

        JSONArray orders = new JSONArray(CustomMainActivity.orderData);
        assertEquals(2, orders.length());
        assertEquals("OR20261201", orders.getJSONObject(0).getString("orderCd"));
        Intent page = next(a, WebViewActivity.class);
        assertEquals("recipe/recp_agency.html", page.getStringExtra("url"));
        assertEquals("N", page.getStringExtra("isHeaderView"));
    }

    @Test
    public void expiredTokenIsRefreshedAndOrderListRetried() throws Exception {
        signIn("logis", "U2001", "logistics2");
        // Replaces the access token with one the server does not know, so the first order request
        // fails and forces a refresh.
        CommonUtil.putStringPref(app, "accessToken", "expired-token");
        CustomMainActivity a = main();

        a.findViewById(R.id.trackMng).performClick();

        String token = CommonUtil.getStringPref(app, "accessToken", "");
        assertTrue(server.accessTokens.containsKey(token));
        assertEquals(2, new JSONArray(CustomMainActivity.orderData).length());
        assertEquals(1, server.log.stream().filter(l -> l.endsWith("/auth/refresh")).count());
        next(a, WebViewActivity.class);
    }

    @Test
    public void managerGetsTrackButtonOthersNone() throws Exception {
        // Without signIn neither tracking button is shown.
        CustomMainActivity guest = main();
        assertEquals(View.GONE, guest.findViewById(R.id.trackBtn).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.trackMng).getVisibility());

        signIn("manager", "U1001", "manager2");
        CustomMainActivity a = main();
        assertEquals(View.GONE, a.findViewById(R.id.trackMng).getVisibility());
        a.findViewById(R.id.trackBtn).performClick();
        // The manager's track button opens the admin camera screen with isAdminMode "Y".
        assertEquals("Y", next(a, ScanCameraActivityAdm.class).getStringExtra("isAdminMode"));
    }

    @Test
    public void scanButtonShowsGuideUntilTurnedOff() throws Exception {
        // With setGuide unset the scan button opens the guide first; once setGuide is false it
        // goes straight to the camera with scanUIType "P".
        CustomMainActivity a = main();
        a.findViewById(R.id.btnScanCamera).performClick();
        next(a, scanGuideActivity.class);

        CommonUtil.putBooleanPref(app, "setGuide", false);
        a.findViewById(R.id.btnScanCamera).performClick();
        assertEquals("P", next(a, ScanCameraActivity.class).getStringExtra("scanUIType"));

        a.findViewById(R.id.btnMenuBack).performClick();
        next(a, MenuActivity.class);
    }

    @Test
    public void englishLinksGoToGlobalSitesWithoutWeChat() throws Exception {
        // Under the default English locale the WeChat button is hidden and the links open the
        // global sites in the web view.
        CustomMainActivity a = main();
        assertEquals(View.GONE, a.findViewById(R.id.btnWeChat).getVisibility());
        a.findViewById(R.id.btnHomepage).performClick();
        assertEquals("https://www.brand.example/", next(a, WebViewActivity.class).getStringExtra("url"));
        a.findViewById(R.id.btnShop).performClick();
        assertEquals("https://shop.brand.example/", next(a, WebViewActivity.class).getStringExtra("url"));
        a.findViewById(R.id.btnInstagram).performClick();
        assertEquals("ACME", next(a, WebViewActivity.class).getStringExtra("title"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLinksGoToKoreanSiteAndWeChatCardOpensAndCloses() throws Exception {
        CustomMainActivity a = main();
        a.findViewById(R.id.btnHomepage).performClick();
        assertEquals("https://ko.brand.example/", next(a, WebViewActivity.class).getStringExtra("url"));

        View card = a.findViewById(R.id.wechatLayout);
        a.findViewById(R.id.btnWeChat).performClick();
        // The WeChat card opens from its button and closes when the card itself is clicked.
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void backTwiceLeavesAndDropsAdminModeUnlessKept() throws Exception {
        signIn("manager", "U1001", "manager2");
        CustomMainActivity a = main();
        back(a);
        // A single back press only shows the exit toast and sets pressedBackButton.
        assertEquals(app.getString(R.string.finishApp), ShadowToast.getTextOfLatestToast());
        // After 2 s the first press no longer counts.
        for (int i = 0; i < 60 && a.pressedBackButton; i++) Thread.sleep(50);
        // The loop waits up to 60 × 50 ms = 3 s for the 2 s window to lapse; the flag is then
        // clear and the process still alive.
        assertFalse(a.pressedBackButton);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // With checkBoxCheck true, two quick presses exit but keep admin mode set; ShadowProcess
        // records the kill instead of ending the JVM.
        CommonUtil.putBooleanPref(app, "checkBoxCheck", true);
        back(a);
        back(a);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(CommonUtil.getBooleanPref(app, "adminModeVisible", false));

        // wasKilled already holds from the previous exit, so this round checks only the
        // preference: with checkBoxCheck false, exiting clears adminModeVisible.
        CommonUtil.putBooleanPref(app, "checkBoxCheck", false);
        back(a);
        back(a);
        assertFalse(CommonUtil.getBooleanPref(app, "adminModeVisible", true));
    }

    @Test
    public void removingTheTaskDropsAdminModeLikeExit() {
        signIn("manager", "U1001", "manager2");
        CustomMainActivity a = main();
        // Creating the main screen starts ForcedTerminationService, which is then built from that
        // same intent.
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(ForcedTerminationService.class.getName(), started.getComponent().getClassName());

        ForcedTerminationService service = Robolectric.buildService(ForcedTerminationService.class, started).create().get();
        // Removing the task clears admin mode just as exiting does, and the service stops itself.
        service.onTaskRemoved(null);

        assertFalse(CommonUtil.getBooleanPref(app, "adminModeVisible", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void scanGuideCanBeTurnedOffOnTheWayToCamera() throws Exception {
        CustomMainActivity main = main();
        main.findViewById(R.id.btnScanCamera).performClick();
        // UiRig.open builds the guide from the intent the main screen started, as the system
        // would.
        scanGuideActivity a = open(scanGuideActivity.class, next(main, scanGuideActivity.class));

        a.findViewById(R.id.stopMainGuide).performClick();

        // stopMainGuide writes setGuide false and goes on to the camera, finishing the guide.
        assertFalse(CommonUtil.getBooleanPref(app, "setGuide", true));
        next(a, ScanCameraActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void scanGuideOkKeepsGuideAndMenuButtonOpensMenu() throws Exception {
        scanGuideActivity a = Robolectric.buildActivity(scanGuideActivity.class).setup().get();
        a.findViewById(R.id.btnMenuBack).performClick();
        next(a, MenuActivity.class);
        a.findViewById(R.id.expOkBtn).performClick();
        next(a, ScanCameraActivity.class);
        // The read defaults to true, so this passes when OK leaves setGuide unset or true; OK
        // never sets it false here.
        assertTrue(CommonUtil.getBooleanPref(app, "setGuide", true));
    }

    @Test
    public void menuStoresSwitchesAndLogsOut() throws Exception {
        signIn("logis", "U2001", "logistics2");
        CustomMainActivity main = main();
        main.findViewById(R.id.btnMenuBack).performClick();
        MenuActivity a = open(MenuActivity.class, next(main, MenuActivity.class));
        // A signed-in logistics user does not get the admin login entry in the menu.
        assertEquals(View.GONE, a.findViewById(R.id.btnAdminLogin).getVisibility());

        ((Switch) a.findViewById(R.id.swtSound)).setChecked(false);
        // Each switch writes its preference as soon as it changes; turning sound off also shows
        // its toast.
        assertFalse(CommonUtil.getBooleanPref(app, "SoundAlarm", true));
        assertEquals(app.getString(R.string.recp_nosound_text), ShadowToast.getTextOfLatestToast());
        ((Switch) a.findViewById(R.id.swtVibration)).setChecked(false);
        assertFalse(CommonUtil.getBooleanPref(app, "VibrateAlarm", true));

        a.findViewById(R.id.menuLogout).performClick();

        // Logout clears admin mode, sets the user type to "no_login", returns to the main screen
        // with FLAG_ACTIVITY_CLEAR_TOP and finishes the menu.
        assertFalse(CommonUtil.getBooleanPref(app, "adminModeVisible", true));
        assertEquals("no_login", CommonUtil.getStringPref(app, "recipeUserType", null));
        Intent next = next(a, CustomMainActivity.class);
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuShowsVersionAndOffersUpdateOnlyWhenStoreIsNewer() throws Exception {
        // With no store version stored the label is just "Ver 1.0", logout is hidden for a guest,
        // and update shows a toast without starting anything.
        MenuActivity current = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Ver 1.0", ((TextView) current.findViewById(R.id.txtAppVersion)).getText().toString());
        assertTrue(((Switch) current.findViewById(R.id.swtSound)).isChecked());
        assertEquals(View.GONE, current.findViewById(R.id.menuLogout).getVisibility());
        current.findViewById(R.id.menuAppUpdate).performClick();
        assertEquals(app.getString(R.string.menu_set_version_desc2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(current).getNextStartedActivity());

        // With MarketVersion "Y" and a store version of 1.2.0, the label adds that version in
        // parentheses and update opens the store's market URI for this package.
        CommonUtil.putStringPref(app, "MarketVersion", "Y");
        CommonUtil.putStringPref(app, "MarketVersionInfo", "1.2.0");
        MenuActivity older = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Ver 1.0 (1.2.0)", ((TextView) older.findViewById(R.id.txtAppVersion)).getText().toString());
        older.findViewById(R.id.menuAppUpdate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(older).getNextStartedActivity().getData().toString());
    }

    @Test
    public void menuEntriesOpenGuideSurveyAndLogin() throws Exception {
        // Each menu entry opens its screen; the survey is opened with isPrivicyCheck "Y", and the
        // logo only finishes the menu.
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        a.findViewById(R.id.menuAppGuide).performClick();
        next(a, AppGuideActivity.class);
        a.findViewById(R.id.menuUserInfo).performClick();
        assertEquals("Y", next(a, SurveyActivity.class).getStringExtra("isPrivicyCheck"));
        a.findViewById(R.id.btnAdminLogin).performClick();
        next(a, AdminModeActivity.class);
        a.findViewById(R.id.main_logo).performClick();
        assertTrue(a.isFinishing());
    }
}
