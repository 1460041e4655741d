package com.eldazo.scanner.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.scan.util.CommonUtil;
import app.scan.util.DotItem;
import app.scan2.ScanDialog;
import app.scan.view.recipe.list.HistoryAdapter;
import app.scanner.ScannerApi;
import app.scanner.db.ScannerDao;
import app.scanner.response.KeyConvertingMap;
import com.google.common.base.CaseFormat;
import app.util.CommonUtils;

import com.eldazo.recipe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 스캔 이력 화면.
 *
 * <p>DB {@code DOT_SCAN_HISTORY} 테이블에서 로드한 스캔 내역을 목록으로 표시하고, 탭하여 결과를 다시 열거나
 * 편집 모드(체크박스, {@link #allCheckBoxBtn}·{@link #delBtn})에서 선택적으로 삭제할 수 있다.
 * 항목 열기 실패 시 "Payoff Error" 로그만 남긴다.
 */
public class ScanHistoryActivity extends Activity {

    public List<DotItem> historyItems = new ArrayList<>();
    public HistoryAdapter historyAdapter = null;
    public ListView historyListView = null;

    public ImageButton delBtn = null; // 삭제
    public ImageButton allCheckBoxBtn = null; // 전체 선택
    public ImageButton btnBack = null; //뒤로가기

    public LinearLayout allCheckBoxLayout = null;
    public boolean editMode = false; // true 면 삭제 모드(다중 선택)
    public boolean allSelected = false; // true 면 전체 선택 상태
    public HashMap<Integer, Integer> dotSeqMap = new HashMap<>(); // 토글 동작 위치 관리
    public ScanDialog scanDialog; // 커스텀 다이얼로그
    public final Activity activity = this;
    public Context context = null;

    /**
     * 다이얼로그 닫기 구현
     */
    public View.OnClickListener dlgDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scanDialog.dismiss();
        }
    };

    /**
     * 삭제하기 구현
     */
    public View.OnClickListener dlgDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is closed first. Every row with selected set is then deleted by its
            // key H_SEQ, with one DAO open and close per row.
            scanDialog.dismiss();

            // DB 에서 삭제 처리 부분.
            for ( int  i = 0; i < historyItems.size(); i++) {
                if(historyItems.get(i).selected){
                    // db 삭제 구현
                    ScannerApi scannerApi = new ScannerApi(activity, context);
                    Map<String, String> deleteMap = new HashMap<>();
                    deleteMap.put("hSeq", historyItems.get(i).seq);
                    ScannerDao scannerDao = new ScannerDao(scannerApi.context);
                    try {
                        if (scannerDao.migrate(false)) {
                            String sql = "DELETE FROM " + "DOT_SCAN_HISTORY" + " WHERE ";
                            Set<String> keys = deleteMap.keySet();
                            Iterator<String> iterator = keys.iterator();
                            String[] args = new String[keys.size()];
                            int index = 0;
                            // 키(camelCase)를 컬럼명(UPPER_UNDERSCORE)으로 바꿔 조건을 만든다.
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // This builds one condition per key, e.g. key "hSeq" gives
                                // "H_SEQ=? AND ". Values are bound through args, not spliced
                                // into the SQL.
                                sql = sql + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key) + "=? AND ";
                                args[index] = deleteMap.get(key);
                                index++;
                            }
                            // 마지막 " AND " 제거
                            String deleteSql = sql.substring(0, sql.length() - 5);
                            scannerDao.database.execSQL(deleteSql, args);
                        }
                    } catch (SQLException e) {
                        // A failed delete is only printed. The loop goes on with the next selected
                        // row, and the list is reloaded from the DB afterwards either way.
                        e.printStackTrace();
                    } finally {
                        scannerDao.close();
                    }
                }
            }

            // 종료
                btnBack.setVisibility(View.VISIBLE);
                delBtn.setVisibility(View.VISIBLE);
                allCheckBoxLayout.setVisibility(View.INVISIBLE);
                delBtn.setImageResource(R.drawable.btn_trash_can);
                allCheckBoxBtn.setImageResource(R.drawable.check_box_off);
                allSelected = false;

        // Both flags are reset and editMode is turned off before loadHistory, which rebuilds the
        // rows from the DB.
        for (int i = 0; i < historyItems.size(); i++) {
                    historyItems.get(i).checkBoxShown = false;
                    historyItems.get(i).selected = false;
                }

                historyAdapter.notifyDataSetChanged();
                editMode = false;

            loadHistory();
        }
    };

    /**
     * Toggles the "select all" checkbox state.
     *
     * @param activity the activity hosting the checkbox and delete button
     */
    public static void toggleAllChecked(ScanHistoryActivity activity) {
        // Select all sets selected on every row and shows delete, even when the list is empty.
        // Clearing it unsets every row and hides delete.
        if (activity.allSelected) {
            activity.allCheckBoxBtn.setImageResource(R.drawable.check_box_off);
            activity.allSelected = false;
            for (int i = 0; i < activity.historyItems.size(); i++) {
                activity.historyItems.get(i).selected = false;
            }
            activity.delBtn.setVisibility(View.INVISIBLE);
        } else {
            activity.allCheckBoxBtn.setImageResource(R.drawable.check_box_on);
            activity.allSelected = true;
            for (int i = 0; i < activity.historyItems.size(); i++) {
                activity.historyItems.get(i).selected = true;
            }
            activity.delBtn.setVisibility(View.VISIBLE);
        }
        activity.historyAdapter.notifyDataSetChanged();
    }

    /**
     * Enters delete/edit mode: shows checkboxes and the delete button, hides back.
     *
     * @param activity the activity hosting the list and toolbar
     */
    public static void enterEditMode(ScanHistoryActivity activity) {
        activity.btnBack.setVisibility(View.GONE);
        activity.allCheckBoxLayout.setVisibility(View.VISIBLE);
        // Delete stays hidden until a row is selected. checkBoxShown is set on every row while editing
        // and cleared again after a delete.
        activity.delBtn.setVisibility(View.INVISIBLE);
        activity.delBtn.setImageResource(R.drawable.btn_trash_can_on);
        for (int i = 0; i < activity.historyItems.size(); i++) {
            activity.historyItems.get(i).checkBoxShown = true;
            activity.historyItems.get(i).selected = false;
        }
        activity.historyAdapter.notifyDataSetChanged();
        activity.editMode = true;
    }

    /**
     * 리스트 항목이 선택되면 호출되어 해당 항목의 actionTy·contentTy 값에 따라 적절한 화면을 띄운다.
     *
     * <ul>
     *   <li>TOGGLE: fileConnectUri 를 {@code |%|} 로 분할하여 동일 dotSeq 내 순환 선택 후 WebViewActivity 호출</li>
     *   <li>LANG_BRANCH: 현재 언어에 따라 URL 치환 후 WebViewActivity 호출</li>
     *   <li>HTML: WebViewActivity 호출</li>
     *   <li>SCHEME_URL: 설치된 앱 실행 또는 마켓으로 이동</li>
     *   <li>그외: WebViewActivity 호출</li>
     * </ul>
     *
     * @param item historyItems 중 사용자가 선택한 항목
     */
    public final void launchHistoryItem(DotItem item) {
        try {
            String contentTy = item.contentTy;
            String actionTy = item.actionTy;
            String fileConnectUri = item.fileConnectUri;
            String displayOrientation = item.displayOrientation;
            String fileName = item.fileName;
            // A dotSeq that is not a plain integer throws here, and the catch below only logs, so
            // nothing opens.
            int dotSeq = Integer.parseInt(item.dotSeq);


            Intent intent = null;

            if (CommonUtils.trimSafe(actionTy).equals("TOGGLE")) {
                // StringTokenizer treats '|' and '%' each as a separate delimiter, so any run of
                // these characters splits the text and empty tokens are never returned.
                StringTokenizer st = new StringTokenizer(fileConnectUri, "|%|");
                // The first tap for a dotSeq finds no entry, which String.valueOf turns into the
                // text "null", and parseIntSafe decides the starting position. Each tap stores the
                // position plus one, kept only in memory for this activity instance, so the next
                // tap on the same dotSeq picks the next token.
                int pos = CommonUtils.parseIntSafe(String.valueOf(dotSeqMap.get(dotSeq)));
                String url = CommonUtil.pickToken(pos, st);
                ++pos;
                dotSeqMap.put(dotSeq, pos);

                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", item.title);
                intent.putExtra("dotSeq", dotSeq);
                intent.putExtra("displayOrientation", displayOrientation);
                intent.putExtra("fileName", fileName);
            } else if (CommonUtils.trimSafe(actionTy).equals("LANG_BRANCH")) {
                final String detectLang = CommonUtil.getCurrentLanguage(context);
                // replaceAll treats "ko" as a regular expression and replaces every occurrence in
                // the target, not only a language segment.
                String url = item.serviceTarget.replaceAll("ko", detectLang);
                File file = new File(url);
                // A web address keeps the translated target. A local target falls back to the
                // untranslated item.serviceTarget when the translated file does not exist.
                if (!url.startsWith("http") && !file.exists())
                    url = item.serviceTarget;

                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", item.title);
                intent.putExtra("dotSeq", dotSeq);
                intent.putExtra("displayOrientation", displayOrientation);
                intent.putExtra("fileName", fileName);
            } else if (contentTy.equals("HTML")) {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", item.serviceTarget);
                intent.putExtra("title", item.title);
                intent.putExtra("dotSeq", dotSeq);
                intent.putExtra("displayOrientation", displayOrientation);
                intent.putExtra("fileName", fileName);
            } else if (contentTy.equals("SCHEME_URL")) {
                PackageManager pm = context.getPackageManager();

                Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> launchers = pm.queryIntentActivities(launcherIntent, 0);
                boolean installed = false;
                try{
                    for(int k=0; k<launchers.size(); k++) {
                        // Only a launcher package named exactly fileConnectUri counts as installed, the
                        // same package the launch intent below is requested for.
                        if(launchers.get(k).activityInfo.packageName.equals(fileConnectUri)){
                            installed = true;
                            break;
                        }
                    }
                } catch(Exception e) {}
                if(installed){
                    intent = pm.getLaunchIntentForPackage(fileConnectUri);
                } else{
                    // When the package is not installed, open the store page for that package id.
                    final String uri = "market://details?id=" + fileConnectUri;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                }
            } else {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", item.serviceTarget);
                intent.putExtra("title", item.title);
                intent.putExtra("dotSeq", dotSeq);
                intent.putExtra("displayOrientation", displayOrientation);
                intent.putExtra("fileName", fileName);
            }

            startActivity(intent);
        } catch (Exception e) {
            Log.e("ScanResultHistoryAct", "Payoff Error: Unable to launch payoff content.");
        }
    }

    /**
     * DB 로부터 스캔 이력 목록을 읽어들여 {@link #historyItems} 에 반영한다.
     *
     * <p>조회 결과는 <b>역순</b>(가장 최근 이력이 맨 첫 번째)으로 정렬한다. 이력이 비어 있으면 빈 안내 UI를 노출하고
     * 삭제 버튼을 숨긴다.
     */
    public final void loadHistory() {
        // The list is cleared first so each call rebuilds it from the DB. In-memory marks such as
        // the description set on tap are replaced by stored values.
        historyItems.clear();

        ScannerApi scannerApi = new ScannerApi(activity, context);

        List<KeyConvertingMap> list = scannerApi.query("DOT_SCAN_HISTORY", new HashMap<>());


        // history list 목록 출력
        if (list != null) {
            // This walks the query result backwards so the last row returned comes first. A null
            // or empty result leaves the list empty.
            for (int i = list.size() - 1;
                 i >= 0;
                 i--) {
                DotItem item = new DotItem();
                item.seq = CommonUtils.toTrimmedString(list.get(i).get("hSeq"));
                item.dotId = CommonUtils.toTrimmedString(list.get(i).get("dotId"));
                item.actionTy = CommonUtils.toTrimmedString(list.get(i).get("actionTy"));

                String thumbnail = CommonUtils.toTrimmedString(list.get(i).get("thumbnail"));
                if (!thumbnail.equals("")) {
                    // BitmapFactory returns null for bytes it cannot decode, which leaves the item
                    // without a thumbnail.
                    byte[] byteArray = Base64.decode(CommonUtils.toTrimmedString(list.get(i).get("thumbnail")),
                            Base64.NO_WRAP);
                    item.thumbnail = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                }

                item.serviceTarget = CommonUtils.toTrimmedString(list.get(i).get("serviceTarget"));
                item.contentTy = CommonUtils.toTrimmedString(list.get(i).get("contentTy"));
                item.displayOrientation = CommonUtils.toTrimmedString(list.get(i).get("displayOrientation"));
                item.dotSeq = CommonUtils.toTrimmedString(list.get(i).get("dotSeq"));
                item.fileConnectUri = CommonUtils.toTrimmedString(list.get(i).get("fileConnectUri"));
                item.fileName = CommonUtils.toTrimmedString(list.get(i).get("fileName"));
                item.readYn = CommonUtils.toTrimmedString(list.get(i).get("readYn"));

                item.scanDate = CommonUtils.toTrimmedString(list.get(i).get("scanDate"));
                item.subtitle = CommonUtils.toTrimmedString(list.get(i).get("dotDesc"));

                item.title = CommonUtils.toTrimmedString(list.get(i).get("dotTitle"));
                historyItems.add(item);
            }
        }

        // 스캔 이력이 없을 경우 안내 표시
        LinearLayout noHistoryList = findViewById(R.id.noHistoryList);
        // With no rows, the empty notice is shown and delete is hidden.
        if (historyItems.size() == 0) {
            noHistoryList.setVisibility(View.VISIBLE);
            delBtn.setVisibility(View.INVISIBLE);
        } else {
            noHistoryList.setVisibility(View.GONE);
        }

        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.scan_history_main);

        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // 방향 고정이 허용되지 않는 경우 무시
        }

        btnBack = findViewById(R.id.btnBack);
        // 버튼이 눌렸을 때에 처리할 동작을 지정한다.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScanHistoryActivity.this.onBackPressed();
            }
        });

        historyListView = findViewById(R.id.scanHistoryList);
        historyAdapter = new HistoryAdapter(this, this, historyItems);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions outside the current list are ignored.
                if (historyItems == null || position < 0 || position >= historyItems.size()) {
                    return;
                }

                DotItem item = historyItems.get(position);


                if (!editMode) {
                    launchHistoryItem(item);
                    // The row is marked read after the launch attempt, even if the launch failed,
                    // and only in memory. The next loadHistory replaces this with the stored
                    // readYn value.
                    item.readYn = "Y"; // 읽은표식
                } else {
                    if (allSelected) { // 전체 선택상태 일 경우.
                        allCheckBoxBtn.setImageResource(R.drawable.check_box_off);
                        // Any single toggle drops the select-all state, even when every row stays
                        // selected.
                        allSelected = false;
                    }

                    item.selected = !item.selected;

                    historyAdapter.notifyDataSetChanged();

                    // Delete is shown only while at least one row is selected.
                    delBtn.setVisibility(View.GONE);
                    for (int i = 0; i < historyItems.size(); i++) {
                        if (historyItems.get(i).selected) {
                            delBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        });

        historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!editMode) {
                    // A long press outside edit mode selects that row and asks for deletion at
                    // once. Cancelling leaves edit mode on with the row still selected.
                    enterEditMode(ScanHistoryActivity.this);

                    historyItems.get(position).selected = true;

                    String strDialogMsg = getResources().getString(R.string.sc_list_msg_delete);
                    scanDialog = new ScanDialog(context, strDialogMsg, dlgDismissListener, dlgDeleteListener);
                    scanDialog.show();
                    delBtn.setVisibility(View.VISIBLE);
                    delBtn.setImageResource(R.drawable.btn_trash_can_on);
                }

                // Returning true in both modes consumes the long press, so it never also fires the
                // item click.
                return true;
            }
        });

        delBtn = findViewById(R.id.scanDelete);
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first press only enters edit mode. The second asks for confirmation, using
                // the delete-all message when select-all is on.
                if (!editMode) {
                    enterEditMode(ScanHistoryActivity.this);
                } else {
                    String strDialogMsg = getResources().getString(R.string.sc_list_msg_delete);

                    if (allSelected) { // 전체삭제시 다른 팝업 문구 출력
                        strDialogMsg = getResources().getString(R.string.sc_list_msg_delete_all);
                    }

                    scanDialog = new ScanDialog(context, strDialogMsg, dlgDismissListener, dlgDeleteListener);
                    scanDialog.show();
                }
            }
        });

        // 전체선택
        allCheckBoxLayout = findViewById(R.id.allCheckBoxLayout);
        allCheckBoxLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleAllChecked(ScanHistoryActivity.this);
            }
        });

        allCheckBoxBtn = findViewById(R.id.btnAllCheckBox);
        allCheckBoxBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleAllChecked(ScanHistoryActivity.this);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list reloads on every return to this screen. This needs delBtn and historyAdapter,
        // which onCreate assigns first.
        loadHistory();
    }
}
