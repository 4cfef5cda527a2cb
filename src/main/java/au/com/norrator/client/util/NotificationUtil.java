/*
 * Builds the app's status bar notification with a fixed title and text, a blinking LED colour and
 * the caller's pending intent as the tap action.
 */
package au.com.norrator.client.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class NotificationUtil {

    public static Notification getNotification(PendingIntent message, Context parent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(parent);

        //build notification
        Bitmap largeIcon = BitmapFactory.decodeResource(parent.getResources(), 2130903040);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(2130837605); // System requires setting of small icon
        builder.setContentTitle("norraTor");
        builder.setContentText("Your order is ready! Tap to open.");

        // a pink color LED
        int color = Color.rgb(128, 0, 70);
        // The LED is meant to stay on for 500 ms and off for 500 ms, on devices that have one.
        builder.setLights(color, 500, 500);

        builder.setContentIntent(message);

        // Clearing the defaults and giving an empty vibration pattern keeps the system default
        // sound and vibration off.
        builder.setDefaults(0);
        builder.setVibrate(new long[0]);

        return builder.build();
    }
}
