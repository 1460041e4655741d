/*
 * Background task that reads this app's public store page, takes the first text that looks like a
 * version number, and saves it with a flag telling whether it is newer than the installed version.
 * Results go only to the MarketVersionInfo and MarketVersion preferences; the task returns
 * nothing. When the device is offline or the page fetch fails, the task ends without writing
 * preferences.
 */
package app.update;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.scan.util.CommonUtil;
import app.util.CommonUtils;

import com.talbemex.dms.imported.utils.ServerSetting;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class VersionChecker extends AsyncTask<Void,Void,Void> {

    public Activity activity = null;

    @Override
    public Void doInBackground(Void... params) {

        Connection page;
        try {

            // 앱 리얼 구글 마켓 버전 체크
            if(!CommonUtil.isActivityOnline(activity)){
                return null;
            }

            String storeUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

            Log.e("ContentUpdateChecker",storeUrl);

            page = CommonUtils.parseUrl(ServerSetting.resolve(storeUrl));

        } catch (Exception e) {
            Log.e("ContentUpdateChecker",e.toString());
            return null;

        }

        try {
            // Takes the first element with class htlgb whose whole text matches three single-digit
            // groups, such as 2.1.4. If none matches, newVersion stays empty.
            ArrayList<Element> eles = page.get().select(".htlgb");
            String newVersion = "";
            for(int i = 0 ; i < eles.size() ; i++){
                if(Pattern.matches("^[0-9]{1}.[0-9]{1}.[0-9]{1}$", eles.get(i).text())) {
                    newVersion = eles.get(i).text();
                    break;
                }
            }

            String currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            Log.e("ContentUpdateChecker", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+currentVersion+" / "+newVersion);

            CommonUtil.putStringPref(activity, "MarketVersionInfo", newVersion);
            // Versions are compared as strings: 2.1.4 against 2.1.3 stores Y. An empty result
            // sorts below any non-empty installed version, so it stores N.
            CommonUtil.putStringPref(activity, "MarketVersion", (CommonUtils.trimSafe(newVersion).compareTo(currentVersion) > 0 ? "Y" : "N"));
            return null;

        } catch (Exception e){
            // Any failure while reading the page or the package info is logged, and the earlier
            // preference values are kept.
            Log.e("ContentUpdateChecker",e.toString());
        }

        return null;
    }

    /**
     * The activity supplies the context for the network check, the package info and the
     * preferences, so it must not be null when the task runs.
     */
    public VersionChecker(Activity activity) {
        this.activity = activity;
    }
}
