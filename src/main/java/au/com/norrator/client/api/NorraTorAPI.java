/*
 * Wraps a Retrofit REST service as a process-wide singleton that stamps client headers on each
 * request, registers tickets from scanned links and keeps the local TicketManager in step with the
 * server. registerTicket blocks its caller, while the other calls run asynchronously through
 * callbacks; toasts, dialogs and bus events are posted to the main looper. updateTickets is the
 * central refresh path: it merges server state into the local tickets, commits them, notifies bus
 * listeners, and may raise an expiry dialog or open NotificationActivity. The dialog's answer
 * buttons send an acknowledgement and then refresh again through updateTickets.
 */
package au.com.norrator.client.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import au.com.norrator.client.BusProvider;
import au.com.norrator.client.Constants;
import au.com.norrator.client.R;
import au.com.norrator.client.activities.NotificationActivity;
import au.com.norrator.client.application.App;
import au.com.norrator.client.application.AppActivity;
import au.com.norrator.client.events.TicketsUpdateEvent;
import au.com.norrator.client.gcm.GCMUtils;
import au.com.norrator.client.models.Ticket;
import au.com.norrator.client.util.APIGsonConverter;
import au.com.norrator.client.util.TicketManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * A convenience wrapper around the REST NorraTor API.
 */
public class NorraTorAPI {

	/**
	 * Built lazily by getInstance; recreateInstance replaces it, and references taken earlier keep
	 * their old service and endpoint.
	 */
	private static NorraTorAPI instance;
	/**
	 * Must be the App application object, because showExpiryDialog casts it to App and any other
	 * Context would make that cast throw ClassCastException.
	 */
	Context mContext;
	private NorraTorClientService mService;
    TicketManager mTicketManager;

    /**
     * Ticket ids whose expiry dialog has already been shown; it is only touched inside main-looper
     * runnables and is never cleared here, so each id gets one dialog for the life of this
     * instance.
     */
    ArrayList<Integer> expiryDialogs = new ArrayList<Integer>();

	private NorraTorAPI(Context context) {
		mContext = context;
        // The "api_url" preference is read only in this constructor, so a changed endpoint takes
        // effect only after recreateInstance builds a new instance.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        OkHttpClient httpClient = new OkHttpClient();

        // One date adapter serves java.util.Date, Timestamp and java.sql.Date.
        Gson gson = new GsonBuilder()
                .setDateFormat("EEE, dd MMM yyyy HH:mm:ss Z")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();


		// FULL logging writes the headers and bodies of every request and response under the tag
		// "norrator_api", so only a debuggable build logs; a release build logs nothing.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setLogLevel((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
						? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.setLog(new AndroidLog("norrator_api"))
				.setClient(new OkClient(httpClient))
				.setEndpoint(preferences.getString("api_url", "https://service.example"))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// intercept runs before every request, so the UUID header below looks up
						// the registration id per request instead of fixing it at construction.
						request.addHeader("Norrator-Client-Build",
								"1.0.2");
                        request.addHeader("Norrator-Client-UUID",
                                GCMUtils.getRegistrationId(mContext));
                        request.addHeader("Norrator-Client-Platform", "android");
						request.addHeader("Norrator-Client-Device-Model",
								Build.MANUFACTURER + " " + Build.MODEL);
						request.addHeader("User-Agent", "norraTorAndroid 1.0.2");
						request.addHeader("Norrator-Client-Version",
								"1.0.2");
						request.addHeader("Norrator-Client-Device-OS",
								Build.VERSION.RELEASE);
						request.addHeader("Norrator-Client-Bundle-Identifier",
                                "au.com.norrator.client");
                        request.addHeader("Accept", "application/json");
					}
				})
                .setConverter(new APIGsonConverter(gson))
				.build();

		// Retrofit generates an implementation of the interface in which each method becomes an
		// HTTP call using the endpoint, headers and converter configured above.
		mService = restAdapter.create(NorraTorClientService.class);

        mTicketManager = TicketManager
                .getInstance(mContext);
	}
	
	/**
	 * Fetches (optionally creating) the singleton instance.
	 */
	public static NorraTorAPI getInstance(Context context) {
		// Once the instance exists, the context passed to later calls is ignored.
		if (instance == null) {
			instance = new NorraTorAPI(context);
		}
		return instance;
	}

    /**
     * Posting to the main looper lets this be called from the background thread on which
     * registerTicket's blocking request runs.
     */
    private void makeToast(final String s) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
            }
        });
    }
	
	/**
	 * Force the singleton to be recreated. 
	 */
	public static NorraTorAPI recreateInstance(Context context) {
		instance = new NorraTorAPI(context);
		return instance;
	}
	
    /**
     * Returns true only after the server returns a Ticket and it has been added and committed; any
     * RetrofitError shows a toast and returns false. The request runs synchronously, so callers
     * must be off the main thread, where Android forbids network access.
     */
    private Boolean registerTicket(URI uri) {

        HashMap<String, String> url_params = new HashMap<String, String>();
        // A repeated parameter name keeps its last value. For example,
        // "?tick=12&sec=ab&term=3&qu=7" yields ticket_number 12, secret ab and terminal_id 3.
        for (NameValuePair param : URLEncodedUtils.parse(uri, "UTF-8")) {
            url_params.put(param.getName(), param.getValue());
        }

        HashMap<String, String> data = new HashMap<String, String>();

        data.put("ticket_number", url_params.get("tick"));
        data.put("secret", url_params.get("sec"));
        data.put("uuid", GCMUtils.getRegistrationId(mContext));
        data.put("platform", "android");

        // term wins over qu, so queue_id is sent only when there is no term, and neither key is
        // sent when both are absent.
        if (url_params.get("term") != null) {
            data.put("terminal_id", url_params.get("term"));
        } else if (url_params.get("qu") != null) {
            data.put("queue_id", url_params.get("qu"));
        }

        try {
            Ticket ticket = mService.registerTicket(data);

            TicketManager ticketManager = TicketManager
                    .getInstance(mContext);

            ticketManager.add(ticket);
            ticketManager.commit();
        } catch (RetrofitError error) {
            // A missing response means no HTTP status was received; 410 has its own message, and
            // every other status gets the generic invalid-submission message.
            if (error.getResponse() == null){
                makeToast(mContext.getString(R.string.something_broke));
            } else if (error.getResponse().getStatus() == 410){
                makeToast(mContext.getString(R.string.invalid_gone_410));
            } else {
                makeToast(mContext.getString(R.string.invalid_submission));
            }
            return false;
        }


        return true;
    }

    /**
     * An unparseable string returns false without a toast, unlike server failures.
     */
    public Boolean registerTicket(String url) {
        try {
            return registerTicket(new URI(url));
        } catch (URISyntaxException e) {
            return false;
        }
    }		
	/**
	 * The stored ticket for summary's id must exist. Its state changes in memory at once, but the
	 * change is committed only on success, which also copies notified_at from the server.
	 */
	public void ackAndTimeTicket(Ticket summary) {
        // Fetch ticket
        final Ticket ticket = TicketManager.getInstance(mContext.getApplicationContext()).getById(summary.getId());

        ticket.setState("notification_acked");

        // Only this one id is sent as ticket_id, so the first element of the result is taken to be
        // this ticket.
        mService.fetchTickets(GCMUtils.getRegistrationId(mContext), String.valueOf(ticket.getId()), new Callback<Ticket[]>() {
            @Override
            public void success(Ticket[] tickets, Response response) {
                ticket.setNotified_at(tickets[0].getNotified_at());
                TicketManager.getInstance(mContext).commit();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
	
	/**
	 * Both callbacks are empty, so the outcome is neither reported nor retried; a null ticket or
	 * id sends nothing.
	 */
	public void acknowledgeNotification(Ticket ticket, String state){
		if (ticket == null || ticket.getId() == null){
			return ;
		}

        HashMap<String, String> data = new HashMap<String, String>();

        data.put("uuid", GCMUtils
                .getRegistrationId(mContext));
        data.put("platform", "android");
        data.put("state", state);
        data.put("ticket_id", String.valueOf(ticket.getId()));

        mService.acknowledgeNotification(data, new Callback<Request>() {
            @Override
            public void success(Request request, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
	}
	
	public NorraTorClientService getService() {
		return mService;
	}

    public void showExpiryDialog(final int ticketId){
        // Nothing is shown when no activity is current or it is in the background, and the id is
        // not recorded, so a later refresh can still show the dialog. The cast assumes every
        // current activity extends AppActivity.
        if (((App)mContext).getCurrentActivity() == null || !((AppActivity)((App)mContext).getCurrentActivity()).inForeground()){
            return;
        }

        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The check and the add happen together on the main thread, so two posted
                // runnables for the same id cannot both show a dialog.
                if (!expiryDialogs.contains(ticketId)) {
                    expiryDialogs.add(ticketId);

                final Ticket ticket = TicketManager.getInstance(mContext).getById(ticketId);

                // A dialog needs an activity window, so it is built on the current activity rather
                // than on the application context.
                AlertDialog alert = new AlertDialog.Builder(((App) mContext.getApplicationContext()).getCurrentActivity()).create();

                alert.setTitle("What happened to order #" + ticket.getTicketNumber() + "?");
                alert.setMessage("We noticed that you waited a long time for order #"+ticket.getTicketNumber() + ". Did you receive your order?");

                alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The ticket is looked up again at click time, and "complete" is followed
                        // by a refresh with no callback.
                        Ticket ticket = TicketManager.getInstance(mContext).getById(ticketId);
                        acknowledgeNotification(ticket, "complete");
                        updateTickets(null);
                    }
                });

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // "disputed" is sent, followed by the same refresh as the Yes button.
                        Ticket ticket = TicketManager.getInstance(mContext).getById(ticketId);
                        acknowledgeNotification(ticket, "disputed");
                        updateTickets(null);
                    }
                });
                // Nothing is sent, and the id stays in expiryDialogs, so this ticket is not asked
                // about again.
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Not Sure", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Just close it
                    }
                });

                alert.show();
            }
            }
        });
    }

    /**
     * All active ids are sent joined by commas (ids 4 and 9 give "4,9"); callback is optional and
     * is skipped when the notification screen is launched.
     */
    public void updateTickets(final Callback<Ticket[]> callback){
        mService.fetchTickets(GCMUtils
                .getRegistrationId(mContext), TextUtils.join(",", mTicketManager.getActiveIds()), new Callback<Ticket[]>() {
            @Override
            public void success(Ticket[] tickets, Response response) {
                for (Ticket t : tickets) {
                    // Each returned id is expected to be in the TicketManager, because the result
                    // of getById is dereferenced without a check.
                    Ticket ticket = mTicketManager.getById(t.getId());
                    // A dialog appears only when the expiry flag changed in this response, the
                    // state is an expiry-triggering one, and the UTC expiry is less than 12 whole
                    // hours old. Example: 3 h 50 min ago gives 3, so a dialog is shown; 12 h 10
                    // min ago gives 12, so no dialog is shown.
                    if (t.is_expired() != ticket.is_expired()) {
                        if (Arrays.asList(Constants.EXPIRY_TRIGGERING_STATES).contains(t.getState())) {
                            DateTime expired_at = new DateTime(t.getExpired_at(), DateTimeZone.UTC);
                            int expired_hours = Hours.hoursBetween(expired_at, new DateTime()).getHours();
                            if (expired_hours < 12) {
                                showExpiryDialog(t.getId());
                            }
                        }
                    }

                    // update it
                    ticket.setIs_expired(t.is_expired());
                    // Only the expiry flag, state and expired_at are copied; other local fields
                    // are kept.
                    ticket.setState(t.getState());
                    ticket.setExpired_at(t.getExpired_at());
                }
                // The commit comes before the bus post, so listeners that reload tickets read the
                // merged data.
                mTicketManager.commit();

                // post bus update event
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().post(new TicketsUpdateEvent());
                    }
                });

                // The first awaiting ticket opens NotificationActivity when no instance is alive,
                // restarting the task with it as root, and the return skips the caller's callback.
                for (Ticket ticket : mTicketManager.getActive()) {
                    if (Arrays.asList(Constants.AWAITING_NOTIFICATION_STATES).contains(ticket.getState())) {
                        // open the notification screen if it is not already showing
                        if (NotificationActivity.instance == null) {
                            Intent upIntent = new Intent(mContext, NotificationActivity.class);
                            mContext.startActivity(Intent.makeRestartActivityTask(upIntent.getComponent()));
                            return;
                        }
                    }
                }

                if (callback != null){
                    callback.success(tickets, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure only forwards the error; local tickets stay unchanged.
                if (callback != null){
                    callback.failure(error);
                }
            }
        });
    }
}
