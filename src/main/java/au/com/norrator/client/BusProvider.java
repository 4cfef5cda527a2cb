package au.com.norrator.client;

import com.squareup.otto.Bus;

/**
 * The process's one event bus. Every post comes from the main looper, which the bus enforces.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
