/*
 * Exposes methods to JavaScript running in a WebView, so page scripts can read app state, open
 * native screens and receive results later. Getters answer at once from static fields of the
 * scanner and main activities or from string resources. Work that touches the WebView or the
 * activity is posted through the supplied handler. goOutChoice looks up an order with the stored
 * user code and access token, keeps the JSON in choiceInfo, and pushes it into the page through
 * its getInfo function; getChoiceInfo rereads it later.
 */
package app.bridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.scan.util.CommonUtil;
import app.scanner.ScannerApi;
import app.scanner.response.ApiResponse;
import app.util.CommonUtils;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.MenuActivity;
import com.eldazo.scanner.controller.ScanCameraActivity;
import com.eldazo.scanner.controller.ScanCameraActivityAdm;
import com.eldazo.scanner.controller.ScanCameraActivityMng;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

public class JsBridge {

	public Context        context = null;
	public Activity       activity = null;
	public WebView        webView = null;

	public ProgressDialog progressDialog;
	/**
	 * Every loadUrl and onBackPressed call here is posted through this handler, because
	 * JavaScript-interface methods run on a WebView background thread while the WebView and the
	 * activity must be used on the main thread.
	 */
	public Handler        handler = null;

	/**
	 * JSON text from the last successful goOutChoice lookup. It stays null until a lookup
	 * succeeds, each later success overwrites it, and a failure never clears it.
	 */
	public String choiceInfo = null;

	public JsBridge(Activity activity,Context context,Handler handler,WebView webView){
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.incrementProgressBy(1);
			}
		};
		this.activity = activity;
		this.context = context;
		this.handler = handler;
        this.webView = webView;
	}

	// Looks up a string resource id by field name, falling back to "unregister_word".
	public int resourceIdOf(String name) {
		int resourceId = 0;
		try {
			Field idField;
			try {
				// Reads the static int field of the generated R.string class by reflection. An
				// unknown key falls back to the unregister_word entry, so callers get a real
				// string id instead of an error.
				idField = R.string.class.getField(name);
			}catch(NoSuchFieldException e) {
				idField = R.string.class.getField("unregister_word");
			}
			resourceId = idField.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resourceId;
	}

	@JavascriptInterface
    public void goMenu(){


        Intent intentMenu = new Intent(context, MenuActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MenuActivity in the task and finishes
        // the activities above it, instead of stacking a second menu.
        intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intentMenu);
    }

    @JavascriptInterface
    public void getCurLanguage(){
        // The language goes back through the page's setCurLanguage function rather than a return
        // value.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String curLang = CommonUtil.getCurrentLanguage(context);
                webView.loadUrl("javascript:setCurLanguage('" + curLang + "')");
            }
        });
    }

	@JavascriptInterface
	public String getProdInfo() {

        try {
            // Reads the static field when called, so the page sees whatever the main activity last
            // stored there.
            return CustomMainActivity.orderData;
        }catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}

	@JavascriptInterface
	public String getCmptInfo() {
        try {
            // Same pattern as getProdInfo, reading the static field of the Mng scanner activity.
            return ScanCameraActivityMng.cmptData;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
	}

	//webView callback function
	@JavascriptInterface
	public String getAndroidLang() {
		String lang = "";
		try{
            // Returns the language code of the JVM default locale, for example "en".
            lang = Locale.getDefault().getLanguage();
		}catch (Exception e) {
            e.printStackTrace();
        }
		return lang;
	}

	@JavascriptInterface
	public void backPress() {

		Log.e("CertiJavascriptMethod", "backPress");
		// Posted because onBackPressed must run on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.onBackPressed();
			}
		});
	}

	//webView callback function
	@JavascriptInterface
	public String getInternationalizationString(String key){
		// Unknown keys give the unregister_word text by way of resourceIdOf instead of throwing.
		return activity.getResources().getString(resourceIdOf(key));
	}

	//webView callback function
	@JavascriptInterface
	public String getString(String key){
		try {

			// getIdentifier resolves the id at runtime and returns 0 for an unknown key; getString
			// then throws, and the catch returns an empty string.
			return activity.getResources().getString(activity.getResources().getIdentifier(key, "string", activity.getPackageName()));

		} catch (Exception e) {
			Log.e("CertiJavascriptMethod", e.toString());
			return "";
		}

	}

	//webView callback function
	@JavascriptInterface
	public void closeWebView() {
		((Activity)context).finish();
	}

	//webView callback function
	@JavascriptInterface
	public void openAppMessage() {
	  // Opens a messaging app through the mms-sms MIME type with an empty body and no recipient.
	  Intent intentMessage = new Intent(Intent.ACTION_VIEW);
	  intentMessage.putExtra("sms_body", "");
	  intentMessage.setType("vnd.android-dir/mms-sms");
	  activity.startActivity(intentMessage);
	}

	//webView callback function
	@JavascriptInterface
	public void openAppContact() {
	  Intent intentContact = new Intent(Intent.ACTION_VIEW);
	  // The contacts content URI makes ACTION_VIEW show the contacts list.
	  intentContact.setData(ContactsContract.Contacts.CONTENT_URI);
	  activity.startActivity(intentContact);
	}

	//webView callback function
	@JavascriptInterface
	public void openAppMap() {
	  // Opens a map app at a fixed coordinate; nothing from the page is used.
	  Uri location = Uri.parse("geo:38.899533,-77.036476");
	  Intent intentMap = new Intent(Intent.ACTION_VIEW, location);
	  activity.startActivity(intentMap);
	}

    //webView callback function
    @JavascriptInterface
    public void goOutChoice(String orderCd){
        // Uri.encode percent-escapes the order code, so a slash cannot change the request path;
        // for example "A/1" becomes "A%2F1".
        String url = "https://orders.example/mobileapi/v1/logistics/inqr/order/"+Uri.encode(orderCd);

        try{

            ScannerApi api = new ScannerApi(activity,context);

            // When the device is offline nothing happens: no request, no toast and no callback to
            // the page.
            if(CommonUtil.isActivityOnline(activity)) {

                HashMap<String, Object> paramMap = new HashMap<String, Object>();

                // The stored user code and a fixed company code go in the parameters, and the
                // stored access token goes in a header. Both preferences default to empty strings.
                paramMap.put("userCd", CommonUtil.getStringPref(context, "userCd", ""));
                paramMap.put("cmpnyCd", "EXAMPLECO");
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));

                // The call returns the response directly, so this bridge method blocks until the
                // request finishes.
                ApiResponse result = CommonUtils.fetchVerified(paramMap,headerMap,url,activity, context); //API call

                Log.e(">>>>>>> result : ", CommonUtils.toJsonString(result));

                // A null result ends the method with no message to the user or the page.
                if (result != null) {

                    String status = result.info.status;
                    Log.e("script Choice status >",""+status);

                    // Success needs status "S" and a non-null first item. Any exception here, such
                    // as get(0) on an empty list, is only logged by the outer catch.
                    if (status.equals("S") && result.dataset.items.get(0) != null) {
                        choiceInfo = CommonUtils.toJsonString(result.dataset.items);
                        Log.e("orderListChoice : >>>",""+choiceInfo);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // escapeJs keeps quotes inside the JSON from ending the JavaScript
                                // string literal.
                                webView.loadUrl("javascript:getInfo('"+escapeJs(choiceInfo)+"')");
                            }
                        });
                    } else {
                        Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
                    }

                }

            }

        } catch (Exception e){
            Log.e("ERROR ", ""+e.getMessage());

        }


    }

    // Escapes backslashes and single quotes so the value stays one JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; a'b becomes a\'b. String.valueOf turns null into the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    @JavascriptInterface
    public String getChoiceInfo(){
        try {
            return choiceInfo;
        }catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}

	@JavascriptInterface
	public void goMarket() {
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		// Opens the store listing for this app's own package name.
		marketLaunch.setData(Uri.parse("market://details?id="+context.getPackageName()));
		activity.startActivity(marketLaunch);
	}

    @JavascriptInterface
    public String getQr() {
        try {
            // Returns the code the scanner activity last stored in its static field.
            return  ScanCameraActivity.scannedCode;
        }catch (Exception e) {
        }
        return "";
    }

    @JavascriptInterface
    public String getQrAdm() {
        try {
            // Same as getQr, reading from the admin scanner activity.
            return  ScanCameraActivityAdm.scannedCode;
        }catch (Exception e) {
        }
        return "";
    }

    @JavascriptInterface
    public void showScanCamera(){

        Intent intent = new Intent(context, ScanCameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // The current activity finishes after the scanner starts, so it is not left below the
        // scanner.
        activity.finish();
    }

    @JavascriptInterface
    public void showScanCameraAdm(){

        Intent intent = new Intent(context, ScanCameraActivityAdm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        activity.finish();
    }

    @JavascriptInterface
    public void showScanCameraMng(String prodName, String customerName, String orderCd, String goodsCd){

        // Logs all four values the page passed.
        Log.e("CertiJavascriptMethod", "prod name : "+prodName+"   region : "+customerName + "  orderCd:"+orderCd+"  goodsCd:"+goodsCd);

        Intent intent = new Intent(context, ScanCameraActivityMng.class);
        // The four page values travel as extras under the keys goodsNm, cstmrNm, orderCd and
        // goodsCd. This activity is not finished, so it stays below the scanner.
        intent.putExtra("goodsNm", prodName);
        intent.putExtra("cstmrNm", customerName);
        intent.putExtra("orderCd", orderCd);
        intent.putExtra("goodsCd", goodsCd);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void showScanCameraMngBack(String prodName, String customerName){

        Log.e("CertiJavascriptMethod", "prod name : "+prodName+"\nregion : "+customerName);

        Intent intent = new Intent(context, ScanCameraActivityMng.class);
        intent.putExtra("goodsNm", prodName);
        intent.putExtra("cstmrNm", customerName);
        // resultBack marks a return to the scanner with only the product and customer names. This
        // variant finishes the current activity.
        intent.putExtra("resultBack", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        activity.finish();
    }

	//웹뷰 콜백함수
	//전화걸기 버튼 클릭시 연결하는 함수
	@JavascriptInterface
	public void onCallNumber(String number){
		try{
			// ACTION_DIAL only opens the dialer with the number and never places the call. The
			// number is parsed exactly as given, with no tel: prefix added, and the catch logs any
			// failure to start the dialer.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
			webView.getContext().startActivity(callIntent);
		}catch(Exception e){
			Log.e("ERROR",e.getMessage());
		}
	}

}
