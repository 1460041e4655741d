/*
 * Static helpers that the screens call with their own Context or Activity. Every preference call
 * looks up the default store again. Every write goes through apply, which updates the in-memory
 * values at once and saves to disk in the background, so a read right after a put sees the new
 * value. Dialogs, tones and vibration act at once on the context given.
 */
package app.scan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import app.download.location.DownloadListener;

/**
 * Preferences, network state, language, dialogs and scan feedback shared by the screens.
 * Preferences live in the default SharedPreferences, the store the settings screen edits.
 */
public class CommonUtil {

    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null, not an empty set, when the key was never stored, so callers have to check for
     * null.
     */
    public static Set<String> getStringSetPref(Context context, String key) {
        return prefs(context).getStringSet(key, null);
    }

    public static void putStringSetPref(Context context, String key, Set<String> value) {
        prefs(context).edit().putStringSet(key, value).apply();
    }

    public static boolean isActivityOnline(Activity activity) {
        return isNetworkAvailable((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isNetworkAvailable(ConnectivityManager manager) {
        // A null manager or no active network gives false. A network that is still connecting also
        // counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The device's language code, e.g. "ko", "zh", "en". */
    public static String getCurrentLanguage(Context context) {
        // Takes the first entry of the locale list, which needs API 24 or later. Lower-casing with
        // Locale.ROOT keeps the result independent of the device's own casing rules.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage().toLowerCase(Locale.ROOT);
    }

    public static String getAppVersion(Context context) {
        try {
            // If the package cannot be found, callers get an empty string rather than null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** OK calls listener.onSuccess, cancel calls listener.onFailure. */
    public static void showConfirmDialog(Context context, String title, String message, final DownloadListener listener) {
        // Because the dialog cannot be cancelled, back and outside taps do nothing, so exactly one
        // of the two callbacks runs. The listener is used without a null check, so it must not be
        // null.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFailure();
                    }
                }).show();
    }

    /** A beep and/or a short vibration after a successful scan. */
    public static void playFeedback(Context context, boolean sound, boolean vibrate) {
        if (sound) {
            // A new generator is made on every call and plays a 150 ms beep at full volume on the
            // notification stream.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrate) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    public static String resultCodeName(int resultCode) {
        // 200 gives "OK" and 401 gives "UNAUTHORIZED". Any other code comes back as its number, so
        // 404 gives "404".
        return resultCode == HttpURLConnection.HTTP_OK ? "OK" : resultCode == HttpURLConnection.HTTP_UNAUTHORIZED ? "UNAUTHORIZED" : String.valueOf(resultCode);
    }

    /** The token at pos, counting round the tokenizer's tokens. */
    public static String pickToken(int pos, StringTokenizer tokenizer) {
        // countTokens counts only the tokens still left, so pass a fresh tokenizer with at least
        // one token. With "a b c" and pos 4, index is 1 and the result is "b". A negative pos
        // skips the loop and returns the first token.
        int index = pos % tokenizer.countTokens();
        String token = tokenizer.nextToken();
        for (int i = 0; i < index; i++) {
            token = tokenizer.nextToken();
        }
        return token;
    }
}
