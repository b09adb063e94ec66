/*
 * Serves as a base activity for a chat screen. Subclasses supply the layout, the view ids, the
 * sender id and the network calls by overriding hooks that return zero or empty here, while this
 * class turns a chat history JSON response into message bubbles. onCreate loads two fonts,
 * inflates the layout, styles the header and wires the submit button to submitMessage. onResume
 * sets a running flag, starts a loop that calls refreshChatHistory every 30 seconds until onStop
 * clears the flag, and refreshes once at once. Subclasses hand responses to
 * parseChatHistoryAndRefresh, and syncUpdate switches between the progress bar and the submit
 * button.
 */
package com.drarolia.consumer.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.drarolia.consumer.R;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivityBase extends Activity {

    protected Typeface headerTypeFace;
    private Typeface typeFace;
    protected LinearLayout container;
    /**
     * Set on the UI thread in onResume and onStop, and read by the refresh thread's loop
     * condition.
     */
    private boolean isActivityRunning = false;
    /**
     * Id of the newest message drawn. It stays -1 until a history has been rendered, which turns
     * off the unchanged-history shortcut.
     */
    protected long lastMessageId = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fonts are created before the layout and header, since initHeader applies headerTypeFace.
        initFont();
        setContentView(getLayoutId());

        initHeader();

        initView();
    }

    protected void initHeader() {
        TextView header = (TextView)findViewById(R.id.headerLabel);
        header.setTypeface(headerTypeFace);
    }

    protected void setMessageFont(TextView view) {
        view.setTypeface(typeFace);
    }
    private void initFont() {
        typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Whitney-Book.otf");
        headerTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Whitney-Semibold.otf");
    }

    @Override
    protected void onResume(){
        super.onResume();
        isActivityRunning = true;
        startChatRefreshThread();
        refreshChatHistory();
    }

    @Override
    protected void onStop(){
        isActivityRunning = false;
        super.onStop();
    }


    /**
     * initView and syncUpdate look up views with the id hooks below, so a subclass must override
     * them with ids from its own layout.
     */
    public int getCurrentUserId() {
        return 0;
    }

    protected int getLayoutId() {
        return 0;
    }

    public String getSenderId() {
        return "";
    }

    protected int getChatContainerId() {
        return 0;
    }

    protected int getChatMessageId() {
        return 0;
    }

    protected int getSubmitButtonId() {
        return 0;
    }

    protected int getScrollViewId() {
        return 0;
    }

    protected int getProgressBarId() {
        return 0;
    }

    protected boolean useRefreshThread() {
        return true;
    }

    /**
     * The loop sleeps before each refresh, so the first timed refresh comes 30 seconds after
     * onResume. It ends at the first check after onStop clears isActivityRunning, and
     * refreshChatHistory runs on this background thread.
     */
    protected void startChatRefreshThread() {
        if (!useRefreshThread()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isActivityRunning) {
                    try {
                        // Exceptions from sleep, including interrupts, are ignored and the loop
                        // carries on.
                        Thread.sleep(30000);
                    } catch (Exception e2) {
                    }
                    refreshChatHistory();
                }
            }
        }).start();
    }

    protected void refreshChatHistory() {

    }

    /**
     * Expects an object of the form response.chat.history. Unless force is true, a non-empty
     * history whose last id equals lastMessageId only calls syncUpdate(false); for example, with
     * lastMessageId 42 and a last message id of 42 there is no redraw. Otherwise every bubble is
     * cleared and rebuilt in order, and lastMessageId becomes the last message's id. An empty
     * history clears the container and keeps lastMessageId. Any exception, such as from a missing
     * response, chat or history object, is swallowed.
     */
    protected void parseChatHistoryAndRefresh(String response, boolean force) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray chatHistory = json.optJSONObject("response").optJSONObject("chat").optJSONArray("history");
            if (chatHistory.length() > 0 && !force) {
                JSONObject message = chatHistory.optJSONObject(chatHistory.length()-1);
                long msgId = message.optLong("id");
                if (lastMessageId > -1 && msgId == lastMessageId) {
                    syncUpdate(false);
                    return;
                }
            }
            container.removeAllViews();
            for (int i = 0; i < chatHistory.length(); i++) {
                JSONObject message = chatHistory.optJSONObject(i);
                String sender = message.optString("sender");
                long id = message.optLong("id");
                String text = message.optString("text");
                JSONObject recipient = message.optJSONObject("recipient");

                boolean recipientIsTherapist = false;
                if (recipient != null) {
                    recipientIsTherapist = recipient.optBoolean("therapist");
                }
                if (i == chatHistory.length()-1) {
                    lastMessageId = id;
                }
                addMessage(message);
                container.invalidate();
            }
            syncUpdate(false);
        } catch (Exception e2) {
        }
    }

    /**
     * Builds a relative label from the whole-second gap to now, with each unit truncated. For
     * example, 7,500 seconds is 125 minutes, which gives 2 hours and so "2 hours ago". A time in
     * the future gives a negative delta, which falls into the seconds branch.
     */
    private String getTimeSent(JSONObject msg) {
        String t = msg.optString("time");
        DateTime time = new DateTime(t);
        DateTime now = DateTime.now();
        long delta = (now.getMillis() - time.getMillis())/1000;
        long minutes = delta/60;
        long hours = minutes/60;
        long days = hours/24;

        if (delta == 0) {
            return "now";
        }
        if (delta < 60) {
            return delta + " " + (delta > 1? "seconds" : "second") + " ago";
        }
        else if (minutes < 60) {
            return minutes + " " + (minutes > 1? "minutes" : "minute") + " ago";
        }
        else if (hours < 24) {
            return hours + " " + (hours > 1? "hours" : "hour") + " ago";
        }
        return days + " " + (days > 1? "days" : "day") + " ago";

    }

    /**
     * Builds one vertical block, a centered time label above a ChatMessageLayout bubble, and
     * appends it to container. Messages with outbound false are right-aligned and outbound ones
     * keep the left default.
     */
    protected void addMessage(JSONObject msg) {
        String text = msg.optString("text");
        JSONObject recipient = msg.optJSONObject("recipient");
        String time = msg.optString("time");
        DateTime datetime = new DateTime(time);
        boolean outbound = msg.optBoolean("outbound");

        final boolean isRecTherapist = !Strings.isNullOrEmpty(getSenderId());
        LinearLayout r = new LinearLayout(this);
        r.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        r.setOrientation(LinearLayout.VERTICAL);
        TextView timeView = new TextView(this);
        timeView.setTextColor(Color.BLACK);
        timeView.setPadding(0, 20, 0, 20);
        timeView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeView.setText(getTimeSent(msg));
        r.addView(timeView);
        setMessageFont(timeView);
        final boolean isRightAlign = !outbound;

        // ChatMessageLayout's constructor calls rightAlign and setFont, so these overrides decide
        // the side margin and the message font while the bubble is built.
        ChatMessageLayout tv = new ChatMessageLayout(this, outbound) {
            @Override
            public boolean rightAlign() {
                return isRightAlign;
            }

            protected void setFont(TextView view) {
                setMessageFont(view);
            }
        };

        tv.setMessage(text);
        r.addView(tv);
        container.addView(r);
    }

    protected void submitMessage(String text) {

    }

    /**
     * Runs after setContentView, so the id hooks must already match views in the subclass layout.
     * A click passes the current text to submitMessage and then clears the field, even when the
     * text is empty.
     */
    private void initView() {
        container = (LinearLayout)findViewById(getChatContainerId());
        View button = (View)findViewById(getSubmitButtonId());
        final EditText chatMessageEditText = (EditText)findViewById(getChatMessageId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMessage(chatMessageEditText.getText().toString());
                chatMessageEditText.setText("");
            }
        });
    }

    /**
     * true shows the progress bar and hides the submit button; false does the reverse and then
     * scrolls to the bottom. runOnUiThread lets callers on the refresh thread use it, and the
     * scroll is posted so it runs after the new bubbles are laid out.
     */
    protected void syncUpdate(final boolean asyc) {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(getProgressBarId()).setVisibility(asyc ? View.VISIBLE : View.GONE);
                findViewById(getSubmitButtonId()).setVisibility(asyc ? View.GONE : View.VISIBLE);
                if (asyc == false) {
                    findViewById(getScrollViewId()).post(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView sc = (ScrollView)findViewById(getScrollViewId());
                            sc.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

    }
}
