/*
 * Declares the Retrofit endpoints behind NorraTorAPI. Methods taking a Callback run
 * asynchronously, while registerTicket blocks and returns the Ticket, throwing RetrofitError on
 * failure. Request bodies are string maps, and the ticket query always carries platform=android.
 */
package au.com.norrator.client.api;

import au.com.norrator.client.models.Ticket;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Request;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface NorraTorClientService {

	@GET("/api/v1/pub/tickets?platform=android")
	public void fetchTickets(@Query("uuid") String registrationId,
			@Query("ticket_id") String ticket_id, Callback<Ticket[]> callback);
	
	@POST("/api/v1/pub/register")
	public Ticket registerTicket(@Body Map<String, String> data);
	
	@POST("/api/v1/pub/acknowledge")
	public void acknowledgeNotification(@Body Map<String, String> data, Callback<Request> callback);

    @POST("/api/v1/pub/feedback")
    public void sendFeedback(@Body Map<String, String> data, Callback<Request> callback);
}
