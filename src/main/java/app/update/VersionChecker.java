package app.update;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.scan.util.CommonUtil;
import app.util.CommonUtils;

import d.a.a_2;
import d.a.f.c_2;
import d.a.h.i;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class VersionChecker extends AsyncTask<Void,Void,Void> {

    public Activity activity = null;

    @Override
    public Void doInBackground(Void... params) {

        a_2 page;
        try {

            // 앱 리얼 구글 마켓 버전 체크
            if(!CommonUtil.isActivityOnline(activity)){
                return null;
            }

            String s = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

            Log.e("ContentUpdateChecker",s);

            page = CommonUtils.parseUrl(s);

        } catch (Exception e) {
            Log.e("ContentUpdateChecker",e.toString());
            return null;

        }

        c_2 document = (c_2) page;
        try {
            ArrayList<i> eles = (ArrayList<i>) document.a().f(".htlgb");
            String newVersion = "";
            for(int i = 0 ; i < eles.size() ; i++){
                newVersion = eles.get(i).r();
                boolean result = Pattern.matches("^[0-9]{1}.[0-9]{1}.[0-9]{1}$", newVersion);
                if(result) {
                    break;
                }
            }

            String currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            Log.e("ContentUpdateChecker", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+currentVersion+" / "+newVersion);

            CommonUtil.putStringPref(activity, "MarketVersionInfo", newVersion);
            CommonUtil.putStringPref(activity, "MarketVersion", (CommonUtils.trimSafe(newVersion).compareTo(currentVersion) > 0 ? "Y" : "N"));
            return null;

        } catch (Exception e){
            Log.e("ContentUpdateChecker",e.toString());
        }

        return null;
    }

    public VersionChecker(Activity activity) {
        this.activity = activity;
    }
}
