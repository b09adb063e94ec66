/*
 * Checks how ApiHandler routes the outcomes of the app's own calls on both clients: a success
 * reaches response, a server error message reaches apiError with its texts, a network failure
 * reaches onError, and onFinished comes last in each tested case. The call helper records every
 * callback in arrival order, so a whole sequence is compared as one string. A last test builds a
 * promotions request through the Retrofit 2 client and checks only its path, without sending it.
 */
package com.drarolia.consumer.api;

import static org.junit.Assert.assertEquals;

import com.drarolia.api.Api;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiClient;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.consumer.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/** ApiHandler's dispatch, through the app's own calls of both clients. */
public class ApiHandlerTest extends AppTestBase {

    /** Records what reached the handler, in order. */
    private List<String> call(java.util.function.Consumer<ApiHandler> api) {
        // The list is shared with the anonymous handler below; each callback appends one entry, so
        // order of arrival is kept.
        List<String> seen = new ArrayList<>();
        api.accept(new ApiHandler(app) {
            @Override
            public void response(Response response, String body) {
                seen.add("response");
            }

            @Override
            public void apiError(Message message, retrofit.client.Response raw) {
                seen.add("apiError " + message.errors.values());
            }

            @Override
            public void onError(RetrofitError error) {
                seen.add("onError " + error.getKind());
            }

            @Override
            public void onFinished() {
                seen.add("onFinished");
            }
        });
        // Returns as soon as onFinished is recorded, which is why the expected strings end with
        // it; anything arriving later would not be in the compared list.
        waitFor(() -> seen.contains("onFinished"));
        return seen;
    }

    @Test
    public void serverMessagesReachApiErrorNetworkFailuresOnErrorAndOnFinishedAlwaysRuns() {
        server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // The member added above makes these credentials valid, so the first login takes the
        // success path and the wrong password takes the error-message path.
        assertEquals("[response, onFinished]", call(h -> Api.login("ann@example.com", "secret1", h)).toString());
        assertEquals("[apiError [The email or password you entered is incorrect.], onFinished]",
                call(h -> Api.login("ann@example.com", "wrong", h)).toString());
        assertEquals("[apiError [Appointment not found.], onFinished]", call(h -> Api2.getBooking("999", h)).toString());

        // With the server stopped, connections fail, so both the Api and the Api2 calls must
        // report the NETWORK kind instead of a server message.
        server.stop();
        assertEquals("[onError NETWORK, onFinished]", call(h -> Api.login("ann@example.com", "secret1", h)).toString());
        assertEquals("[onError NETWORK, onFinished]", call(h -> Api2.getBooking("999", h)).toString());
    }

    @Test
    public void theRetrofit2ClientBuildsThePromotionsRequest() {
        // request() builds the request without executing it, and encodedPath leaves out host and
        // query, so the "_data" query entry has no effect on the compared value.
        assertEquals("/api/v1/member/promotion", ApiClient.getApiInterface().getPromotions(Map.of("_data", "")).request().url().encodedPath());
    }
}
