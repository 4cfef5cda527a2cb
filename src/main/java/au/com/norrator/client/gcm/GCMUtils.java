/*
 * Keeps the push registration id in default shared preferences together with the version code of
 * the build that obtained it. Once the app version changes, the id is treated as absent, so
 * callers register again after an update. registerGCMInBackground gets a new id off the main
 * thread, stores it through storeRegistrationId, then runs one of the caller's callbacks.
 */
package au.com.norrator.client.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import au.com.norrator.client.util.Utils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMUtils {

    /**
     * Stores registration_id
     *
     * @param {Context} context
     * @param {string} regId the registration ID to be stored
     */
    @SuppressLint("CommitPrefEdits")
    static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = Utils.getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        // Saving the version lets getRegistrationId reject ids obtained by an earlier build.
        editor.putInt("app_version", appVersion);
        // commit writes synchronously, so the id is saved before onSuccess runs.
        editor.commit();
    }

    /**
     * Gets the registration_id (if any)
     *
     * @param {Context} context
     */
    public static String getRegistrationId(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registration_id = prefs.getString("registration_id", "");
        if (registration_id.isEmpty()) {
            return "";
        }

        // Example: an id saved under version 3 while the app is now version 4 returns "", and the
        // caller must register again.
        int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
        int currentVersion = Utils.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registration_id;
    }

    /**
     * Registers in background GCM services
     *
     * @param {Context} context
     * @param {Runnable} onSuccess
     * @param {Runnable} onFail
     */
    public static void registerGCMInBackground(final Context context, final Runnable onSuccess, final Runnable onFail) {
        // The callbacks run on the AsyncTask background thread, not the UI thread, so they must
        // not touch views directly.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected final String doInBackground(Void... voids) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // register blocks on the network. An IOException skips storing the id and runs
                    // onFail instead.
                    String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    storeRegistrationId(context, regId);

                    if (onSuccess != null)
                        onSuccess.run();

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                    if (onFail != null)
                        onFail.run();
                }
                return msg;
            }
        }.execute();
    }

}
