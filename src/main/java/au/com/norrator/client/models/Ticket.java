/*
 * Models one stored ticket, which Gson writes to and reads from JSON, with id, state, queue,
 * display and expiry fields. Changing the state through setState with a Context also posts the new
 * state on the event bus from the main thread. The plain setter changes it silently. Tickets are
 * equal by id and sort newest-created first.
 */
package au.com.norrator.client.models;

import android.content.Context;
import android.os.Handler;

import au.com.norrator.client.BusProvider;
import au.com.norrator.client.events.TicketStateChangeEvent;

import java.util.Date;

public class Ticket implements Comparable<Ticket> {
    private Integer id;
    private String state;
    private String queueName;

    // number of ticket (human readable)
    private Integer ticketNumber;

    // mobile logo image URL
    private String mobileUrl;

    // animated logo image URL
    private String mobileAnimationUrl;

    // id of user that this ticket belongs to
    private Integer userId;

    // queue ID
    private Integer queueId;

    // whether notifications are disabled for this ticket
    private Boolean disableNotifications;

    private String ticketMeta;

    private Date lastUpdated;

    private Date created;

    // terminal ID
    private Integer terminalId;

    private String parserType;

    // this ticket expiry information
    private Date expired_at;
    /**
     * With no naming policy set on the Gson used, the snake_case field names are also the JSON
     * keys.
     */
    private boolean is_expired;

    public void setExpired_at(Date expired_at) {
        this.expired_at = expired_at;
    }

    public void setIs_expired(boolean is_expired) {
        this.is_expired = is_expired;
    }

    /**
     * Starts null. In this class only its accessors read or change it.
     */
    private Date notified_at = null;

    public Integer getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setState(String state, Context context) {
        // Returning early when the state is unchanged stops repeated pushes from posting repeat
        // events.
        if (state.equals(this.getState())) return;

        this.setState(state);

        // Posting through the main looper delivers the event to subscribers on the UI thread, even
        // when called from a service thread. getState() is read only when the runnable runs.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new TicketStateChangeEvent(getId(), getState()));
            }
        });
    }

    @Override
    public int compareTo(Ticket another) {
        // The arguments are swapped so a sort puts the newest ticket first: a ticket created later
        // compares as smaller.
        return another.getCreated().compareTo(this.getCreated());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ticket)) return false;
        // Equality uses only the id. TicketManager.add relies on this through contains to skip a
        // ticket it already holds.
        return ((Ticket) o).getId().equals(this.getId());
    }

    public Date getCreated() {
        return created;
    }

    public String getTicketMeta() {
        return ticketMeta;
    }

    public String getParserType() {
        // A null parser type comes back as an empty string, so callers can compare it without a
        // null check.
        return parserType == null ? "" : parserType;
    }

    public Integer getTicketNumber() {
        return ticketNumber;
    }

    // retrieve logo for current ticket
    public String getLogoURL() {
        return mobileUrl;
    }

    public String getQueueName() {
        return queueName;
    }

    public Date getNotified_at() {
        return notified_at;
    }

    public void setNotified_at(Date notified_at) {
        this.notified_at = notified_at;
    }

    public Date getExpired_at() {
        return expired_at;
    }

    public boolean is_expired() {
        return is_expired;
    }
}
