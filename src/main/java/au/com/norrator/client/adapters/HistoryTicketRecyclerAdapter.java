/*
 * Lists past tickets in Ticket's natural order. Each row shows the queue name, order date, order
 * total, item count, wait length and logo. update sorts the given list and rebinds all rows.
 * Tapping a row opens a TicketFragment dialog that receives the bound ticket as JSON.
 */
package au.com.norrator.client.adapters;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norrator.client.R;
import au.com.norrator.client.fragments.TicketFragment;
import au.com.norrator.client.models.Ticket;
import au.com.norrator.client.models.TicketMeta;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class HistoryTicketRecyclerAdapter extends RecyclerView.Adapter<HistoryTicketRecyclerAdapter.ViewHolder> {

    private Activity activity;
    private List<Ticket> tickets = new ArrayList<>();

    public HistoryTicketRecyclerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int number) {
        viewHolder.setTicket(tickets.get(number));
    }

    @Override
    public HistoryTicketRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.layout_ticket_history, viewGroup, false);
        return new ViewHolder(itemView, activity);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    public void update(List<Ticket> tickets) {
        this.tickets   = tickets;
        // Sorts the caller's list in place with Ticket's compareTo before storing it.
        Collections.sort(this.tickets);
        notifyDataSetChanged();
    }

    /**
     * Each holder is its own click listener, so a tap uses whichever ticket was bound to it last.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView ticketItems,
                queueNameView,
                ticketWaitingFor,
                ticketTotal, ticketDate;
        private ImageView logoView;

        // Ticket state
        Ticket ticket;
        Activity mActivity;

        public ViewHolder(View itemView, Activity activity) {
            super(itemView);
            mActivity = activity;

            queueNameView = ((TextView) itemView.findViewById(R.id.queue_name));
            logoView = ((ImageView) itemView.findViewById(R.id.toptitle_logo));
            ticketItems = ((TextView) itemView.findViewById(R.id.ticket_items));
            ticketDate = ((TextView) itemView.findViewById(R.id.ticket_date));
            ticketTotal = ((TextView) itemView.findViewById(R.id.ticket_total));
            ticketWaitingFor = (TextView) itemView.findViewById(R.id.ticket_wait);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            TicketFragment newFragment = TicketFragment.newInstance();
            Bundle bundle              = new Bundle();
            // The fragment receives the ticket as a Gson JSON string under the "ticket" key.
            bundle.putString("ticket", new Gson().toJson(ticket));
            newFragment.setArguments(bundle);

            newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
            // The fragment is added by tag with no container and shown frameless through its
            // dialog style.
            mActivity.getFragmentManager().beginTransaction()
                    .add(newFragment, "ticket_info")
                    .commit();
        }

        public void setTicket(Ticket ticket) {
            this.ticket       = ticket;
            // Parse errors are not caught here. An empty or missing meta leaves the total and item
            // count blank.
            TicketMeta meta   = new Gson().fromJson(this.ticket.getTicketMeta(), TicketMeta.class);
            queueNameView.setText(this.ticket.getQueueName());

            // The creation time is read as UTC and shown as a local date.
            DateTime orderDate = new DateTime(this.ticket.getCreated(),
                    DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
            ticketDate.setText(orderDate.toString("dd/MM/YYYY", Locale.getDefault()));

            DecimalFormat df = new DecimalFormat("#.00");
            // The total is in cents, so 1999 shows "$19.99".
            ticketTotal.setText(meta == null ? "" : "$" + df.format(meta.order_total / 100f));

            // Leaves out zero fields and does not pad. 1 hour 30 minutes prints "1:30", 1 hour 5
            // minutes prints "1:5", and exactly 2 hours prints "2".
            PeriodFormatter hourMinuteFormat = new PeriodFormatterBuilder()
                    .printZeroNever()
                    .appendHours()
                    .appendSeparator(":")
                    .appendMinutes()
                    .toFormatter();

            if(this.ticket.getNotified_at() != null) {
                Period period = new Period(this.ticket.getCreated().getTime(), this.ticket.getNotified_at().getTime());

                String wait;
                // Whole minutes between creation and notification, with any partial minute
                // dropped.
                int minutes   = Minutes.minutesBetween(new DateTime(this.ticket.getCreated()), new DateTime(this.ticket.getNotified_at())).getMinutes();
                // Any wait under 60000 ms, including zero, shows as one minute.
                if ((this.ticket.getNotified_at().getTime() - this.ticket.getCreated().getTime()) < 60000) {
                    ticketWaitingFor.setText("Waited 1 min");
                } else if  (minutes <  60) {
                    // Rounds a partial minute up, so 4 minutes 20 seconds shows "Waited 5 mins".
                    // Exactly 4 minutes stays "4 mins".
                    if (period.getSeconds() != 0) {
                        wait  = String.valueOf(period.getMinutes() + 1);
                    } else {
                        wait  = String.valueOf(period.getMinutes());
                    }

                    ticketWaitingFor.setText("Waited " + wait + " mins");
                } else {
                    // Waits of 60 minutes or more use the hours:minutes format.
                    ticketWaitingFor.setText("Waited " + hourMinuteFormat.print(period));
                }

            } else {
                ticketWaitingFor.setText("Expired");
            }

            // Picks the singular only for exactly one item: "1 item", but "0 items" and "3 items".
            if (meta == null) {
                ticketItems.setText("");
            } else if (meta.items.size() == 1) {
                ticketItems.setText(meta.items.size() + " item");
            } else {
                ticketItems.setText(meta.items.size() + " items");
            }

            if (this.ticket.getLogoURL() != null) {
                Picasso.with(mActivity.getApplicationContext()).load(this.ticket.getLogoURL()).noFade().into(logoView);
            } else {
                // A recycled row drops the previous ticket's logo and any load still running for it.
                Picasso.with(mActivity.getApplicationContext()).cancelRequest(logoView);
                logoView.setImageDrawable(null);
            }
        }
    }

}
