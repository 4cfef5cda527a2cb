package au.com.norrator.client.events;

/**
 * Posted after the stored tickets changed.
 */
public class TicketsUpdateEvent {
}
