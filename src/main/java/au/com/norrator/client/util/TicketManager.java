/*
 * Keeps all tickets in one in-memory list shared by every caller, loaded once from default shared
 * preferences, where each ticket is a JSON string in a string set. Callers change tickets in place
 * or through add, then call commit. commit rewrites the whole set and posts a TicketsUpdateEvent
 * on the main thread. The active and history views split the tickets between them using
 * Constants.COMPLETED_TICKET_STATES and each ticket's expiry flag.
 */
package au.com.norrator.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import au.com.norrator.client.BusProvider;
import au.com.norrator.client.Constants;
import au.com.norrator.client.events.TicketsUpdateEvent;
import au.com.norrator.client.models.Ticket;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TicketManager {
    private SharedPreferences mPrefs;
    private Gson mGson;
    private Context mContext;
    private ArrayList<Ticket> mTickets;

    private static TicketManager instance;

    private TicketManager(Context p_context) {
        mContext = p_context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mGson = new Gson();
        mTickets = getTicketsFromPrefs();
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static TicketManager getInstance(Context context) {
        if (instance == null) {
            instance = new TicketManager(context);
        }
        return instance;
    }

    private ArrayList<Ticket> getTicketsFromPrefs() {
        Set<String> prefsTickets;
        // A missing key gives an empty list. A string set keeps no order, so the loaded list comes
        // back in arbitrary order.
        prefsTickets = mPrefs.getStringSet("tickets", new HashSet<String>());
        ArrayList<Ticket> ticketsList = new ArrayList<>();
        for (String prefsTicket : prefsTickets) {
            ticketsList.add(mGson.fromJson(prefsTicket, Ticket.class));
        }
        return ticketsList;
    }

    private void saveTicketsToPrefs(List<Ticket> ticketsList) {
        // Tickets whose JSON is identical collapse into one entry, and the new set replaces the
        // stored one entirely.
        HashSet<String> storage = new HashSet<>();
        for (Ticket ticket : ticketsList) {
            storage.add(mGson.toJson(ticket));
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putStringSet("tickets", storage);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void add(Ticket ticket) {
        // contains relies on Ticket.equals, so a ticket whose id is already held is not added,
        // even if its other fields differ.
        if (mTickets.contains(ticket)) return;
        mTickets.add(ticket);
    }

    /**
     * Nothing is saved or announced until this is called, so call it after every change.
     */
    public void commit() {
        saveTicketsToPrefs(mTickets);
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new TicketsUpdateEvent());
            }
        });
    }

    public ArrayList<Ticket> getAll() {
        // Returns the live list, not a copy. Changes made to it are saved by the next commit.
        return mTickets;
    }

    public ArrayList<Ticket> getActive() {
        List<String> ignoredStates = Arrays.asList(Constants.COMPLETED_TICKET_STATES);

        ArrayList<Ticket> list = new ArrayList<>();
        for (Ticket ticket : mTickets) {
            if (!ignoredStates.contains(ticket.getState()) && !ticket.is_expired()) {
                list.add(ticket);
            }
        }
        return list;
    }

    public ArrayList<Ticket> getHistory() {
        List<String> ignoredStates = Arrays.asList(Constants.COMPLETED_TICKET_STATES);

        ArrayList<Ticket> list = new ArrayList<>();
        for (Ticket ticket : mTickets) {
            if (ignoredStates.contains(ticket.getState()) || ticket.is_expired()) {
                list.add(ticket);
            }
        }
        return list;
    }

    public ArrayList<Ticket> getBuzzing() {
        List<String> buzzingStates = Arrays.asList(Constants.BUZZING_STATES);

        ArrayList<Ticket> list = new ArrayList<>();
        for (Ticket ticket : mTickets) {
            if (buzzingStates.contains(ticket.getState()) && !ticket.is_expired()) {
                list.add(ticket);
            }
        }
        return list;
    }

    public ArrayList<Integer> getActiveIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Ticket activeTicket : this.getActive()) {
            ids.add(activeTicket.getId());
        }
        return ids;
    }

    public Ticket getById(Integer id) {
        for (Ticket ticket : mTickets) {
            // A linear search that returns null for an id not in the list.
            if (ticket.getId().equals(id)) {
                return ticket;
            }
        }
        return null;
    }

}
