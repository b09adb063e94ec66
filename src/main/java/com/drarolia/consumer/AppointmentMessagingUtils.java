/*
 * Opens the device's SMS app addressed to a proxy number for an appointment. A click on the wired
 * button shows a blocking progress dialog and asks Api2.getTwilioProxyNumbers for the
 * appointment's participants. It then reads the member's proxy_identifier from the JSON reply and
 * passes it to launchSms, which prefills a message prefix naming the client.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.data.ZeelAppointment;

import org.json.JSONObject;

public class AppointmentMessagingUtils {
    /**
     * Adds the user's full name when a user exists and the name is non-empty; otherwise the prefix
     * carries no name and no trailing colon.
     */
    private static String getShareText() {
        if (User.getUser() != null && !Strings.isNullOrEmpty(User.getUser().getFullName())) {
            return "Message from Zeel client, " + User.getUser().getFullName() + ": ";
        } else {
            return "Message from Zeel client";
        }
    }

    /**
     * The smsto: URI addresses the message and sms_body prefills its text; if no app handles the
     * intent, a toast is shown instead.
     */
    public static void launchSms(Activity act, String proxyNumber) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + proxyNumber));
        sendIntent.putExtra("sms_body", getShareText());

        try {
            act.startActivity(sendIntent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(act, "There are no SMS clients installed", Toast.LENGTH_SHORT).show();
        }
    }

    public static void setMessageButtonListenerUsingTwilioApi(
        final Activity activity,
        View button,
        final ZeelAppointment appointment
    ) {
        // Same as the four-argument form with isForRebooking false.
        setMessageButtonListenerUsingTwilioApi(activity, button, appointment, false);
    }

    public static void setMessageButtonListenerUsingTwilioApi(
        final Activity activity,
        View button,
        final ZeelAppointment appointment,
        final boolean isForRebooking
    ) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indeterminate and not cancelable, so it stays up until onFinished dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(
                    activity, "Processing", "Please wait...", true, false
                );

                Api2.getTwilioProxyNumbers(
                    appointment.id,
                    isForRebooking,
                    new ApiHandler(activity) {
                        @Override
                        public void response(Response response, String responseStr) {
                            try {
                                // Expects {"response":{"participants":{"member":{...}}}}.
                                // optJSONObject yields null for a missing key, so a missing
                                // response or participants object throws at the next call; the
                                // catch swallows that and no SMS app opens.
                                JSONObject responseSerialize = new JSONObject(responseStr);
                                JSONObject twilioResponse = responseSerialize.optJSONObject("response");
                                JSONObject twilioParticipants = twilioResponse.optJSONObject("participants");
                                JSONObject member = twilioParticipants.optJSONObject("member");

                                if (member != null) {
                                    String proxyNumber = member.optString("proxy_identifier");
                                    String participantSid = member.optString("participant_sid");

                                    AppointmentMessagingUtils.launchSms(activity, proxyNumber);
                                } else {
                                    // A reply without a member object shows an error dialog
                                    // instead of opening SMS.
                                    showDialog("Error", "No member object returned.");
                                }
                            } catch(Exception e) {

                            }
                        }

                        @Override
                        public void onFinished() {
                            try {
                                // Any exception from dismissing the progress dialog is ignored.
                                progressDialog.dismiss();
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        protected boolean isSimpleRequest() {
                            return true;
                        }
                    }
                );

            }
        });
    }
}
