/*
 * Inflates layout_ticket, rebuilds the Ticket from its JSON argument with a default Gson, and
 * fills the view through ActiveTicketRecyclerAdapter's ViewHolder, outside any list.
 */
package au.com.norrator.client.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.norrator.client.R;
import au.com.norrator.client.adapters.ActiveTicketRecyclerAdapter;
import au.com.norrator.client.models.Ticket;

import com.google.gson.Gson;

/**
 * One past ticket, given as JSON in the "ticket" argument, with its dates instead of a timer.
 */
public class TicketFragment extends DialogFragment {

    /**
     * Sets no arguments, so the caller must add a "ticket" string before the fragment is shown;
     * otherwise getArguments() is null in onCreateView.
     */
    public static TicketFragment newInstance() {
        return new TicketFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_ticket, container, false);
        Ticket ticket = new Gson().fromJson(getArguments().getString("ticket"), Ticket.class);
        new ActiveTicketRecyclerAdapter.ViewHolder(view, getActivity(), false).setTicket(ticket);
        return view;
    }
}
