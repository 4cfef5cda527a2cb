/*
 * A bus event that pairs a ticket's id with the state string it moved to.
 */
package au.com.norrator.client.events;

public class TicketStateChangeEvent {
    public final Integer ticketId;
    public final String state;

    public TicketStateChangeEvent(Integer ticketId, String state) {
        this.ticketId = ticketId;
        this.state = state;
    }
}
