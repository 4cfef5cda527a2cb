/*
 * Robolectric tests that drive the app through its launcher, its notification screen, its push
 * receiver and service, and NorraTorAPI, against a TicketApiServer on loopback seeded from the
 * orders file. setUp clears the TicketManager and NorraTorAPI singletons and points the "api_url"
 * preference at a fresh server, which tearDown stops. Asynchronous work is awaited with
 * Start.idleUntil, which pumps the main looper until a condition holds, and waitFor fails the test
 * after five seconds. The shop's side is played by calling markReady and expire on the server, and
 * deliverPush can hand the resulting push payloads to the app.
 */
package au.com.norrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.idleUntil;
import static stubs.Start.launch;
import static stubs.Start.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.widget.TextView;

import au.com.norrator.client.activities.MainActivity;
import au.com.norrator.client.activities.NotificationActivity;
import au.com.norrator.client.api.NorraTorAPI;
import au.com.norrator.client.application.App;
import au.com.norrator.client.events.TicketStateChangeEvent;
import au.com.norrator.client.gcm.GCMIntentService;
import au.com.norrator.client.gcm.GCMUtils;
import au.com.norrator.client.models.Ticket;
import au.com.norrator.client.util.NotificationUtil;
import au.com.norrator.client.util.TicketManager;
import au.com.norrator.client.util.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.Response;

import stubs.TicketApiServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String LINK_12 = "https://service.example/?tick=12&sec=ab12&term=3";
    private static final String LINK_13 = "https://service.example/?tick=13&sec=cd34&qu=5";

    private App app;
    private TicketApiServer server;
    /**
     * Set by onStateChange. Only stateChangeReachesTheBus puts this test object on the bus, so the
     * field stays null in every other test.
     */
    private TicketStateChangeEvent stateChange;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that the getInstance calls that follow build fresh objects for this
        // test's App instead of reusing the last test's.
        resetSingletons();
        app = (App) RuntimeEnvironment.getApplication();
        server = TicketApiServer.fromOrdersFile();
        // commit writes synchronously, so the NorraTorAPI built later in the test reads this
        // server's URL. The feedback test shows that an instance, once built, keeps its URL until
        // recreateInstance.
        prefs().edit().putString("api_url", server.url()).commit();
    }

    /** Robolectric gives each test a new App but keeps the app's singletons. */
    private static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[] {TicketManager.class, NorraTorAPI.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        NotificationActivity.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(idleUntil(condition, 5000));
    }

    private Ticket ticket(int number) {
        for (Ticket ticket : TicketManager.getInstance(app).getAll()) {
            // A linear search by ticket number that gives null while the ticket is not stored yet,
            // which is the condition register polls on.
            if (ticket.getTicketNumber() == number) return ticket;
        }
        return null;
    }

    /** Opens the link in the launcher and waits until its ticket is stored. */
    private ActivityController<? extends Activity> register(String link, int number) throws Exception {
        ActivityController<? extends Activity> main = launch(link);
        waitFor(() -> ticket(number) != null);
        return main;
    }

    private void waitForToast(int message) throws InterruptedException {
        waitFor(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String nextStartedActivity() {
        // Consumes the recorded start, so successive calls return successive activities; with none
        // recorded, this throws a NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** A push intent as the push service hands it to the app, then run as Android runs the service. */
    private void deliverPush(String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        // Idling the main looper delivers the broadcast to the receiver, which should then have
        // started GCMIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the recorded intent is run
        // here on a built service.
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        // The wake lock taken by startWakefulService must be released once the service has handled
        // the intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * A tall screen lets each recycler view lay out every row, because RecyclerView only creates
     * views for the rows that fit.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void launcherListsStoredTicketsAndOpensAPastOne() throws Exception {
        // The pattern matches the date literals below; the Ticket fields are set straight from
        // JSON and written out by commit.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        TicketManager tickets = TicketManager.getInstance(app);
        // The expected texts fit a price of 750 with quantity 3 shown as $2.50 each and an
        // order_total of 750 shown as $7.50. The ticket number 7 is expected to show as 07.
        tickets.add(gson.fromJson("{id: 1, state: 'waiting', ticketNumber: 7, queueName: 'Grill',"
                + " created: '2026-12-17 10:00:00', parserType: 'FoodQueueData',"
                + " ticketMeta: '{items: [{name: Burger, price: 750, qty: 3}], order_total: 750}'}", Ticket.class));
        tickets.add(gson.fromJson("{id: 2, state: 'complete', ticketNumber: 8, queueName: 'Coffee',"
                + " created: '2026-12-16 09:00:00', notified_at: '2026-12-16 09:04:30', parserType: 'FoodQueueData',"
                + " ticketMeta: '{items: [{name: Tea, price: 300, qty: 1}], order_total: 300}'}", Ticket.class));
        // Has no ticket number and no meta, so its history row must still render without them.
        tickets.add(gson.fromJson("{id: 3, state: 'complete', queueName: 'Juice', created: '2026-12-15 09:00:00'}", Ticket.class));
        tickets.commit();
        // Forces TicketManager to be rebuilt on launch, so the lists come from what commit stored
        // and not from memory.
        resetSingletons();

        ActivityController<? extends Activity> controller = launch(null);
        Activity main = controller.get();
        idleUntil(() -> false, 0);
        String shown = texts(main.getWindow().getDecorView());
        // Ticket 8 was notified 4 minutes 30 seconds after it was created. Its row is expected to
        // say "Waited 5 mins", while the dialog below shows the exact time.
        for (String text : new String[] {"07", "Grill", "Burger", "Price: $2.50", "Quantity: 3", "$7.50",
                "Coffee", "16/12/2026", "Juice", "1 item", "$3.00", "Waited 5 mins"}) {
            // Matching with the trailing newline demands a whole line, so "07" can't match inside
            // a longer text.
            assertTrue(text + " in " + shown, shown.contains(text + "\n"));
        }

        ((RecyclerView) main.findViewById(R.id.history_tickets)).getChildAt(0).performClick();
        idleUntil(() -> false, 0);
        String fragment = texts(main.getFragmentManager().findFragmentByTag("ticket_info").getView());
        assertTrue(fragment, fragment.contains("Ordered at 09:00\nWaited for 4 minutes, 30 seconds\n"));

        TextView elapsed = (TextView) main.findViewById(R.id.time_elapsed);
        // After the activity is destroyed, Joda's clock is moved 5 seconds ahead and 2 seconds of
        // looper time are run. The elapsed text must not change, so no timer may still be updating
        // it.
        controller.pause().stop().destroy();
        String shownElapsed = elapsed.getText().toString();
        DateTimeUtils.setCurrentMillisOffset(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Restores Joda's global clock, which would otherwise stay offset for the tests that run
        // later.
        DateTimeUtils.setCurrentMillisSystem();
        assertEquals(shownElapsed, elapsed.getText().toString());
    }

    @Test
    public void notificationHoldsBothIconsAndTheContentIntent() {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), 0);
        Notification notification = NotificationUtil.getNotification(open, app);
        assertEquals(2130837605, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertSame(open, notification.contentIntent);
    }

    @Test
    public void linkWithoutSecretToastsInvalidSubmission() throws Exception {
        launch("https://service.example/?tick=12&term=3");
        // This toast comes from MainActivity's validation branch, and no registration thread is
        // started.
        waitForToast(R.string.invalid_submission);
    }

    @Test
    public void linkRegistersTicketUnderTheRegistrationIdAndRefusalsToast() throws Exception {
        Activity main = register(LINK_12, 12).get();
        String uuid = GCMUtils.getRegistrationId(app);
        assertFalse(uuid.isEmpty());
        // The order the server holds carries the registration id the app stored, so the ticket was
        // registered after that registration and under its id.
        assertEquals(uuid, server.order(12).get("uuid"));
        assertTrue(ShadowLog.getLogsForTag("norrator_api").isEmpty());
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Burger\n"));

        // A wrong secret matches no order, so the server answers 400, which the app is expected to
        // report as an invalid submission.
        launch("https://service.example/?tick=13&sec=wrong&qu=5");
        waitForToast(R.string.invalid_submission);
        // With a different stored registration id, registering ticket 12 again comes from another
        // device, which the server refuses with 410.
        prefs().edit().putString("registration_id", "another-device").commit();
        launch(LINK_12);
        waitForToast(R.string.invalid_gone_410);
        server.stop();
        launch(LINK_13);
        waitForToast(R.string.something_broke);
        // None of the refused or failed registrations may add a ticket.
        assertEquals(1, TicketManager.getInstance(app).getAll().size());
    }

    @Test
    public void updateTicketsTakesServerStatesAndAsksAboutExpiredOrders() throws Exception {
        register(LINK_12, 12);
        register(LINK_13, 13);
        // The payload that markReady returns is dropped, so the app learns of the change only
        // through the updateTickets poll.
        server.markReady(12);
        NorraTorAPI.getInstance(app).updateTickets(null);
        waitFor(() -> "notification_sent".equals(ticket(12).getState()));
        assertEquals(NotificationActivity.class.getName(), nextStartedActivity());

        server.expire(12);
        server.expire(13);
        NorraTorAPI.getInstance(app).updateTickets(null);
        // One dialog is expected per expired ticket: 12 is in "notification_sent" and 13 is still
        // in "waiting", and both are expiry-triggering states.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The order of the dialogs is not fixed, so the title picks the button. Positive
            // should mark 12 complete on the server, and negative should mark 13 disputed.
            boolean twelve = shadowOf((AlertDialog) dialog).getTitle().equals("What happened to order #12?");
            ((AlertDialog) dialog).getButton(twelve ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        waitFor(() -> "complete".equals(server.order(12).get("state")) && "disputed".equals(server.order(13).get("state")));
    }

    @Test
    public void pushesReachTheServiceThatAcknowledgesAndShowsThem() throws Exception {
        ActivityController<? extends Activity> main = register(LINK_12, 12);
        // Only the stored object changes here. An expiry 49 hours back, together with the push
        // below flagged as expired, is expected to show no dialog.
        ticket(12).setExpired_at(new Date(System.currentTimeMillis() - 49 * 3600 * 1000L));
        deliverPush("{notif_type: 'state_change', state: 'notification_sent', is_expired: true, ticket_id: " + ticket(12).getId() + "}");
        idleUntil(() -> false, 0);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Reloading from storage shows that the service persisted the new state.
        resetSingletons();
        assertEquals("notification_sent", ticket(12).getState());

        // The service is expected to acknowledge the ready push to the server as
        // "notification_delivered" and to open NotificationActivity.
        deliverPush(server.markReady(12));
        waitFor(() -> "notification_delivered".equals(server.order(12).get("state")));
        assertEquals(NotificationActivity.class.getName(), nextStartedActivity());

        String message = "{notif_type: 'server_message', content: 'Closing soon', alert: 'Hello'}";
        deliverPush(message);
        // With the launcher in front, a server message is shown as a dialog straight away.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Pausing clears App's current activity, so the same message now becomes a status-bar
        // notification. The dialog record is reset so that only the dialog opened from the tap
        // counts.
        main.pause();
        ShadowAlertDialog.reset();
        deliverPush(message);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);
        Intent tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        // The tap is replayed by starting MainActivity with the notification's saved intent, which
        // carries the show_dialog extra.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Closing soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void acknowledgeButtonMovesTheTicketToHistoryWithItsWait() throws Exception {
        register(LINK_12, 12);
        server.markReady(12);
        NorraTorAPI.getInstance(app).updateTickets(null);
        // peek leaves the intent recorded, so getNextStartedActivity on the next line still finds
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity screen = Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("12\nGrill\n"));

        screen.findViewById(R.id.acknowledge).performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> ticket(12).getNotified_at() != null);
        assertEquals("notification_acked", ticket(12).getState());
        // Compared in whole seconds, because the server's JSON date format drops milliseconds.
        assertEquals(((Date) server.order(12).get("notified_at")).getTime() / 1000, ticket(12).getNotified_at().getTime() / 1000);
        Activity main = launch(null).get();
        idleUntil(() -> false, 0);
        // The ticket was made ready a few seconds after it was registered, and that wait is
        // expected to show as 1 min.
        assertTrue(texts(main.getWindow().getDecorView()).contains("Waited 1 min\n"));
    }

    @Test
    public void feedbackReachesTheServerThatApiUrlNamesAfterRecreate() throws Exception {
        Map<String, String> feedback = Collections.singletonMap("message", "Quick service");
        Callback<Request> ignored = new Callback<Request>() {
            @Override
            public void success(Request request, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        };
        TicketApiServer other = TicketApiServer.fromOrdersFile();
        try {
            // Builds the client while "api_url" still names the setUp server. getInstance keeps
            // returning that client after the change, so only recreateInstance reaches the other
            // server.
            NorraTorAPI.getInstance(app);
            prefs().edit().putString("api_url", other.url()).commit();
            NorraTorAPI.getInstance(app).getService().sendFeedback(feedback, ignored);
            waitFor(() -> server.feedback.contains(feedback));
            NorraTorAPI.recreateInstance(app).getService().sendFeedback(feedback, ignored);
            waitFor(() -> other.feedback.contains(feedback));
        } finally {
            other.stop();
        }
    }

    @Subscribe
    public void onStateChange(TicketStateChangeEvent event) {
        stateChange = event;
    }

    @Test
    public void stateChangeReachesTheBus() throws Exception {
        Ticket ticket = new Gson().fromJson("{id: 4, state: 'waiting'}", Ticket.class);
        BusProvider.getInstance().register(this);
        try {
            // waitFor allows for the event being posted through the main looper rather than at
            // once.
            ticket.setState("notification_sent", app);
            waitFor(() -> stateChange != null);
            assertEquals(4, (int) stateChange.ticketId);
            assertEquals("notification_sent", stateChange.state);
        } finally {
            BusProvider.getInstance().unregister(this);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void utilsAnswerFromTheirInput() {
        // xhdpi is twice the baseline density, so 10 dp is expected to come out as 20 px.
        assertEquals(20, Utils.dpToPx(10, app));

        assertFalse(Utils.isCallActive(app));
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        assertTrue(Utils.isCallActive(app));

        assertTrue(Utils.isScreenOn(app));
        Display display = app.getSystemService(DisplayManager.class).getDisplays()[0];
        shadowOf(display).setState(Display.STATE_OFF);
        assertFalse(Utils.isScreenOn(app));

        BitmapDrawable image = (BitmapDrawable) Utils.resizeImage(app, 2130903040, 40, 20);
        assertEquals(40, image.getBitmap().getWidth());
        assertEquals(20, image.getBitmap().getHeight());
    }
}
