/*
 * Holds the fields of a push message's JSON payload, which Gson fills by matching these exact
 * field names.
 */
package au.com.norrator.client.models;

public class GCMNotification {
    public int ticket_id;
    public String notif_type;
    public String state;
    public String content;

    public boolean is_expired;

    public String alert;
    public String sound;
    public String ticket_number;
}
