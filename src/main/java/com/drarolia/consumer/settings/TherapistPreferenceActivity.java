/*
 * Shows the user's therapists as one drag-sortable list split under three header rows (Priority,
 * Good, Blocked), and lets them move therapists between groups and reorder the prioritized ones.
 * loadData fetches the entourage and rebuilds mValues, the list the adapter was built on, as each
 * header string followed by the members of that level; getLevel later reads header positions from
 * that same list. The Edit button toggles the shared editing flag, which turns dragging on and
 * makes the adapter rebind rows with drag handles and edit-mode texts. A drop writes the member's
 * new level and moves it in the adapter. When saveOnMove is set, it also posts the level and the
 * Priority order to the Api. The adapter's notifyDataSetChanged recomputes ranks and per-header
 * empty flags before rows are rebound.
 */
package com.drarolia.consumer.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.Picasso;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.Response;
import com.drarolia.api.SimpleApiHandler;
import com.drarolia.consumer.ChatConversationActivity;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.TherapistCalendarActivity;
import com.drarolia.consumer.data.ProviderPriority;
import com.drarolia.consumer.data.ZeelEntourageMember;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.util.FeaturesHandler;
import com.drarolia.consumer.util.RoundedTransformation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TherapistPreferenceActivity extends MainActivitySimple {

    private TherapistListAdapter mAdapter;
    private DragSortListView mListView;
    private Button mEditButton;
    private View mEmptyMessage;
    private ProgressBar mProgressBar;

    /**
     * True while the list is in edit mode; the adapter reads it when binding rows, and the Edit
     * button flips it and enables dragging to match.
     */
    private boolean editing = false;
    /**
     * When true, drops post level and rank changes to the Api right away; when false, a drop only
     * changes the local list and the member's level.
     */
    private boolean saveOnMove = true;

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, here 0 and 1.
     */
    private static final int VIEW_TYPE_MEMBER = 0;
    private static final int VIEW_TYPE_INFO_ROW = 1;

    /**
     * Header rows are these exact string instances: loadData adds them to the list, getLevel finds
     * them with indexOf, onInfoClicked matches them by identity, and their text is shown as the
     * header title.
     */
    private static final String PRIORITY = "Priority";
    private static final String GOOD = "Good";
    private static final String BLOCKED = "Blocked";

    /**
     * Rows in display order, mixing header strings and ZeelEntourageMember objects; the adapter is
     * built on this list, so getLevel sees the positions after the adapter's remove and insert.
     */
    private List<Object> mValues;
    /**
     * Per header string, whether its group has no members; refilled for all three headers on every
     * adapter notifyDataSetChanged and read when binding header rows.
     */
    private Map<String, Boolean> emptyInfoViewFlags = new HashMap<>();

    /**
     * Guards the drag listener in onCreate; when true, a drag that starts on a header row is
     * cancelled at once.
     */
    private boolean USE_DRAG_LISTENER = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_therapist_preference);

        Toolbar toolbar = findViewById(R.id.therapists_toolbar);
        toolbar.setTitle("My Therapists");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEditButton = (Button) toolbar.findViewById(R.id.toolbar_edit_button);

        mProgressBar = findViewById(R.id.progress_bar);
        // ArrayAdapter keeps this list as its backing store, so mValues and the adapter's items
        // are one list.
        mValues = Lists.newArrayList();
        mAdapter = new TherapistListAdapter(this, mValues);
        mListView = findViewById(R.id.drag_list);
        mListView.setAdapter(mAdapter);
        mEmptyMessage = findViewById(R.id.message_empty);

        // With the flag false no drag listener is set, so a header can be picked up; the drop
        // listener then ignores it.
        if (USE_DRAG_LISTENER) {
            mListView.setDragListener(new DragSortListView.DragListener() {
                @Override
                public void drag(int from, int to) {
                    if (mAdapter.getItem(from) instanceof String) {
                        mListView.cancelDrag();
                    }
                }
            });
        }

        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Object fromItem = mAdapter.getItem(from);
                if (to <= 0) { to = 1; } // Don't allow the drop position to be above the header.
                if (fromItem instanceof String) { return; } // Don't change order if we dragged a header.

                // Both levels are read before the list changes. When moving down, the item still
                // holds its old slot, so the slot after the target, to + 1, is checked. Example:
                // rows [Priority, A, B, Good, C, Blocked], A dropped from 1 to 3: getLevel(4) sees
                // 4 > Good's index 3 and returns STANDARD, and after the move A sits at 3, just
                // under Good.
                ProviderPriority oldProviderLevel = getLevel(from);
                ProviderPriority newProviderLevel = getLevel(to > from ? to + 1 : to);
                final ZeelEntourageMember member = (ZeelEntourageMember) fromItem;

                // The level must be set before the move, because notifyDataSetChanged below
                // reranks Priority members and recomputes the empty flags from each member's
                // level.
                updatePriorityLevel(member, newProviderLevel, saveOnMove); // Set the therapist's level.

                // Notifications are held off so the remove and insert cause one refresh;
                // ArrayAdapter.notifyDataSetChanged turns automatic notifying back on.
                mAdapter.setNotifyOnChange(false);
                mAdapter.remove(fromItem);
                mAdapter.insert(fromItem, to);
                mAdapter.notifyDataSetChanged();
                if (oldProviderLevel != newProviderLevel) {
                    updatePriorityLevel(member, newProviderLevel, saveOnMove); // Save to server.
                }

                // Send the new order of the prioritized therapists.
                if (newProviderLevel == ProviderPriority.PRIORITY) {
                    // Runs only when the drop lands in Priority, so a member dragged out of
                    // Priority sends no ranking. Ids are gathered in display order, so the whole
                    // Priority list is posted, e.g. [B, A] after A is dropped below B.
                    List<Long> ids = new ArrayList<>();
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Object obj = mAdapter.getItem(i);
                        if (obj instanceof ZeelEntourageMember) {
                            ZeelEntourageMember m = (ZeelEntourageMember) obj;
                            if (m.getProviderLevel() == ProviderPriority.PRIORITY) {
                                ids.add(m.id);
                            }
                        }
                    }
                    if (saveOnMove) {
                        // The response is ignored here; the local order stays as dropped either
                        // way.
                        Api.rankPrioritizedTherapists(ids, new SimpleApiHandler(getBaseContext()) {
                            @Override
                            public void response(Response resp, String errorMessage) {
                            }
                        });
                    }
                }
            }
        });
        // Dragging starts off and is only enabled while editing is true.
        mListView.setDragEnabled(false);

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wasEditing = editing;
                // Toggling rebinds all rows, so drag handles, rank labels, buttons and header
                // texts switch to the new mode.
                editing = !editing;
                setEditButtonLabel();
                mAdapter.notifyDataSetChanged();
                mListView.setDragEnabled(editing);
            }
        });
        // Sets the initial Edit label and colors, since editing starts false.
        setEditButtonLabel();
    }

    /**
     * Posts each member's current level, then the ids of all Priority members in list order, then
     * asks for a reload right after issuing the posts, without waiting on their empty handlers.
     */
    private void save() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object obj = mAdapter.getItem(i);
            if (obj instanceof ZeelEntourageMember) {
                ZeelEntourageMember m = (ZeelEntourageMember) obj;
                if (m.getProviderLevel() == ProviderPriority.PRIORITY) {
                    ids.add(m.id);
                }
                Api.rateTherapist(m.provider, m.getProviderLevel(), new SimpleApiHandler(this) {
                    @Override
                    public void response(Response resp, String errorMessage) {
                    }
                });
            }
        }
        Api.rankPrioritizedTherapists(ids, new SimpleApiHandler(getBaseContext()) {
            @Override
            public void response(Response resp, String errorMessage) {
            }
        });

        loadData();
    }

    /**
     * In edit mode the button reads Save on the orange background with white text; otherwise it
     * reads Edit on the white background with the fixed text color.
     */
    private void setEditButtonLabel() {
        mEditButton.setText(editing ? "Save" : "Edit");
        if (editing) {
            mEditButton.setBackgroundResource(R.drawable.edit_save_button_background_orange);
            mEditButton.setTextColor(Color.WHITE);
        } else {
            mEditButton.setBackgroundResource(R.drawable.edit_save_button_background_white);
            mEditButton.setTextColor(0xffff532e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the list reloads when returning from the calendar or chat
        // screens opened from its rows.
        ZeelAnalytics.log("Viewed Therapist");
        loadData();
    }

    private void loadData() {
        // The spinner shows until the handler's onFinished hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyMessage.setVisibility(View.GONE);
        Api.entourage(new SimpleApiHandler(this) {
            @Override
            public void response(Response response, String errorMessage) {
                List<Object> values = Lists.newArrayList();
                List<ZeelEntourageMember> entourage = response.entourage;
                // An empty entourage shows the empty message and returns before the adapter is
                // touched, so rows from an earlier load stay in the list.
                if (entourage.isEmpty()) {
                    mEmptyMessage.setVisibility(View.VISIBLE);
                    return;
                }
                mEmptyMessage.setVisibility(View.GONE);
                // Rows are rebuilt as each header followed by its members in server order, so all
                // three headers are present and getLevel's indexOf finds each. Members whose level
                // is none of the three are left out. Example: A priority, B blocked gives
                // [Priority, A, Good, Blocked, B].
                values.add(PRIORITY);
                for (ZeelEntourageMember m : entourage) {
                    if (m.getProviderLevel() == ProviderPriority.PRIORITY) {
                        values.add(m);
                    }
                }
                values.add(GOOD);
                for (ZeelEntourageMember m : entourage) {
                    if (m.getProviderLevel() == ProviderPriority.STANDARD) {
                        values.add(m);
                    }
                }
                values.add(BLOCKED);
                for (ZeelEntourageMember m : entourage) {
                    if (m.getProviderLevel() == ProviderPriority.BLOCKED) {
                        values.add(m);
                    }
                }

                // Clear and addAll share one notify, which also recomputes ranks and empty flags.
                mAdapter.setNotifyOnChange(false);
                mAdapter.clear();
                mAdapter.addAll(values);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Appends three sample members with the raw level string "PRIORITY" and only first and last
     * names set.
     */
    void addTestValues(List<ZeelEntourageMember> list) {
        ZeelEntourageMember m1 = new ZeelEntourageMember();
        m1.level = "PRIORITY";
        m1.provider = new ZeelTherapist();
        m1.provider.fname = "George";
        m1.provider.lname = "Washington";

        ZeelEntourageMember m2 = new ZeelEntourageMember();
        m2.level = "PRIORITY";
        m2.provider = new ZeelTherapist();
        m2.provider.fname = "John";
        m2.provider.lname = "Adams";

        ZeelEntourageMember m3 = new ZeelEntourageMember();
        m3.level = "PRIORITY";
        m3.provider = new ZeelTherapist();
        m3.provider.fname = "Bill";
        m3.provider.lname = "G";

        list.add(m1);
        list.add(m2);
        list.add(m3);
    }

    /**
     * Shorthand that always posts the new level to the server.
     */
    private void updatePriorityLevel(ZeelEntourageMember member, ProviderPriority level) {
        updatePriorityLevel(member, level, true);
    }

    /**
     * Writes level.getValue() into member.level, then posts the level with Api.rateTherapist only
     * when saveToServer is true; the response is ignored.
     */
    private void updatePriorityLevel(ZeelEntourageMember member, ProviderPriority level, boolean saveToServer) {
        member.level = level.getValue();
        if (saveToServer) {
            Api.rateTherapist(member.provider, level, new SimpleApiHandler(this) {
                @Override
                public void response(Response resp, String errorMessage) {
                }
            });
        }
    }

    /**
     * Maps a list position to the group it falls under by comparing it with the header positions;
     * a header's own position maps to the group above it. Example: with Good at 3 and Blocked at
     * 5, position 4 gives STANDARD, 6 gives BLOCKED, 2 gives PRIORITY. With an empty list both
     * indexOf calls return -1, so every position counts as BLOCKED.
     */
    private ProviderPriority getLevel(int position) {
        if (position > mValues.indexOf(BLOCKED)) {
            return ProviderPriority.BLOCKED;
        } else if (position > mValues.indexOf(GOOD)) {
            return ProviderPriority.STANDARD;
        }
        return ProviderPriority.PRIORITY;
    }

    /**
     * Matches the header by reference, which works because rows hold the same constant strings;
     * any other string shows nothing.
     */
    private void onInfoClicked(String header) {
        if (header == PRIORITY) {
            showInfoDialog(getResources().getString(R.string.priority_therapists_description));
        }
        if (header == GOOD) {
            showInfoDialog(getResources().getString(R.string.good_therapists_description));
        }
        if (header == BLOCKED) {
            showInfoDialog(getResources().getString(R.string.blocked_therapists_description));
        }
    }

    /**
     * Shows the text in a plain dialog whose OK button only dismisses it.
     */
    private void showInfoDialog(String message) {
        new AlertDialog.Builder(TherapistPreferenceActivity.this)
                .setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Uppercases the first letter of each space-separated word and keeps the rest as is; null
     * gives an empty string. Splitting on single spaces keeps empty pieces, so runs of spaces
     * survive the rejoin, e.g. "deep  tissue" becomes "Deep  Tissue". The uppercase uses the
     * default locale.
     */
    private static String capitalize(String str) {
        if (str == null) {
            return "";
        }
        List<String> words = Lists.newArrayList();
        for (String word : Splitter.on(' ').split(str)) {
            if (word.isEmpty()) {
                words.add(word);
            } else {
                words.add(word.substring(0, 1).toUpperCase() + word.substring(1));
            }
        }
        return Joiner.on(' ').join(words);
    }

    /**
     * Adapter over mValues that renders header strings and members with separate layouts, reading
     * the activity's editing flag and empty flags while binding.
     */
    class TherapistListAdapter extends ArrayAdapter<Object> {

        private LayoutInflater mInflater;

        public TherapistListAdapter(Context context, List<Object> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView recycle header and member views separately, so getView only
            // gets back a convertView of the row's own type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof ZeelEntourageMember) {
                return VIEW_TYPE_MEMBER;
            } else {
                return VIEW_TYPE_INFO_ROW;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is rebound in full, so every visibility, text and listener must be
            // set on each bind.
            if (convertView == null) {
                convertView = newView(position, parent);
            }
            bindView(position, convertView, parent);
            return convertView;
        }

        private View newView(int position, ViewGroup parent) {
            int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_MEMBER) {
                return mInflater.inflate(R.layout.row_therapist, parent, false);
            } else {
                return mInflater.inflate(R.layout.header_therapist_preference, parent, false);
            }
        }

        private void bindView(int position, View view, ViewGroup parent) {
            int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_MEMBER) {
                bindTherapistView(position, view, parent);
            } else {
                bindHeaderView(position, view, parent);
            }
        }

        /**
         * Fills a member row. Listeners are set anew on each bind, so they capture this row's
         * member and not one from a recycled view.
         */
        private void bindTherapistView(final int position, View view, final ViewGroup parent) {
            final ZeelEntourageMember entourageMember = (ZeelEntourageMember) getItem(position);
            final ZeelTherapist t = entourageMember.provider;

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            TextView nameText = (TextView) view.findViewById(R.id.name);
            TextView specialtyText = (TextView) view.findViewById(R.id.specialty);
            TextView rankValueTextView = view.findViewById(R.id.rankValue);
            TextView rankValueTextViewRight = view.findViewById(R.id.rankValueRight);

            View dragHandle = view.findViewById(R.id.drag_handle);
            dragHandle.setVisibility(editing ? View.VISIBLE : View.GONE);
            // At most one rank label shows, and only for a Priority member: the left one outside
            // edit mode, the right one in edit mode; other groups show neither.
            rankValueTextView.setVisibility(entourageMember.getProviderLevel() == ProviderPriority.PRIORITY && !editing ? View.VISIBLE : View.GONE);
            rankValueTextViewRight.setVisibility(entourageMember.getProviderLevel() == ProviderPriority.PRIORITY && editing ? View.VISIBLE : View.GONE);
            if (entourageMember.getProviderLevel() == ProviderPriority.PRIORITY) {
                // The rank comes from setRanks, which numbers Priority members on every notify.
                rankValueTextView.setText("" + entourageMember.rank);
                rankValueTextViewRight.setText("" + entourageMember.rank);
            }

            // Converts 60 dp to pixels for the rounded avatar transform.
            final int corner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getContext().getResources().getDisplayMetrics());
            nameText.setText(t.getFullName());
            specialtyText.setText(capitalize(t.specialty));
            // emptyToNull turns an empty avatar path into null, which Picasso accepts as no image,
            // while an empty path would make it throw.
            Picasso.with(getContext()).load(com.google.common.base.Strings.emptyToNull(t.getAvatar()))
                    .transform(new RoundedTransformation(corner, 0))
                    .into(imageView);

            View btnCalendar = view.findViewById(R.id.showTherapistCalendarButton);
            ImageView btnChat = view.findViewById(R.id.chatWithTherapistButton);
            btnCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TherapistCalendarActivity.class);
                    intent.putExtra("therapist", t);
                    getContext().startActivity(intent);
                }
            });
            // add intent for chat button
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parent.getContext(), ChatConversationActivity.class);
                    intent.putExtra(ChatConversationActivity.ENTOURAGE_MEMBER_KEY, entourageMember);
                    parent.getContext().startActivity(intent);
                }
            });

            btnChat.setImageResource(entourageMember.unread_texts ? R.drawable.chat_unread_messages : R.drawable.chat);
            // Each later check can only hide a button, so a button shows only when its data allows
            // it, its feature is enabled and edit mode is off.
            btnChat.setVisibility(entourageMember.sender != null && entourageMember.sender.length() > 0 ? View.VISIBLE : View.GONE);
            btnCalendar.setVisibility(entourageMember.availability_enabled ? View.VISIBLE : View.GONE);

            if (!FeaturesHandler.isFeatureEnabled("chat_with_therapists", getContext())) {
                btnChat.setVisibility(View.GONE);
            }

            if (!FeaturesHandler.isFeatureEnabled("therapist_availability", getContext())) {
                btnCalendar.setVisibility(View.GONE);
            }

            if (editing) {
                btnChat.setVisibility(View.GONE);
                btnCalendar.setVisibility(View.GONE);
            }
        }

        /**
         * Fills a header row: title, info click, empty-group text and the Priority ranking notes.
         */
        private void bindHeaderView(int position, View view, final ViewGroup parent) {
            final String item = (String) getItem(position);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            ViewGroup infoIconLayout = (ViewGroup) view.findViewById(R.id.info_icon_layout);

            titleView.setText(item);
            infoIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TherapistPreferenceActivity) getContext()).onInfoClicked(item);
                }
            });

            // Flags come from setEmptyInfoViewVisibilities; if a header has no entry, the empty
            // view keeps whatever visibility its recycled view had.
            if (emptyInfoViewFlags.containsKey(item)) {
                View emptyInfoView = view.findViewById(R.id.empty_info_view);
                boolean show = emptyInfoViewFlags.get(item);
                emptyInfoView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            final String emptyText;
            // In edit mode the empty text invites dropping therapists into the group; otherwise it
            // explains what the group means.
            if (editing) {
                if (item.equals(GOOD)) {
                    emptyText = "Drag and drop therapists here if you're happy to have sessions with them but don't want to prioritize them.";
                } else if (item.equals(BLOCKED)) {
                    emptyText = "Drag and drop therapists here if you don't want them to receive your requests.";
                } else if (item.equals(PRIORITY)) {
                    emptyText = "Drag and drop therapists here to prioritize. We'll reach out to these therapists first.";
                } else {
                    emptyText = "";
                }
            } else {
                if (item.equals(GOOD)) {
                    emptyText = "You have no therapists in the \"Good\" category. Therapists moved here will receive your requests but won't be prioritized.";
                } else if (item.equals(BLOCKED)) {
                    emptyText = "You have no blocked therapists. Therapists moved here won't receive your requests.";
                } else if (item.equals(PRIORITY)) {
                    emptyText = "You have no prioritized therapists. Therapists moved here will be prioritized for your requests. You can also rank therapists within the \"Priority\" category.";
                } else {
                    emptyText = "";
                }
            }
            TextView tv = view.findViewById(R.id.empty_info_view_text);
            tv.setText(emptyText);

            View priorityRanking = view.findViewById(R.id.priorityRankingLabel);
            // The ranking label shows only on the Priority header in edit mode.
            priorityRanking.setVisibility(editing && item.equals(PRIORITY) ? View.VISIBLE : View.GONE);

            View priorityRankingDescription = view.findViewById(R.id.prioritized_ranking_description);
            // The description shows only on a non-empty Priority header outside edit mode. The
            // flag is unboxed first, so the header must have an entry, which every
            // notifyDataSetChanged puts for all three.
            priorityRankingDescription.setVisibility(emptyInfoViewFlags.get(item) || editing || !item.equals(PRIORITY) ? View.GONE : View.VISIBLE);
        }

        /**
         * Numbers Priority members 1, 2, 3 in list order, e.g. [Priority, A, B, Good, C] gives A
         * rank 1 and B rank 2; other members keep their old rank.
         */
        private void setRanks() {
            int priorityRank = 1;
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) instanceof ZeelEntourageMember) {
                    ZeelEntourageMember m = (ZeelEntourageMember) getItem(i);
                    if (m.getProviderLevel() == ProviderPriority.PRIORITY) {
                        m.rank = priorityRank;
                        priorityRank++;
                    }
                }
            }
        }

        /**
         * For each level, marks its header empty when no member in the list has that level, and
         * stores the result under the header string.
         */
        private void setEmptyInfoViewVisibilities() {
            ProviderPriority[] levels = {ProviderPriority.STANDARD, ProviderPriority.BLOCKED, ProviderPriority.PRIORITY};
            for (ProviderPriority level : levels) {
                boolean empty = true;
                for (int i = 0; i < getCount(); i ++) {
                    if (getItem(i) instanceof ZeelEntourageMember && ((ZeelEntourageMember) getItem(i)).getProviderLevel() == level) {
                        empty = false;
                    }
                }
                // Maps the level to its header string; the empty-string fallback is not reached,
                // since the array holds only these three levels.
                String group = level == ProviderPriority.STANDARD ? GOOD : "";
                group = level == ProviderPriority.BLOCKED ? BLOCKED : group;
                group = level == ProviderPriority.PRIORITY ? PRIORITY : group;
                emptyInfoViewFlags.put(group, empty);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Ranks and empty flags are refreshed before super notifies, so rows rebound after the
            // change read current values; the drop listener and loadData both rely on this.
            setRanks();
            setEmptyInfoViewVisibilities();
            super.notifyDataSetChanged();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation in this activity passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
