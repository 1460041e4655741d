/*
 * Shows one full-screen WebView page chosen by the launching Intent. onCreate reads the extras,
 * sets orientation and header, configures the WebView, and picks how to load the URL: an inline
 * image page, a hosted PDF viewer, a remote page, or a local file or asset. It also decides
 * whether the share button is shown. PageClient runs the progress spinner, records the page title,
 * and sends mailto, tel, intent and off-host links to other apps, while ChromeClient handles
 * JavaScript dialogs and fullscreen video. The fields url, shareUrl and pageTitle are shared
 * state: onCreate sets the first two, PageClient compares link hosts against url and fills
 * pageTitle, and share() combines them.
 */
package com.eldazo.scanner.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bridge.JsBridge;
import app.scan.util.CommonUtil;
import app.util.CommonUtils;

import com.eldazo.recipe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * WebView체계 허브/내장 페지 구문
 *
 */

public class WebViewActivity extends Activity implements View.OnClickListener {
    /**
     * Start URL from the "url" extra; onCreate may replace it with a default or a viewer URL, and
     * openOtherSite compares link hosts against its current value.
     */
    public String url;
    public String title;
    public int dotSeq;
    /**
     * "L" requests landscape; any other value, including empty, requests portrait.
     */
    public String displayOrientation;
    /**
     * The value "N" hides the header layer during onCreate.
     */
    public String headerView;
    public String headerTitle;
    public Context context = null;
    public final Activity activity = this;
    /**
     * Created on the main thread while the activity is constructed, then handed to every JsBridge
     * instance.
     */
    public Handler handler = new Handler();

    // 공유할 URL, 페이지 제목
    public String shareUrl = "";
    /**
     * Filled from WebView.getTitle() in onPageFinished; share() puts it between the share text and
     * shareUrl, so it is empty if sharing happens before any page finishes.
     */
    public String pageTitle = "";

    // PROGRESS
    public final class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Dismisses the spinner only when it exists and is showing; exceptions from dismissing
            // are swallowed so page completion still records the title below.
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // Kept for share(); it is overwritten by every finished page, including pages reached
            // through links.
            pageTitle = view.getTitle();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            try {
                // Only the first page start creates and shows the dialog; the field is never set
                // back to null, so later starts skip this block. The isFinishing check avoids
                // showing a dialog on a closing activity.
                if (progressDialog == null && !activity.isFinishing()) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                final String failingUrl) {

            // Shows the WebView's error description as a toast and also dismisses the spinner, so
            // a failed load does not leave it on screen.
            Toast.makeText(getApplicationContext(), "Loagind Error " + description, Toast.LENGTH_SHORT).show();
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // mailto, tel, intent 스킴 및 PDF 링크 처리
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Returning true means this method handled the navigation; returning false lets the
            // WebView load the request itself.
            final Uri uri = request.getUrl();
            if (uri.toString().startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                return true;
            } else if (uri.toString().startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
                return true;
            } else if (uri.toString().startsWith("intent:")) {
                try {
                    // The intent: URI is parsed into an Intent; clearing component and selector
                    // and adding BROWSABLE leaves the action, data and package from the link to
                    // decide which app receives it.
                    final Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        startActivity(intent);
                    } else {
                        final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                    }
                    return true;
                } catch (Exception e) {
                    // Any failure while parsing or starting is logged, and false is returned so
                    // the WebView handles the URL.
                    Log.e(ContentValues.TAG, ">>>>>>>>>>>>>>" + e.toString());
                    return false;
                }
            } else {
                // Only URLs not yet wrapped in the viewer are checked. Their lowercased last four
                // characters decide the PDF case, so ".../a.PDF" becomes ".pdf" and is reloaded
                // through the viewer prefix.
                if (uri.toString().indexOf("docs.google.com/gview?embedded=true&url=") == -1) {
                    final String extension = uri.toString().toLowerCase()
                            .substring(uri.toString().length() - 4, uri.toString().length());
                    if (extension.equals(".pdf")) {
                        view.loadUrl("http://docs.google.com/gview?embedded=true&url=" + uri.toString());
                        return true;
                    }
                    // Redirects skip the host check, so a redirect keeps the WebView on whatever
                    // host it lands on; only user-followed links to another host leave the app.
                    if (!request.isRedirect() && openOtherSite(uri)) {
                        return true;
                    }
                } else {
                    // Inside the viewer, redirects are loaded explicitly with loadUrl, not left to
                    // the WebView.
                    if (request.isRedirect()) {
                        view.loadUrl(uri.toString());
                        return true;
                    }
                }
            }
            return false;
        }

        // mailto, tel, intent 스킴 및 PDF 링크 처리
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Legacy string variant: unlike the request variant, it always returns true and does
            // any loading itself through view.loadUrl at the end.
            final Uri uri = Uri.parse(url);

            // These mailto and tel branches do not return, so after the mail or dial activity
            // starts, control still reaches view.loadUrl at the end with the same URL.
            if (uri.toString().startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } else if (uri.toString().startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
            } else {
                if (url.startsWith("intent:")) {
                    try {
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                            startActivity(intent);
                        } else {
                            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            startActivity(marketIntent);
                        }
                        return true;
                    } catch (Exception e) {
                        // A failed intent: parse or start falls through to view.loadUrl with the
                        // raw intent: string.
                        e.printStackTrace();
                    }
                } else {
                    if (url.indexOf("docs.google.com/gview?embedded=true&url=") == -1) {
                        final String extension = url.toLowerCase().substring(url.length() - 4, url.length());
                        if (extension.equals(".pdf")) {
                            // The PDF URL is rewritten into the viewer URL and loaded by the final
                            // loadUrl; this callback receives no request, so it makes no redirect
                            // distinction.
                            url = "http://docs.google.com/gview?embedded=true&url=" + url;
                        } else if (openOtherSite(uri)) {
                            return true;
                        }
                    }
                }
            }

            // Reached for mailto, tel, a failed intent, rewritten PDF and same-host links.
            view.loadUrl(url);
            return true;
        }

        // 다른 사이트 링크는 외부에서 연다 (JS 브리지 비노출)
        private boolean openOtherSite(Uri uri) {
            if (TextUtils.isEmpty(uri.getHost()) || uri.getHost().equalsIgnoreCase(Uri.parse(WebViewActivity.this.url).getHost())) {
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

    }

    public WebView webView;
    public ProgressDialog progressDialog;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Walks WebView history first; only when no history is left is the "qrUrl" preference
        // emptied and the activity closed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            CommonUtil.putStringPref(context, "qrUrl", "");
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            try {
                switch (view.getId()) {
                }
            } catch (Exception e) {
                Log.e(ContentValues.TAG, "onClick", e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait shows the header layer and landscape hides it, which overrides an "N" header
        // choice made in onCreate.
        final LinearLayout headerBgLayer = findViewById(R.id.headerBgLayer);
        headerBgLayer.setVisibility(
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
    }

    @SuppressLint({
            "JavascriptInterface", "SourceLockedOrientationActivity"
    })
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // context stays null until this assignment; preferences, JsBridge and the JS dialogs all
        // use it.
        context = WebViewActivity.this;

        // 웹디버깅설정 (디버그 빌드에서만)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of WebView content is enabled only when the app's debuggable flag
            // is set.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Intent 값 받기
        final Intent intent = getIntent();
        url = intent.getStringExtra("url");

        final String qrUrl = intent.getStringExtra("qrUrl");
        // Stored trimmed under "qrUrl"; onBackPressed empties it again when the activity is left
        // with no history.
        CommonUtil.putStringPref(context, "qrUrl", CommonUtils.trimSafe(qrUrl));

        title = CommonUtils.trimSafe(intent.getStringExtra("title"));
        dotSeq = intent.getIntExtra("dotSeq", 0);
        displayOrientation = CommonUtils.trimSafe(intent.getStringExtra("displayOrientation"));
        headerView = CommonUtils.trimSafe(intent.getStringExtra("isHeaderView"));
        headerTitle = CommonUtils.trimSafe(intent.getStringExtra("headerTitle"));
        // An empty "headerTitle" extra falls back to the "title" extra.
        if (headerTitle.equals("")) {
            headerTitle = title;
        }

        // 화면 Orientation 설정
        if (displayOrientation.equals("L")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Layout 생성
        setContentView(R.layout.webview_main);

        // WebView 설정
        webView = findViewById(R.id.mainWebView);
        // PageClient is attached before any load, so even the first page gets the spinner and link
        // routing.
        webView.setWebViewClient(new PageClient());

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        // The cache is cleared on every creation, so pages are fetched again rather than reused
        // from an earlier session.
        webView.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        /* WebView 캐시 지정 */
        final File cacheDir = getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        webSettings.setAppCachePath(cacheDir.getPath());
        webSettings.setAppCacheEnabled(true);

        // 타이틀 바 설정
        final ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                WebViewActivity.this.onBackPressed();
            }
        });

        final TextView topTitle = findViewById(R.id.topHeaderTitle);
        topTitle.setText(headerTitle);

        // 기본 URL 설정
        if (CommonUtils.trimSafe(url).equals("")) {
            // A missing or blank url falls back to the default home address.
            url = "http://webhome.example";
        }

        // URL에 따른 Webview 내용 표시
        final String imageHtml;
        // The "http" prefix also matches https.
        if (url.startsWith("http")) {
            // The lowercased last four characters decide the type: ".png", ".gif", ".jpg" or
            // "jpeg", so ".../a.jpeg" matches through "jpeg".
            final String extension = url.toLowerCase().substring(url.length() - 4, url.length());
            if (extension.equals(".png") || extension.equals(".gif") || extension.equals(".jpg") || extension.equals("jpeg")) {
                // Image URLs are wrapped in a one-image HTML page with the URL HTML-escaped inside
                // the attribute; this path attaches no ChromeClient or bridge.
                imageHtml = "<html><body><img src=\"" + TextUtils.htmlEncode(url) + "\" width=\"100%\" height=\"100%\"\"/></body></html>";
                webView.loadData(imageHtml, "text/html", null);
            } else {
                // talbemex URL 제외조치
                if (url.indexOf("talbemex.com") > -1) {
                    // Start URLs containing this host string are replaced by the default home
                    // before loading.
                    url = "http://webhome.example";
                } else {

                    if (url.indexOf("docs.google.com/gview?embedded=true&url=") == -1) {
                        if (extension.equals(".pdf")) {
                            // From here the url field holds the viewer URL, which also becomes
                            // shareUrl and the host that openOtherSite compares against.
                            url = "http://docs.google.com/gview?embedded=true&url=" + url;
                        }
                    }

                }
                webView.setWebChromeClient(new ChromeClient());
                // The bridge is exposed to page scripts as "htmlEventHandler" and receives this
                // activity, its context, the main-thread handler and the WebView.
                webView.addJavascriptInterface(new JsBridge(activity, context, handler, webView), "htmlEventHandler");
                Log.e(ContentValues.TAG, ">>>>>>>>>>>>>>>>>>URL: " + url);
                webView.loadUrl(url);
            }
            // For image URLs this is the image address itself; for pages it is the rewritten url.
            shareUrl = url;
        } else if (url.startsWith("file://")) {
            webView.setWebChromeClient(new ChromeClient());
            webView.addJavascriptInterface(new JsBridge(activity, context, handler, webView), "htmlEventHandler");
            webView.loadUrl(url);
        } else {
            webView.setWebChromeClient(new ChromeClient());
            webView.addJavascriptInterface(new JsBridge(activity, context, handler, webView), "htmlEventHandler");
            if (dotSeq > 0) {
                webView.loadUrl("file://" + url);
            } else {
                webView.loadUrl("file:///android_asset/" + url);
            }
        }

        // 공유
        final TextView scanShare = findViewById(R.id.scanShare);
        // Sharing is hidden when there is no shareUrl or when it contains the shop index path.
        if (shareUrl.equals("") || shareUrl.toLowerCase().contains("www.vendor.example/shop/index.html")) {
            scanShare.setVisibility(View.GONE);
        } else {
            if (scanShare != null) {
                scanShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        share();
                    }
                });
            }
            scanShare.setVisibility(View.VISIBLE);
        }

        // 헤더 표시 설정
        if (headerView.equals("N")) {
            // Applied after all loading is set up; a later orientation change can show the header
            // again.
            findViewById(R.id.headerBgLayer).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key on one of the four named result pages finishes at once, skipping WebView
        // history and the "qrUrl" clearing in onBackPressed. Any other page goes through
        // onBackPressed, and true consumes the key either way.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // 뒤로가기 버튼 누를 시
                if (webView.getUrl() != null && (webView.getUrl().indexOf("result_apple.html") > -1 || webView.getUrl().indexOf("result_coffee.html") > -1 || webView.getUrl().indexOf("result_puricare.html") > -1 || webView.getUrl().indexOf("result_tromm.html") > -1)) {
                    finish();
                } else {
                    onBackPressed();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Forwards pause to the WebView so page processing stops with the activity; errors are
            // only printed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                webView.onPause();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Resumes the WebView paused in onPause; errors are only printed.
                webView.onResume();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * customView being non-null marks that a fullscreen view is showing; the other fields hold
     * what is needed to remove it and restore the previous orientation.
     */
    public final class ChromeClient extends WebChromeClient {
        public View customView;
        public int originalOrientation;
        public FullscreenContainer customViewContainer;
        public CustomViewCallback customViewCallback;

        // JavaScript 경고표시 창
        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            // Looks up a title string by name: removing "com.eldazo." (a regex whose dots match
            // any character) from "com.eldazo.recipe" leaves "recipe", giving "app_name_recipe".
            // An id of 0 means no such string, so app_name is used.
            int titleResId = context.getResources().getIdentifier("app_name_" + "com.eldazo.recipe".replaceAll("com.eldazo.", "").toLowerCase(), "string", context.getPackageName());
            if (titleResId == 0) {
                titleResId = R.string.app_name;
            }

            // The dialog cannot be cancelled, so the JsResult is always confirmed; returning true
            // tells the WebView the app shows the dialog.
            new AlertDialog.Builder(view.getContext()).setTitle(WebViewActivity.this.getString(titleResId)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.confirm();
                }
            }).setCancelable(false).create().show();
            return true;
        }

        // JavaScript 경고창 확인용
        @Override
        public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
            int titleResId = context.getResources().getIdentifier("app_name_" + "com.eldazo.recipe".replaceAll("com.eldazo.", "").toLowerCase(), "string", context.getPackageName());
            if (titleResId == 0) {
                titleResId = R.string.app_name;
            }

            // Yes confirms and cancel cancels; being non-cancelable ensures the JsResult always
            // gets one of the two answers.
            new AlertDialog.Builder(view.getContext()).setTitle(WebViewActivity.this.getString(titleResId)).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.confirm();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.cancel();
                }
            }).setCancelable(false).create().show();
            return true;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is showing.
            if (customView == null) {
                return;
            }

            // Removes the container from the decor view, clears the state, tells the WebView the
            // view is gone, then restores the orientation saved when it was shown.
            final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(customViewContainer);
            customViewContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
            activity.setRequestedOrientation(originalOrientation);
        }

        @Override
        public void onShowCustomView(final View view, final CustomViewCallback callback) {
            // A second show request while one is already up is declined at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The saved orientation is what onHideCustomView restores; the video view is placed in
            // a black container added to the decor view.
            originalOrientation = activity.getRequestedOrientation();
            final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            customViewContainer = new FullscreenContainer(activity);
            customViewContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(customViewContainer, ViewGroup.LayoutParams.MATCH_PARENT);

            customView = view;
            customViewCallback = callback;
            activity.setRequestedOrientation(originalOrientation);
        }

        /**
         * Gives the fullscreen view a black backdrop; onTouchEvent returns true, so touches
         * reaching the container are consumed and do not pass to views under it.
         */
        public class FullscreenContainer extends FrameLayout {
            @SuppressWarnings("deprecation")
            public FullscreenContainer(final Context context) {
                super(context);
                setBackgroundColor(context.getResources().getColor(android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(final MotionEvent evt) {
                return true;
            }
        }

    }

    /**
     * 콘텐츠 공유
     */
    public static void shareFrom(final WebViewActivity activity) {
        // Static entry point that only delegates to the instance share().
        activity.share();
    }

    public final void share() {
        try {
            final Intent originalIntent = new Intent(Intent.ACTION_SEND);
            originalIntent.setType("image/*");
            final PackageManager pm = getPackageManager();
            final List<ResolveInfo> infos = pm.queryIntentActivities(originalIntent, 0);
            if (infos.isEmpty()) {
                return;
            }
            final List<Intent> intents = new ArrayList<Intent>();
            for (final ResolveInfo info : infos) {
                final Intent share = (Intent) originalIntent.clone();
                share.setType("text/plain");
                share.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.share_text) + "\n\n" + pageTitle + "\n\n" + shareUrl);
                share.setPackage(info.activityInfo.packageName);
                intents.add(share);
            }
            // The first intent becomes the chooser base and the rest become extra initial entries;
            // with three matching apps that is one base plus two extras.
            final Intent chooser = Intent.createChooser(intents.remove(0), "select");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
            startActivity(chooser);
        } catch (Exception e) {
            // Any failure is only logged; no message reaches the user.
            Log.e(ContentValues.TAG, e.toString());
        }
    }
}
