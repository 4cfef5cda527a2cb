/*
 * Lists the tickets that TicketManager reports as buzzing and, when the acknowledge button is
 * pressed, calls ackAndTimeTicket for each of them before closing. The list is read once in
 * onCreate and is not refreshed. The static instance points at the live activity from onCreate
 * until onDestroy.
 */
package au.com.norrator.client.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import au.com.norrator.client.R;
import au.com.norrator.client.adapters.ActiveTicketRecyclerAdapter;
import au.com.norrator.client.api.NorraTorAPI;
import au.com.norrator.client.application.AppActivity;
import au.com.norrator.client.models.Ticket;
import au.com.norrator.client.util.TicketManager;

/**
 * The order-ready screen: the buzzing tickets and one button that acknowledges them.
 */
public class NotificationActivity extends AppActivity {
    /**
     * This activity while it exists, so that it is opened only once.
     */
    public static NotificationActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_notification);

        ActiveTicketRecyclerAdapter adapter = new ActiveTicketRecyclerAdapter(this);
        ((RecyclerView) findViewById(R.id.buzzing_tickets)).setAdapter(adapter);
        adapter.update(TicketManager.getInstance(getApplicationContext()).getBuzzing());

        findViewById(R.id.acknowledge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NorraTorAPI api = NorraTorAPI.getInstance(getApplicationContext());
                // The buzzing tickets are read again at click time, so a ticket that started
                // buzzing after the list was drawn is acknowledged too.
                for (Ticket ticket : TicketManager.getInstance(getApplicationContext()).getBuzzing()) {
                    api.ackAndTimeTicket(ticket);
                }
                // Finishes without waiting for the ackAndTimeTicket calls to report back.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
