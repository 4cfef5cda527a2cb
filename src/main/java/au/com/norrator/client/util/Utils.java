/*
 * Collects unrelated static helpers: dp to pixel conversion, the app's version code, call and
 * screen checks, ticket link validation and scaling an image resource. Each helper reads what it
 * needs from its arguments and keeps no state between calls.
 */
package au.com.norrator.client.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Display;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Utils {
    public static int dpToPx(Integer p_dp, Context p_context) {
        // The cast truncates the float result. For example, 10 dp at density 1.5 gives 15, while 3
        // dp gives 4.5, which becomes 4.
        return (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, p_dp, p_context.getResources().getDisplayMetrics()
        ));
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // GCMUtils stores this versionCode next to the registration id to detect app updates.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts; other audio modes, such as ringing, return false.
        if (manager.getMode() == AudioManager.MODE_IN_CALL) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        // On API 20 and later the screen counts as on if any display is in a state other than
        // STATE_OFF. Earlier releases ask PowerManager instead.
        if (Build.VERSION.SDK_INT >= 20) {
            // API 20+ we need to use DisplayManager (which is available on API 17+)
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            return pm.isScreenOn();
        }
    }

    /**
     * A string that does not parse as a URI is reported as invalid instead of throwing.
     */
    public static boolean isValidTicketURL(String urlStr) {
        try {
            URI uri = new URI(urlStr);
            return isValidTicketURL(uri);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Example: "?tick=5&sec=x&qu=2" is valid, but "?tick=5&sec=x" is not, because it has neither
     * term nor qu.
     */
    private static boolean isValidTicketURL(URI uri) {
        HashMap<String, String> params = new HashMap<>();
        // Query values are decoded as UTF-8. When a name repeats, the last value wins.
        for (NameValuePair param : URLEncodedUtils.parse(uri, "UTF-8")){
            params.put(param.getName(), param.getValue());
        }

        // check if required parameters are there
        if ( params.get("tick") == null
                || params.get("sec") == null
                || (params.get("term") == null && params.get("qu") == null)  ) {
            return false;
        } else {
            return true;
        }
    }

    public static Drawable resizeImage(Context context, int resourceID, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceID);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // The two axes are scaled separately, so the aspect ratio is not kept. For example, a
        // 100×50 bitmap resized to 40×40 uses factors 0.4 and 0.8. Filtering is on for smoother
        // scaling.
        Matrix matrix = new Matrix();

        // resize the bitmap
        matrix.postScale((float)width / bitmapWidth, (float)height / bitmapHeight);

        // recreate bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

        return new BitmapDrawable(scaledBitmap);
    }
}
