package au.com.norrator.client;

/**
 * Ticket states. A ticket registers as "waiting"; the shop's side moves it on from there.
 */
public class Constants {
    public static final String[] EXPIRY_TRIGGERING_STATES = {"waiting", "notification_sent", "notification_delivered"};
    public static final String[] AWAITING_NOTIFICATION_STATES = {"notification_sent", "notification_delivered"};
    public static final String[] BUZZING_STATES = {"notification_sent", "notification_delivered"};
    public static final String[] COMPLETED_TICKET_STATES = {"notification_acked", "complete", "disputed"};
}
