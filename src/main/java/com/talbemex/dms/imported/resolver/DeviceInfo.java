package com.talbemex.dms.imported.resolver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import com.talbemex.dms.imported.Version;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Information used by the Resolver
 */
public class DeviceInfo {

    public static final String TAG = DeviceInfo.class.getName();

    // Current SDK Version
    private static final String SDK_VERSION = Version.VERSION_STRING;
    public static final String DEVICEID_HASHKEY = "649091556682846";
    public String mAppName = null;
    public String mAppVersion = null;
    public Context mContext = null;
    public String mSdkVersion = null;

    /**
     * Construct a new instance
     *
     * @param context Application context
     */
    public DeviceInfo(Context context) {
        mContext = context;
    }

    /**
     * Create a JSONObject containing relevant device information
     *
     * @param sslRequest Whether to add the SDK version, app id and resolver user instead of location and language
     * @return A JSONObject containing the device information
     */
    public JSONObject buildDeviceInfo(boolean sslRequest) {
        JSONObject device = new JSONObject();

        Resources resources = mContext.getResources();
        // Must run first: it fills mAppName and mAppVersion, which are written below and used as
        // the ResolverSDKUser fallback.
        getAppInfo();

        // Language
        Locale currentLocale = resources.getConfiguration().locale;

        // The package name is the HMAC key for the device identifier; DEVICEID_HASHKEY replaces it
        // only when it is null or empty.
        String packageName = mContext.getPackageName();
        if (packageName == null || packageName.isEmpty()) {
            packageName = DEVICEID_HASHKEY;
        }

        // Device Identifier
        String deviceId = "None";
        // The raw ANDROID_ID is never sent; only its Base64 HMAC-SHA256 goes out. It stays "None"
        // when ANDROID_ID is null, and becomes "" if the HMAC fails.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            deviceId = TalbemexEncoder.encodeString(androidId, packageName, TalbemexEncoder.ALGORITHM_TYPE.SHA256);
        }

        String manufacturer = "None";
        if (android.os.Build.MANUFACTURER != null) {
            manufacturer = android.os.Build.MANUFACTURER;
        }

        String model = "None";
        if (android.os.Build.MODEL != null) {
            model = android.os.Build.MODEL;
        }

        // System Version
        String osVersion = Integer.toString(Build.VERSION.SDK_INT);

        try {
            device.put("DeviceIdentifier", deviceId);
            device.put("SystemName", "Android");
            device.put("SystemVersion", osVersion);
            device.put("Manufacturer", manufacturer);
            device.put("Model", model);
            if (sslRequest) {
                device.put("MobileSDKVersion", SDK_VERSION);
                device.put("AppId", packageName);
                // An empty resolver user falls back to the application label from getAppInfo.
                device.put("ResolverSDKUser", TalbemexResolver.getUser().equals("") ? getAppName() : TalbemexResolver.getUser());
            } else {
                //@todo lat/long
                device.put("Latitude", "");
                device.put("Longitude", "");
                device.put("Language", currentLocale);
            }
            device.put("AppName", mAppName);
            device.put("AppVersion", mAppVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return device;
    }

    /**
     * Get a string containing the application name
     *
     * @return The name of the application
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * Get a string containing the application version
     *
     * @return The current application version
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Get a string containing the resolver sdk version
     *
     * @return The current resolver sdk version
     */
    public String getSdkVersion() {
        return mSdkVersion;
    }

    /**
     * Gets the app version and the app name
     */
    public void getAppInfo() {
        // Defaults are reset on every call, so a failed lookup gives "Unknown". A null versionName
        // still overwrites the default.
        mAppName = "Unknown";
        mAppVersion = "Unknown";
        try {
            String packageName = mContext.getPackageName();
            PackageManager packageManager = mContext.getPackageManager();

            if (packageName != null && packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                mAppVersion = packageInfo.versionName;

                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                if (applicationInfo != null) {
                    mAppName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set only here, so getSdkVersion returns null until getAppInfo or buildDeviceInfo has
        // run.
        mSdkVersion = SDK_VERSION;
    }
}
