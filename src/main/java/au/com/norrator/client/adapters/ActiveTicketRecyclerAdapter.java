/*
 * Binds a list of tickets to recycler rows. Each row shows the ticket number, queue name, logo, an
 * elapsed-time line and, for "FoodQueueData" tickets, an item breakdown parsed from the ticket's
 * JSON meta. update swaps in a new list and rebinds every row, and onBindViewHolder hands each
 * ticket to the holder's setTicket. With showTimer on, each holder reposts a Runnable on its
 * Handler to refresh the "Ordered ... ago" text every second. With showTimer off, setTicket
 * instead shows the order date, order time and how long the ticket waited. The static formatter is
 * shared by all holders.
 */
package au.com.norrator.client.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.norrator.client.R;
import au.com.norrator.client.models.Ticket;
import au.com.norrator.client.models.TicketMeta;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.google.gson.JsonSyntaxException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ActiveTicketRecyclerAdapter extends RecyclerView.Adapter<ActiveTicketRecyclerAdapter.ViewHolder>   {

    private Activity activity;
    private List<Ticket> tickets = new ArrayList<>();
    /**
     * Prints hours, minutes and seconds with singular or plural suffixes, leaving out zero fields
     * along with their separator. For example, 65 seconds prints "1 minute, 5 seconds".
     */
    static final PeriodFormatter formatter = new PeriodFormatterBuilder()
            .appendHours().appendSuffix(" hour", " hours")
            .appendSeparator(", ")
            .appendMinutes().appendSuffix(" minute", " minutes")
            .appendSeparator(", ")
            .appendSeconds().appendSuffix(" second", " seconds").printZeroNever()
            .toFormatter();
    /**
     * Stays true unless the two-argument constructor sets it. Every holder created later copies
     * it, so it decides whether rows tick or show the fixed date and wait lines.
     */
    private boolean showTimer = true;


    public ActiveTicketRecyclerAdapter(Activity activity) {
        this.activity = activity;
    }

    public ActiveTicketRecyclerAdapter(Activity activity, boolean showTimer) {
        this.activity = activity;
        this.showTimer = showTimer;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int number) {
        viewHolder.setTicket(tickets.get(number));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.layout_ticket, viewGroup, false);
        // The holder takes showTimer at creation, so its Handler and Runnable exist only if the
        // timer was on at that point.
        return new ViewHolder(itemView, activity, showTimer);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder viewHolder) {
        // The timer stops while its row is off the window, so it starts again when the row is back.
        if (showTimer) {
            // Removing pending posts before running again keeps a re-attached row to a single loop
            // rather than stacking a second one on an old post.
            viewHolder.mHandler.removeCallbacks(viewHolder.mStatusChecker);
            viewHolder.mStatusChecker.run();
        }
    }

    /**
     * The caller's list is stored as it is. notifyDataSetChanged rebinds each visible row, and
     * through setTicket that also restarts each row's timer.
     */
    public void update(List<Ticket> tickets) {
        this.tickets   = tickets;
        notifyDataSetChanged();
    }

    /**
     * Generic viewholder for active tickets
     *
     * Used for showing a ticket with meta data, the timer can be made optional
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView ticketNumberView;
        private TextView queueNameView;
        private LinearLayout ticketMetaView;
        private ImageView logoView;

        private TextView timeElapsedView;
        private TextView orderTimeView;
        private TextView waitView;

        // Ticket state, mutable/changing
        Ticket ticket;
        /**
         * Both stay null when showTimer is false. Every use is guarded by that flag.
         */
        Handler mHandler;
        Runnable mStatusChecker;
        private Activity mActivity;
        private boolean showTimer = true;

        public ViewHolder(View itemView, Activity activity, boolean showTimer) {
            super(itemView);
            ticketNumberView = ((TextView) itemView.findViewById(R.id.ticket_number));
            queueNameView = ((TextView) itemView.findViewById(R.id.queue_name));
            ticketMetaView = ((LinearLayout) itemView.findViewById(R.id.ticket_meta));
            logoView = ((ImageView) itemView.findViewById(R.id.toptitle_logo));

            timeElapsedView = ((TextView) itemView.findViewById(R.id.time_elapsed));
            orderTimeView = ((TextView) itemView.findViewById(R.id.ticket_date_extra));
            waitView = ((TextView) itemView.findViewById(R.id.ticket_date_extra2));

            mActivity = activity;
            this.showTimer = showTimer;

            // The Handler binds to the looper of the constructing thread, which is the thread
            // where onCreateViewHolder runs. The Runnable's updates therefore run there too.
            if (showTimer) {
                mHandler = new Handler();
                mStatusChecker = new Runnable() {
                    @Override
                    public void run() {
                        // Reposts itself every 1000 ms while a ticket is bound and its row is on the
                        // window. A null ticket, a row scrolled away or a destroyed screen ends the
                        // loop.
                        if(ticket != null && ViewCompat.isAttachedToWindow(itemView)) {
                            updateElapsed();
                            // The Runnable reposts itself, so one run call is enough to keep the
                            // row ticking.
                            mHandler.postDelayed(mStatusChecker, 1000);
                        }
                    }
                };
            }
        }

        /**
         * Create displayable text from the joda timer values
         */
        final void updateElapsed() {
            DateTime currentDate = new DateTime();
            // Measures from the ticket's creation time up to now. A ticket created 2 minutes 5
            // seconds ago shows "Ordered 2 minutes, 5 seconds ago".
            Period period = new Period(new DateTime(ticket.getCreated()), currentDate);
            timeElapsedView.setText("Ordered " + formatter.print(period) + " ago");
        }

        /**
         * Rebuild the ticket meta data view
         *
         * Clean up the old meta data view and render the meta data of the current ticket
         */
        private void updateMeta() {
            // Clears the previous ticket's rows from a recycled holder. The section stays hidden
            // unless items are found below.
            ticketMetaView.removeAllViews();
            ticketMetaView.setVisibility(View.GONE);

            String meta = ticket.getTicketMeta();
            // Only "FoodQueueData" gets an item breakdown. A switch on a null string throws, so
            // the parser type must be set.
            switch (ticket.getParserType()) {
                case "FoodQueueData":
                    DecimalFormat    df   = new DecimalFormat("#.00");
                    Gson             gson = new Gson();
                    TicketMeta meta_obj;
                    try {
                        meta_obj      = gson.fromJson(meta, TicketMeta.class);
                    } catch (JsonSyntaxException ex) {
                        // Malformed meta JSON leaves the section hidden and empty.
                        return;
                    }

                    // Gson returns null for empty input, which also leaves the section hidden.
                    if (meta_obj != null) {
                        if (!meta_obj.items.isEmpty()) {
                            ticketMetaView.setVisibility(View.VISIBLE);
                            // item.price holds the line total in cents, and the unit price is that
                            // total divided by quantity. With price 1050 and quantity 3, the row
                            // shows "Price: $3.50" and "$10.50".
                            for (TicketMeta.Item item : meta_obj.items) {
                                View item_view = LayoutInflater.from(mActivity)
                                        .inflate(R.layout.layout_ticket_meta, null);

                                ((TextView) item_view.findViewById(R.id.item_name)).setText(item.name);
                                ((TextView) item_view.findViewById(R.id.price)).setText("Price: $" + df.format(item.price / 100f / item.quantity));
                                ((TextView) item_view.findViewById(R.id.qty)).setText("Quantity: " + item.quantity);
                                ((TextView) item_view.findViewById(R.id.total)).setText("$" + df.format(item.price / 100f));
                                ticketMetaView.addView(item_view);
                            }

                            // The order total row goes after all item rows. order_total is in
                            // cents, so 2575 shows "$25.75".
                            View item_view = LayoutInflater.from(mActivity)
                                    .inflate(R.layout.layout_ticket_meta_total, null);

                            ((TextView) item_view.findViewById(R.id.order_total)).setText("$" + df.format(meta_obj.order_total / 100f));
                            ticketMetaView.addView(item_view);
                        }
                    }
                    break;
                default:
                    ticketMetaView.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Sets the top fields, the elapsed line and the meta section first. Then it either fills
         * the fixed date and wait lines or restarts the timer, depending on showTimer.
         */
        public void setTicket(Ticket ticket) {
            this.ticket = ticket;

            // Upper
            ticketNumberView.setText(String.format("%02d", this.ticket.getTicketNumber()));
            queueNameView.setText(this.ticket.getQueueName());

            if (this.ticket.getLogoURL() == null) {
                // INVISIBLE keeps the logo's space in the layout so the rows stay aligned.
                logoView.setVisibility(View.INVISIBLE);
            } else {
                Picasso.with(mActivity.getApplicationContext()).load(this.ticket.getLogoURL()).noFade().into(logoView);
                logoView.setVisibility(View.VISIBLE);
            }

            // This runs even without a timer. In that case the lower block then overwrites
            // timeElapsedView with the order date.
            updateElapsed();
            updateMeta();

            // Lower
            if (!showTimer) {
                orderTimeView.setVisibility(View.VISIBLE);
                waitView.setVisibility(View.VISIBLE);

                // The creation time is read as UTC and shown in the device's zone.
                DateTime orderDate = new DateTime(this.ticket.getCreated(), DateTimeZone.UTC)
                        .withZone(DateTimeZone.getDefault());

                if (this.ticket.getNotified_at() != null) {
                    // The wait runs from creation to notification. A ticket never notified shows
                    // "Expired" instead.
                    Period period = new Period(this.ticket.getCreated().getTime(), this.ticket.getNotified_at().getTime());
                    waitView.setText("Waited for " + formatter.print(period));
                } else {
                    waitView.setText("Expired");
                }

                timeElapsedView.setText(DateTimeFormat.forPattern("EEE dd MMM YYYY").print(orderDate));
                orderTimeView.setText("Ordered at " + DateTimeFormat.forPattern("kk:mm").print(orderDate));
            }

            if (showTimer) {
                // Only one ticking timer per holder, also after rebinding
                mHandler.removeCallbacks(mStatusChecker);
                // Running at once shows the current elapsed time straight away. The loop only
                // continues if the row is attached.
                mStatusChecker.run();
            }

        }
    }



}
