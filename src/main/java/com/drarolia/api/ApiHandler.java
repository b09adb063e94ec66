/*
 * Turns the answers of both Retrofit clients into the same sequence of callbacks. success and
 * success2 both end in dispatch, which checks the message status, optionally loads the answer into
 * the stored User and updates features, then calls response or apiError. Failures map to apiError
 * when the error body is a message, and to onError otherwise. onFinished closes every path, and
 * onExceptionInOnResponse covers exceptions thrown while the answer is being handled, so a handler
 * gets exactly one outcome callback followed by onFinished. Subclasses change behaviour through
 * the protected hooks and the public overridable callbacks.
 */
package com.drarolia.api;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.google.common.base.Joiner;
import com.drarolia.consumer.util.FeaturesHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * The callback behind every API call, for both clients: Retrofit 1 calls success/failure (ZeelApi),
 * Api2 passes Retrofit 2 answers to success2, onApiCallFailure and onExceptionInOnResponse.
 * Whatever the client, a message whose status is "ok" reaches response, a message with errors
 * reaches apiError, a network failure reaches onError, and onFinished runs last in every case.
 */
public abstract class ApiHandler implements Callback<Message> {
    private static final String TAG = "ApiHandler";

    // Private, so it never hides a field or local of the same name in the anonymous subclasses.
    private final Context mContext;

    public ApiHandler(Context context) {
        // The context is used both for dialogs and for FeaturesHandler, so an activity context is
        // needed for errors to be shown.
        mContext = context;
    }

    /**
     * Called with the payload of an "ok" message, after the user has been updated from it (see
     * isSimpleRequest). The body is the raw JSON text of the whole message.
     */
    public void response(Response response, String responseBody) {
    }

    /**
     * Runs once after response, apiError, onError or a failed parse, so progress indicators can
     * be hidden whatever the outcome.
     */
    public void onFinished() {
    }

    /**
     * The server answered with errors (status not "ok"). The message is null when the answer
     * could not be read as a message. For Retrofit 2 calls rawResponse only carries the body:
     * Api2 passes no URL or status, so those read "" and 200.
     */
    public void apiError(Message message, retrofit.client.Response rawResponse) {
        // Error messages are joined one per line, so errors {email: "taken", zip: "invalid"} show
        // as "taken" and "invalid" on two lines; a null message or an empty map falls back to the
        // generic text.
        String text = message != null && message.errors != null ? Joiner.on("\n").join(message.errors.values()) : "";
        showDialog("Error", text.isEmpty() ? "Something went wrong. Please try again." : text);
    }

    /**
     * The server could not be reached, or answered without a readable message.
     */
    public void onError(RetrofitError error) {
        Log.w(TAG, "request failed", error);
        showDialog("Connection Error", "Please check your internet connection and try again.");
    }

    /**
     * Retrofit 2 transport failure (from Api2): handed to onError as a RetrofitError, so both
     * clients report network failures the same way.
     */
    public void onApiCallFailure(Throwable throwable) {
        // IOExceptions become network errors and anything else an unexpected error; no URL is
        // known here, so it is null.
        RetrofitError error = throwable instanceof IOException
                ? RetrofitError.networkError(null, (IOException) throwable)
                : RetrofitError.unexpectedError(null, throwable);
        onError(error);
        // onError runs before onFinished, so a dialog is already showing when progress indicators
        // are hidden.
        onFinished();
    }

    /**
     * The answer arrived but could not be parsed, or the handler's own response code threw. The
     * raw text may be null.
     */
    public void onExceptionInOnResponse(String responseStr, Exception e) {
        // The raw text is logged with the exception to help trace which answer could not be
        // handled.
        Log.e(TAG, "could not handle response: " + responseStr, e);
        showDialog("Error", "Something went wrong. Please try again.");
        onFinished();
    }

    /**
     * Retrofit 2 answers parsed by Api2, the error bodies included. With allowNullResponse an "ok"
     * message without a payload still counts as a success, with an empty Response.
     */
    public void success2(Message message, String responseBody, boolean allowNullResponse) {
        // Some Kotlin handlers declare apiError's rawResponse non-null, so one is always passed.
        TypedInput body = responseBody != null
                ? new TypedByteArray("application/json", responseBody.getBytes(StandardCharsets.UTF_8)) : null;
        retrofit.client.Response rawResponse =
                new retrofit.client.Response("", 200, "", Collections.<Header>emptyList(), body);
        dispatch(message, responseBody, allowNullResponse, rawResponse);
    }

    @Override
    public void success(Message message, retrofit.client.Response rawResponse) {
        // The body is read once before dispatch, so the same text reaches response() and, if
        // handling throws, onExceptionInOnResponse.
        String body = bodyOf(rawResponse);
        try {
            // Retrofit 1 successes always need a payload; an "ok" message without one goes to
            // apiError.
            dispatch(message, body, false, rawResponse);
        } catch (Exception e) {
            // Catches exceptions from dispatch, including those thrown by a subclass's response or
            // apiError, and reports them with the dialog and onFinished.
            onExceptionInOnResponse(body, e);
        }
    }

    /**
     * Retrofit 1 failure: an HTTP error whose body is a message goes to apiError, anything else
     * to onError.
     */
    @Override
    public void failure(RetrofitError error) {
        String body = bodyOf(error.getResponse());
        try {
            Message message = null;
            // Only HTTP errors with a body are parsed; network and conversion errors go straight
            // to onError.
            if (error.getKind() == RetrofitError.Kind.HTTP && body != null) {
                try {
                    // A body that is not JSON, such as an HTML error page, throws and leaves
                    // message null.
                    message = ApiClient.getGson().fromJson(body, Message.class);
                } catch (RuntimeException e) {
                    // not a message: reported as an error below
                }
            }
            if (message != null) {
                apiError(message, error.getResponse());
            } else {
                onError(error);
            }
            // Runs after apiError or onError; if either of them throws, onExceptionInOnResponse
            // runs instead and calls onFinished itself.
            onFinished();
        } catch (Exception e) {
            onExceptionInOnResponse(body, e);
        }
    }

    /**
     * A simple request leaves the stored user alone; any other request replaces the user's data
     * with the sections in the answer (see loadCustomData).
     */
    protected boolean isSimpleRequest() {
        // The default is false, so every request not marked simple overwrites the stored user from
        // its answer.
        return false;
    }

    /**
     * For simple requests: true stores the bookings of the answer in the user.
     */
    protected boolean updateBookingsFromResponse() {
        return false;
    }

    /**
     * Lets a handler load only some sections into the user; true means it did the loading (and
     * saving) itself, false leaves it to the default full load.
     */
    protected boolean loadCustomData(User user, Response response) {
        return false;
    }

    /**
     * Shows a dismissible dialog on the context this handler was made with. A context that
     * cannot show windows (the application, a finished activity) shows nothing.
     */
    protected void showDialog(String title, String message) {
        try {
            // Built on each call, so two errors in a row show two dialogs.
            new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    private void dispatch(Message message, String body, boolean allowNullResponse, retrofit.client.Response rawResponse) {
        // Three cases end in apiError: no message (the body could not be read), a status other
        // than "ok", or an "ok" message with no payload when allowNullResponse is false.
        if (message != null && message.isOk() && (message.response != null || allowNullResponse)) {
            // The empty Response is only used when allowNullResponse allowed a missing payload, so
            // response() never receives null.
            Response response = message.response != null ? message.response : new Response();
            if (!isSimpleRequest()) {
                User user = User.getUser();
                // The default full load and save are skipped only when the subclass reports that
                // it did its own loading.
                if (!loadCustomData(user, response)) {
                    user.loadFromJson(response);
                    user.save();
                }
                // Features are refreshed only on non-simple requests, after the user update,
                // whether the default or a custom loader was used.
                FeaturesHandler.updateFeaturesFromResponse(response, mContext);
            } else if (updateBookingsFromResponse()) {
                User user = User.getUser();
                user.loadBookingFromJson(response);
                user.save();
            }
            // Runs after the user has been saved, so response() reads updated user data.
            response(response, body);
        } else {
            apiError(message, rawResponse);
        }
        // Reached after both response and apiError; an exception thrown before this line skips it
        // here, and the callers' catch blocks handle that case.
        onFinished();
    }

    /**
     * Retrofit 1 keeps non-streaming bodies in memory, so they can be read again here.
     */
    private static String bodyOf(retrofit.client.Response rawResponse) {
        TypedInput input = rawResponse != null ? rawResponse.getBody() : null;
        // No answer, or an answer without a body, gives null, which callers treat as having no
        // text.
        if (input == null) return null;
        try (InputStream in = input.in()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // Decoded as UTF-8 whatever the content type says.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A read failure gives null, the same as no body.
            return null;
        }
    }
}
