/*
 * Shows a chat thread with one provider, taken from the entourage member passed in the launch
 * intent. It also lets the user send messages and jump to booking that provider. onCreate wires
 * the header, avatar, input field, auto-scroll and close button. refreshChatHistory and
 * submitMessage call the Api and hand the results to the base class. syncUpdate switches the
 * progress bar; each request turns it on first and relies on a callback to turn it off, and a
 * successful send chains into a history refresh so the thread redraws with the new message.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.consumer.chat.ChatActivityBase;
import com.drarolia.consumer.data.ZeelEntourageMember;
import com.drarolia.consumer.util.CircleTransformation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit.RetrofitError;

public class ChatConversationActivity extends ChatActivityBase {
    /**
     * Intent extra key under which callers put the ZeelEntourageMember; onCreate reads it with
     * getSerializableExtra.
     */
    public static String ENTOURAGE_MEMBER_KEY = "entrourageMember";

    private EditText messageTextView;

    private ZeelEntourageMember mEntourageMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so getSenderId and the other overrides already have the
        // member if the base class calls them while it sets up the activity.
        mEntourageMember = (ZeelEntourageMember) getIntent().getSerializableExtra(ENTOURAGE_MEMBER_KEY);
        super.onCreate(savedInstanceState);
        final ImageView avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        // A bundled placeholder image is shown first; the Picasso load below replaces it only when
        // the provider has a non-empty avatar URL.
        int imageResId = R.drawable.zoe_01;
        avatarImageView.setImageResource(imageResId);
        ((Button)findViewById(R.id.headerLabel)).setText("BOOK WITH " + mEntourageMember.provider.getFullName().toUpperCase());
        ((Button)findViewById(R.id.headerLabel)).setTypeface(headerTypeFace);
        ((Button)findViewById(R.id.chatSubmitButton)).setTypeface(headerTypeFace);

        findViewById(R.id.headerLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent is an anonymous subclass whose initializer block puts the extras, so
                // BookingActivity opens for this one provider.
                ChatConversationActivity.this.startActivity(new Intent(getBaseContext(), BookingActivity.class) {{
                    putExtra("bookingSpecific", true);
                    putExtra("specificTherapistObject", mEntourageMember.provider);
                }});
                Api.bookingLogWhenBookingSpecific(mEntourageMember.provider, null);
            }
        });



        if (mEntourageMember.provider.getAvatar() != null && !mEntourageMember.provider.getAvatar().isEmpty()) {
            Picasso.with(this)
                    .load(mEntourageMember.provider.getAvatar())
                    .transform(new CircleTransformation(50, 0))
                    .into(avatarImageView);
        }

        messageTextView = (EditText) findViewById(R.id.chatMessage);
        // Single line plus IME_ACTION_SEND makes the keyboard show a send key instead of inserting
        // new lines.
        messageTextView.setSingleLine();
        messageTextView.setImeOptions(EditorInfo.IME_ACTION_SEND);

        messageTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if(messageTextView.length() > 0) {
                        // Sent before the field is cleared, because submitMessage returns early
                        // when the field is empty and clearing first would drop the message.
                        submitMessage(messageTextView.getText().toString());

                        messageTextView.setText("");
                        // Returning true consumes the send action; with empty text false is
                        // returned and the keyboard handles it as usual.
                        return true;
                    }
                }
                return false;
            }
        });

        ((CustomLinearLayout) findViewById(getChatContainerId())).setLayoutChangedFn(
                new CustomLinearLayout.LayoutChangedFn() {
                    @Override
                    public void onLayoutChanged() {
                        // Runs after every layout pass of the chat container, so the view stays
                        // scrolled to the newest message whenever messages are added.
                        ScrollView s = (ScrollView) findViewById(getScrollViewId());
                        s.fullScroll(View.FOCUS_DOWN);
                    }
                }
        );

        // Keeps the keyboard hidden when the screen opens, until the user taps the input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        findViewById(R.id.chatCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatConversationActivity.this.finish();
            }
        });
    }

    @Override
    protected void syncUpdate(final boolean on) {
        // Posted to the UI thread because it is called from API callbacks as well as from UI code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(getProgressBarId()).setVisibility(on ? View.VISIBLE : View.GONE);
                if (!on) {
                    // The scroll is posted so it runs after the view has laid out the refreshed
                    // content; on=true only shows the progress bar.
                    findViewById(getScrollViewId()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) findViewById(getScrollViewId())).fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

    }

    @Override
    public String getSenderId() {
        // Null when the activity was started without an entourage member.
        if (mEntourageMember != null) {
            return mEntourageMember.sender;
        }
        return null;
    }

    public void refresh() {
        refreshChatHistory();
    }

    @Override
    protected void refreshChatHistory() {
        syncUpdate(true);
        // Only onFinished hides the progress bar here, since both error callbacks are empty; a
        // response body goes to parseChatHistoryAndRefresh.
        Api.getChatHistoryWithTherapist(mEntourageMember.sender, new ApiHandler(this) {
            @Override
            public void response(Response response, String responseBody) {
                parseChatHistoryAndRefresh(responseBody, true);
            }

            @Override
            public void onFinished() {
                super.onFinished();
                syncUpdate(false);
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {

            }

            @Override
            protected boolean isSimpleRequest() {
                return true;
            }

            @Override
            public void onError(RetrofitError error) {

            }
        });
    }

    private void setHeaderText(String text) {
        ((TextView) findViewById(R.id.headerLabel)).setText(text);
    }

    @Override
    protected void submitMessage(String message) {
        // The keyboard is hidden before the empty check, so a send with no text still dismisses
        // it.
        hideSoftKeyboard();
        if(messageTextView.length() == 0){
            return;
        }

        syncUpdate(true);
        // On success refreshChatHistory shows the spinner again and hides it once history arrives;
        // onError and apiError hide it directly, while onFinished and failure only defer to the
        // handler's own behaviour.
        Api.sendChatMessageToTherapist(mEntourageMember.sender, message, new ApiHandler(this) {
            @Override
            public void response(Response response, String responseBody) {
                refreshChatHistory();
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }

            @Override
            public void onError(RetrofitError error) {
                super.onError(error);
                syncUpdate(false);
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
                super.apiError(message, response);
                syncUpdate(false);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            protected boolean isSimpleRequest() {
                return true;
            }
        });
    }

    @Override
    protected void initHeader(){

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * These overrides name the views in activity_consumer_side_chat that this activity and its
     * base class look up for each chat role.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_consumer_side_chat;
    }

    @Override
    protected int getChatContainerId() {
        return R.id.chatContainer;
    }

    @Override
    protected int getScrollViewId() {
        return R.id.content;
    }

    @Override
    protected int getProgressBarId() {
        return R.id.progress_bar;
    }

    @Override
    protected int getChatMessageId() {
        return R.id.chatMessage;
    }

    @Override
    protected int getSubmitButtonId() {
        return R.id.chatSubmitButton;
    }

    private void hideSoftKeyboard() {
        // Any view attached to this window supplies the window token needed to hide the keyboard;
        // the submit button is used.
        View view = findViewById(R.id.chatSubmitButton);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
