package au.com.norrator.client.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.ax;
import android.support.v4.app.bc;

/**
 * The title and text are fixed whatever message is passed in. Only the PendingIntent decides what
 * opens on tap.
 */
public class NotificationUtil {

    public static Notification getNotification(PendingIntent message, Context parent) {
        bc builder = new bc(parent);

        //build notification
        Bitmap largeIcon = BitmapFactory.decodeResource(parent.getResources(), 2130903040);
        builder.g = largeIcon;
        builder.B.icon = 2130837605; // System requires setting of small icon
        builder.b = bc.a("norraTor");
        builder.c = bc.a("Your order is ready! Tap to open.");

        // a pink color LED
        int color = Color.rgb(128, 0, 70);
        builder.B.ledARGB = color;
        builder.B.ledOnMS = 500;
        builder.B.ledOffMS = 500;
        // With 500/500 showLights is true. The mask clears FLAG_SHOW_LIGHTS first, so setting
        // either time to 0 would turn the LED off.
        boolean showLights = builder.B.ledOnMS != 0 && builder.B.ledOffMS != 0;
        builder.B.flags = builder.B.flags & ~Notification.FLAG_SHOW_LIGHTS | (showLights ? Notification.FLAG_SHOW_LIGHTS : 0);

        builder.d = message;

        // With defaults 0 nothing comes from system defaults, so the custom LED colour stays. The
        // empty vibrate pattern means no vibration.
        builder.B.defaults = 0;
        builder.B.vibrate = new long[0];

        return ax.a().a(builder);
    }
}
