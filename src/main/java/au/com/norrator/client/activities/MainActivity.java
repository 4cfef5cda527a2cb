/*
 * Fills two recycler lists, active and past tickets, from TicketManager and keeps them current
 * while the screen is resumed. onCreate may also show a dialog built from JSON in the
 * "show_dialog" extra, and it prepares a ticket registration from the intent's link, which starts
 * at once or through registerGCMInBackground. Between onResume and onPause the activity is on the
 * bus. Each resume redraws from the stored tickets right away and then asks NorraTorAPI for an
 * update, and any TicketsUpdateEvent posted in the meantime redraws both lists again.
 */
package au.com.norrator.client.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import au.com.norrator.client.BusProvider;
import au.com.norrator.client.R;
import au.com.norrator.client.adapters.ActiveTicketRecyclerAdapter;
import au.com.norrator.client.adapters.HistoryTicketRecyclerAdapter;
import au.com.norrator.client.api.NorraTorAPI;
import au.com.norrator.client.application.AppActivity;
import au.com.norrator.client.events.TicketsUpdateEvent;
import au.com.norrator.client.gcm.GCMUtils;
import au.com.norrator.client.models.GCMNotification;
import au.com.norrator.client.util.TicketManager;
import au.com.norrator.client.util.Utils;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

/**
 * The launcher: active tickets above, past ones below. A ticket link as the intent's data
 * registers that ticket.
 */
public class MainActivity extends AppActivity {
    /**
     * Created in onCreate and used by onTicketsUpdate, which the bus can only reach after
     * onResume, so they are never null there.
     */
    private ActiveTicketRecyclerAdapter activeAdapter;
    private HistoryTicketRecyclerAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activeAdapter = new ActiveTicketRecyclerAdapter(this);
        historyAdapter = new HistoryTicketRecyclerAdapter(this);
        ((RecyclerView) findViewById(R.id.active_tickets)).setAdapter(activeAdapter);
        ((RecyclerView) findViewById(R.id.history_tickets)).setAdapter(historyAdapter);

        // Put by GCMIntentService on its status-bar notification: the same dialog it shows.
        String dialog = getIntent().getStringExtra("show_dialog");
        if (dialog != null) {
            GCMNotification notification = new Gson().fromJson(dialog, GCMNotification.class);
            // The positive button has no listener, so pressing it only dismisses the dialog;
            // setCancelable also lets the back key close it.
            new AlertDialog.Builder(this)
                    .setMessage(notification.content)
                    .setTitle(notification.alert)
                    .setCancelable(true)
                    .setPositiveButton("Close", null)
                    .show();
        }

        // registerTicket blocks, so it runs off the main thread: after the registration, when the
        // device has no registration id yet, so that the ticket is registered under it.
        final String link = getIntent().getDataString();
        Runnable registerTicket = null;
        // A link that fails validation gets a toast and leaves registerTicket null; with no link
        // at all, neither happens.
        if (link != null && Utils.isValidTicketURL(link)) {
            registerTicket = new Runnable() {
                @Override
                public void run() {
                    NorraTorAPI.getInstance(getApplicationContext()).registerTicket(link);
                }
            };
        } else if (link != null) {
            Toast.makeText(this, R.string.invalid_submission, Toast.LENGTH_LONG).show();
        }

        if (GCMUtils.getRegistrationId(this).isEmpty()) {
            GCMUtils.registerGCMInBackground(getApplicationContext(), registerTicket, registerTicket);
        } else if (registerTicket != null) {
            new Thread(registerTicket).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // The stored tickets are drawn before the update request, and after register, so an event
        // that the request posts is not missed; passing null works because the handler never reads
        // its argument.
        onTicketsUpdate(null);
        NorraTorAPI.getInstance(getApplicationContext()).updateTickets(null);
    }

    @Override
    protected void onPause() {
        // Kept paired with the register in onResume, because Otto throws when asked to unregister
        // an object it does not hold.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onTicketsUpdate(TicketsUpdateEvent event) {
        TicketManager ticketManager = TicketManager.getInstance(getApplicationContext());
        activeAdapter.update(ticketManager.getActive());
        historyAdapter.update(ticketManager.getHistory());
    }
}
