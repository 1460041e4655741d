/*
 * Exercises ScanHistoryActivity against rows written into the scan history table through
 * ScannerApi. The tests cover row views, opening a tapped row, deleting by long press, by
 * selection and by select-all, and the opening rule for each content and action type. Rows are
 * inserted before the activity starts, because the list is read right after setup, and the last
 * inserted row comes first. Taps go through performItemClick and deletions through the ScanDialog
 * the activity shows. Results are read from historyItems, the views and the next started intent.
 */
package com.eldazo.scanner.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.ScanHistoryActivity;
import com.eldazo.scanner.controller.SplashActivity;
import com.eldazo.scanner.controller.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import app.scan2.ScanDialog;
import app.scanner.ScannerApi;

@RunWith(RobolectricTestRunner.class)
public class ScanHistoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Inserts a row the way ScanBaseActivity.createScanHistory does. */
    private void insert(String title, String contentTy, String actionTy, String target, String connectUri,
                        String fileName, String thumbnail) {
        // Every row shares dotSeq 7 and one scanDate, so the order between rows is their insertion
        // order, last inserted first.
        HashMap<String, String> map = new HashMap<>();
        map.put("dotSeq", "7");
        map.put("dotTy", "");
        map.put("dotId", "DOT-" + title);
        map.put("dotTitle", title);
        map.put("dotSubtitle", "");
        map.put("dotDesc", "desc " + title);
        map.put("serviceTarget", target);
        // readYn N leaves each row unread, which is why the unread marker shows.
        map.put("readYn", "N");
        map.put("contentTy", contentTy);
        map.put("actionTy", actionTy);
        map.put("fileConnectUri", connectUri);
        map.put("displayOrientation", "L");
        map.put("odroidSignalYn", "N");
        // For null, fileName is left out of the map entirely, giving a row with no file.
        if (fileName != null) map.put("fileName", fileName);
        map.put("scanDate", "20261216050000");
        map.put("thumbnail", thumbnail);
        new ScannerApi(null, app).insert("DOT_SCAN_HISTORY", map);
    }

    private ScanHistoryActivity start() {
        return Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
    }

    private static void tap(ScanHistoryActivity a, int position) {
        ListView list = a.findViewById(R.id.scanHistoryList);
        // Clicks with no row view, passing the position also as the id.
        list.performItemClick(null, position, position);
    }

    private static void confirmDialog() {
        // The confirmation is taken to be the latest dialog shown; pressing confirm runs the
        // pending delete.
        ScanDialog dialog = (ScanDialog) ShadowDialog.getLatestDialog();
        dialog.confirmView.performClick();
    }

    @Test
    public void listsNewestFirstAndOpensTappedRow() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG, Base64-encoded without line breaks, becomes the newest row's thumbnail; the
        // older row's thumbnail is empty.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        insert("Old", "", "HTML", "http://example.test/old", "", "old.html", "");
        insert("New", "", "HTML", "http://example.test/new", "", "new.html",
                Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));

        ScanHistoryActivity a = start();
        ListView list = a.findViewById(R.id.scanHistoryList);
        assertEquals(2, list.getAdapter().getCount());
        // Builds row 0's view straight from the adapter, with no recycled view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("New", ((TextView) row.findViewById(R.id.historyTitle)).getText().toString());
        assertEquals("desc New", ((TextView) row.findViewById(R.id.historySubtitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.historyUnread).getVisibility());
        // Checkboxes stay hidden outside edit mode.
        assertEquals(View.GONE, row.findViewById(R.id.historyCheckBox).getVisibility());
        assertNotNull(a.historyItems.get(0).thumbnail);
        assertEquals(View.GONE, a.findViewById(R.id.noHistoryList).getVisibility());

        tap(a, 0);
        // The tapped HTML row opens WebViewActivity with its target as the url and its title, seq
        // and orientation as extras.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://example.test/new", opened.getStringExtra("url"));
        assertEquals("New", opened.getStringExtra("title"));
        assertEquals(7, opened.getIntExtra("dotSeq", 0));
        assertEquals("L", opened.getStringExtra("displayOrientation"));
    }

    /** Rows are deleted by their own key: a row sharing a file survives, a row without a file goes. */
    @Test
    public void deletesOnlyTheSelectedRows() {
        insert("A", "", "HTML", "a", "", "same.html", "");
        insert("B", "", "HTML", "b", "", "same.html", "");
        insert("C", "", "HTML", "c", "", null, "");
        ScanHistoryActivity a = start();
        ListView list = a.findViewById(R.id.scanHistoryList);

        // long press on C (newest, no file) asks at once
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Confirming removes C, leaving B above A.
        confirmDialog();
        assertEquals(2, a.historyItems.size());
        assertEquals("B", a.historyItems.get(0).title);

        // trash enters edit mode, select A, trash asks
        a.findViewById(R.id.scanDelete).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.allCheckBoxLayout).getVisibility());
        // After C's removal, position 1 is A.
        tap(a, 1);
        // With a row selected, the trash button stays visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.scanDelete).getVisibility());
        a.findViewById(R.id.scanDelete).performClick();
        confirmDialog();
        assertEquals(1, a.historyItems.size());
        assertEquals("B", a.historyItems.get(0).title);
        // A delete made in edit mode also leaves edit mode.
        assertEquals(false, a.editMode);
    }

    @Test
    public void selectAllDeletesEverythingAndShowsEmptyView() {
        insert("A", "", "HTML", "a", "", "a.html", "");
        insert("B", "", "HTML", "b", "", "b.html", "");
        ScanHistoryActivity a = start();

        a.findViewById(R.id.scanDelete).performClick();
        // The all-checkbox selects every row, so the confirmation uses the delete-all text.
        a.findViewById(R.id.btnAllCheckBox).performClick();
        a.findViewById(R.id.scanDelete).performClick();
        ScanDialog dialog = (ScanDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.sc_list_msg_delete_all), dialog.titleView.getText().toString());
        dialog.confirmView.performClick();

        assertEquals(0, a.historyItems.size());
        // With nothing left, the no-history view is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.noHistoryList).getVisibility());
    }

    @Test
    public void opensEachTypeByItsRule() throws Exception {
        // Under the app's files: a Korean page with an English copy, and a second Korean page
        // without one.
        File page = new File(app.getFilesDir(), "contents/ko/index.html");
        File translated = new File(app.getFilesDir(), "contents/en/index.html");
        File untranslated = new File(app.getFilesDir(), "contents/ko/only.html");
        page.getParentFile().mkdirs();
        translated.getParentFile().mkdirs();
        page.createNewFile();
        translated.createNewFile();
        untranslated.createNewFile();
        // Newest first, the list becomes LangOnly 0, LangWeb 1, Toggle 2, Lang 3, Store 4, Scheme
        // 5. Scheme's target is the app's own package.
        insert("Scheme", "SCHEME_URL", "", "", "com.eldazo.recipe", "", "");
        insert("Store", "SCHEME_URL", "", "", "com.not.installed", "", "");
        insert("Lang", "", "LANG_BRANCH", page.getPath(), "", "", "");
        // Toggle's two targets are separated by |%|.
        insert("Toggle", "", "TOGGLE", "", "one.html|%|two.html", "", "");
        insert("LangWeb", "", "LANG_BRANCH", "http://example.test/ko/page.html", "", "", "");
        insert("LangOnly", "", "LANG_BRANCH", untranslated.getPath(), "", "", "");
        ScanHistoryActivity a = start();

        // LANG_BRANCH: a web address gets the current language; a local page without a
        // translated file opens untranslated
        tap(a, 1);
        // ko in the address becomes en, the test runtime's language, without checking that such a
        // page exists.
        assertEquals("http://example.test/en/page.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        tap(a, 0);
        assertEquals(untranslated.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // TOGGLE walks the targets in turn
        tap(a, 2);
        assertEquals("one.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        tap(a, 2);
        assertEquals("two.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        tap(a, 2);
        assertEquals("one.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // LANG_BRANCH swaps "ko" for the current language
        tap(a, 3);
        // contents/ko becomes contents/en, a file that exists.
        assertEquals(translated.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // SCHEME_URL: not installed -> store page, installed -> the app
        tap(a, 4);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A package that is not installed opens the store's details page for that package id.
        assertEquals("market://details?id=com.not.installed", store.getDataString());
        tap(a, 5);
        // The app's own package is installed, so its splash screen opens.
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The installed case starts only that one activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
