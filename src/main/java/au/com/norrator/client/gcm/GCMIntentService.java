/*
 * Handles each incoming push message on the service's worker thread by parsing its "message" extra
 * as JSON into a GCMNotification. A server message is shown as a dialog over the current activity
 * on the main thread. If that fails, it becomes a status bar notification that reopens
 * MainActivity with the message. A ticket message updates the matching Ticket held by
 * TicketManager, and commit then persists the change and announces it. Every exit path passes the
 * intent to GCMBroadcastReceiver.completeWakefulIntent once.
 */
package au.com.norrator.client.gcm;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import au.com.norrator.client.Constants;
import au.com.norrator.client.activities.MainActivity;
import au.com.norrator.client.activities.NotificationActivity;
import au.com.norrator.client.api.NorraTorAPI;
import au.com.norrator.client.application.App;
import au.com.norrator.client.models.GCMNotification;
import au.com.norrator.client.models.Ticket;
import au.com.norrator.client.util.NotificationUtil;
import au.com.norrator.client.util.TicketManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * IntentService runs onHandleIntent on a single background thread, one intent at a time, and stops
 * itself when no intents remain.
 */
public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        // The name passed to super labels the worker thread.
        super(GCMIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // A missing "message" extra gives null, which ends handling just below.
        String json = extras.getString("message", null);

        // Messages of any type other than "gcm", and messages without a body, are dropped. The
        // wakeful intent must still be completed on this path.
        if (!messageType.equals("gcm") || json == null) {
            GCMBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        Gson gson = new Gson();

        final GCMNotification notification;
        // Any parse failure, such as malformed JSON or a wrong field type, drops the message
        // instead of crashing the service.
        try {
            notification = gson.fromJson(json, GCMNotification.class);
        } catch (Exception e) {
            GCMBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        if (notification.notif_type.equals("server_message")) {
            // show server message as dialog if application is running
            // otherwise set notification as usual
            if (notification.content == null) {
                GCMBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }
            // A missing title falls back to the app name so the dialog always has a heading.
            if (notification.alert == null) notification.alert = "norraTor";

            // Dialogs must be built on the UI thread, so the work is posted to the main looper.
            // This thread does not wait for it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If building or showing the dialog over the activity from
                        // App.getCurrentActivity throws for any reason, the catch shows a
                        // notification instead.
                        new AlertDialog.Builder(((App) getApplicationContext()).getCurrentActivity())
                                .setMessage(notification.content)
                                .setTitle(notification.alert)
                                .setCancelable(true)
                                .setPositiveButton("Close", null)
                                .show();

                    } catch (Exception e) {
                        Intent resultIntent = new Intent(GCMIntentService.this, MainActivity.class);
                        // The whole message is serialized back to JSON under "show_dialog" so
                        // MainActivity can show the same text when the notification is tapped.
                        resultIntent.putExtra("show_dialog", new Gson().toJson(notification));
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                        // replaces its extras with the latest message.
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notificationObj = NotificationUtil.getNotification(resultPendingIntent, GCMIntentService.this);

                        NotificationManager manager = (NotificationManager) GCMIntentService.this.getSystemService(NOTIFICATION_SERVICE);
                        // Every server message uses notification id 0, so cancelling and then
                        // notifying replaces the earlier one instead of stacking them.
                        manager.cancel(0);
                        manager.notify(0, notificationObj);
                    }
                }
            });
            // The intent is completed straight after posting. The posted dialog or notification
            // runs later on the main thread, on its own.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
            return;
        } else {
            // ticket notifications

            Ticket ticket = TicketManager.getInstance(getApplicationContext()).getById(notification.ticket_id);
            // A message for a ticket TicketManager does not hold is ignored, but the commit below
            // still runs.
            if (ticket != null) {
                switch (notification.notif_type) {
                    // The two-argument setState posts a TicketStateChangeEvent only when the state
                    // actually changes.
                    case "state_change":
                        ticket.setState(notification.state, getApplicationContext());

                        // expired ticket expiry notifications
                        if (notification.is_expired) {
                            // Example: expired_at 5 hours ago gives period.getHours() of 5, which
                            // is under 12, so the expiry dialog is shown. At 12 hours or more, no
                            // dialog is shown.
                            if (Arrays.asList(Constants.EXPIRY_TRIGGERING_STATES).contains(ticket.getState())) {
                                DateTime expired_at = new DateTime(ticket.getExpired_at());
                                DateTime now = new DateTime(DateTimeZone.UTC);
                                // PeriodType.hours counts whole hours only, so 11 hours 59 minutes
                                // gives 11.
                                Period period = new Period(expired_at, now, PeriodType.hours());
                                if (period.getHours() < 12) {
                                    NorraTorAPI.getInstance(getApplicationContext()).showExpiryDialog(ticket.getId());
                                }
                            }
                            // The new state is committed below like any other change.
                            break;
                        } else {
                            switch (notification.state) {
                                // The server is told the notification arrived. The local copy then
                                // moves to "notification_delivered" through the one-argument
                                // setState, which posts no event; commit below persists it.
                                case "notification_sent":
                                    // acknowledge reception to server
                                    NorraTorAPI.getInstance(getApplicationContext()).acknowledgeNotification(ticket, "notification_delivered");

                                    // update internal state
                                    ticket.setState("notification_delivered");

                                    Intent resultIntent = new Intent(getApplicationContext(), NotificationActivity.class);
                                    // makeRestartActivityTask starts NotificationActivity as the
                                    // root of a new, cleared task, which lets this service start
                                    // it even though the service has no activity of its own.
                                    startActivity(Intent.makeRestartActivityTask(resultIntent.getComponent()));
                                    break;
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

            // commit changes
            TicketManager.getInstance(getApplicationContext()).commit();
        }

        // Reached by the ticket path; the earlier returns complete the intent themselves.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

}
