/*
 * Lets the user pick a day, a start slot and an end slot from date slots that a host activity
 * supplies, using three NumberPickers built in code. The host calls setLoading(true) while
 * fetching and then setTimeSlots. That call either shows a message (invite-only, unavailable or
 * empty) or fills the pickers from mDates. The formatter setters and setEndTimeVisible only take
 * effect if called before setTimeSlots, while setDuration relabels end times at any point. A day
 * change rebuilds both time pickers, and a start or end change posts a delayed check that keeps
 * start at or before end. validate, the id getters and getMassageTime then read the selected
 * indexes back out of mDates.
 */
package com.drarolia.consumer;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.common.collect.Lists;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.AvailableClients;
import com.drarolia.api.DateSlot;
import com.drarolia.api.Response;
import com.drarolia.api.TimeSlot;
import com.drarolia.api.User;
import com.drarolia.consumer.time.TimeFormat;
import com.drarolia.consumer.util.ColorErrorAnimation;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * The fragment is its own picker listener, so one onValueChange serves all three pickers and tells
 * them apart by reference.
 */
public class AvailabilityFragment extends Fragment implements NumberPicker.OnValueChangeListener {
    private ProgressBar mProgressBar;
    private NumberPicker mStartPicker;
    private NumberPicker mEndPicker;
    private NumberPicker mDayPicker;
    private boolean mLoading;
    private ViewGroup mPickerLayout;
    private TextView mInstructions;
    /**
     * Backs every picker: the day picker's value indexes it, and the time pickers index that day's
     * times. It is null until setTimeSlots runs, and it is an empty list after the invite-only or
     * unavailable branches.
     */
    private List<DateSlot> mDates;
    /**
     * Minutes added to a slot's start to get its end time; 60 unless setDuration changes it.
     */
    private int mMassageDuration = 60;
    private LocalDateFormatter mDateFormatter = new ShortFriendlyLocalDateFormatter();
    /**
     * Read only when the start picker is filled, so a replacement must be set before setTimeSlots.
     */
    private TimeFormatter mTimeFormatter = new StartTimeFormatter();
    /**
     * Read when the pickers are built and in getMassageTime; set it before setTimeSlots for the
     * end picker to be hidden.
     */
    private boolean mEndTimeVisible = true;
    private Map<Integer, Boolean> layoutTracker = new HashMap<>();

    @Nullable @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        // The inflated view takes its layout params from container but is not attached to it; the
        // fragment manager adds the returned view.
        final View view = inflater.inflate(R.layout.fragment_availability, container, false);

        mInstructions = view.findViewById(R.id.instructions);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mPickerLayout = view.findViewById(R.id.picker_layout);

        return view;
    }


    /**
     * When loading ends, the instructions come back only if the progress bar is still showing.
     * After setTimeSlots has filled the pickers and hidden the bar, a later setLoading(false)
     * leaves the pickers in place.
     */
    public void setLoading(final boolean loading) {
        mLoading = loading;

        if (loading) {
            mProgressBar.setVisibility(View.VISIBLE);
            mInstructions.setVisibility(View.GONE);
            mPickerLayout.setVisibility(View.GONE);
        } else if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
            mInstructions.setVisibility(View.VISIBLE);
            mPickerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null clients skips the availability flag checks. The early returns set only the text and
     * leave visibility alone, so the host's later setLoading(false) brings the message into view.
     */
    public void setTimeSlots(final List<DateSlot> dates, AvailableClients clients) {
        final FragmentActivity activity = getActivity();
        User user = User.getUser();

        if (clients != null) {
            // Invite-only area and the user is not a beta member: mDates is emptied so validate
            // fails, and the message becomes a tappable request.
            if (clients.zeel_beta && !user.isBetaMember()) {
                String prompt = "sign up to ";
                // Users who already have an email address are not asked to sign up.
                if (user.hasEmailAddress()) {
                    prompt = "";
                }

                mDates = Lists.newArrayList();

                mInstructions.setText("Kneadly is currently invite-only in your area. Tap here to " +
                        prompt + "be added to the invite list.");
                mInstructions.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onRequestBeta();
                    }
                });

                return;
            } else if (!clients.zeel) {
                mDates = Lists.newArrayList();
                mInstructions.setText("Service not available in your area.");

                return;
            }
        }

        mDates = dates;

        if (mDates.isEmpty()) {
            // The host activity's type picks which empty message is shown.
            if (getActivity() instanceof BookChairMassageActivity) {
                mInstructions.setText("All time slots for this chair massage event are filled. " +
                        "Ask your administrator to notify you if any slots open up.");
            } else {
                mInstructions.setText("No Times Available");
            }
            return;
        }

        // New pickers are created on each call; the previous ones leave the layout through
        // removeAllViews below.
        mDayPicker = new NumberPicker(activity);

        mStartPicker = new NumberPicker(activity);
        mEndPicker = new NumberPicker(activity);

        // Blocks focus on each picker's inner text field, so values change by scrolling rather
        // than typing.
        mDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mStartPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if (!mEndTimeVisible) {
            mEndPicker.setVisibility(View.GONE);
        }

        // Order matters: the day picker needs its range before the time pickers read
        // mDayPicker.getValue() to choose that day's times.
        updateDayPicker();
        updateStartPicker();
        updateEndPicker();

        LinearLayout.LayoutParams pickerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // Margins are raw pixels and apply only to the start picker's container.
        pickerParams.leftMargin = 8;
        pickerParams.rightMargin = 8;

        mPickerLayout.removeAllViews();
        mPickerLayout.addView(mDayPicker);
        mPickerLayout.addView(buildPickerOverlayContainer(mStartPicker, null), pickerParams);
        mPickerLayout
                .addView(buildPickerOverlayContainer(mEndPicker, "must\nfinish by"));

        mInstructions.setVisibility(View.GONE);
        mPickerLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mDayPicker.setOnValueChangedListener(this);
        mStartPicker.setOnValueChangedListener(this);
        mEndPicker.setOnValueChangedListener(this);

        // On a booking screen opened with a startTime extra, the earlier choice is restored. The
        // day matching the start date is selected, its time pickers are rebuilt, and the start and
        // end slots nearest the extras are picked. endTime is read as a DateTime too, so it must
        // accompany startTime.
        if ((getActivity() instanceof BookingActivity) && getActivity().getIntent().hasExtra("startTime")) {
            DateTime startTime = (DateTime) getActivity().getIntent().getSerializableExtra("startTime");
            DateTime endTime = (DateTime) getActivity().getIntent().getSerializableExtra("endTime");

            for (int i = 0; i < mDates.size(); i++) {
                if (mDates.get(i).getLocalDate().isEqual(startTime.toLocalDate())) {
                    mDayPicker.setValue(i);
                    updateStartPicker();
                    updateEndPicker();
                    findClosestTimeInPicker(true);
                    findClosestTimeInPicker(false);
                }
            }
        }
    }


    /**
     * Stacks the picker and an inflated descriptor label in one FrameLayout so the label overlays
     * the picker. A null text keeps the label's text from the layout.
     */
    private ViewGroup buildPickerOverlayContainer(NumberPicker picker, String text) {
        FrameLayout pickerLayout = new FrameLayout(getContext());
        pickerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));

        pickerLayout.addView(picker);
        TextView  descriptor = (TextView) getActivity().getLayoutInflater().inflate(R.layout.availability_descriptor, null);
        if (text != null) ((TextView)descriptor.findViewById(R.id.descriptor_text)).setText(text);
        pickerLayout.addView(descriptor);

        // The label height follows the end picker's height. It is read in a global layout listener
        // because the height is only known once layout has run.
        ViewTreeObserver vto = mEndPicker.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams layoutParams = descriptor.getLayoutParams();
                    // One third of the picker's height, for example 90 px for a 270 px picker;
                    // set only when it changes, as setting it lays the window out again.
                    if (layoutParams.height == mEndPicker.getHeight() / 3) return;
                    layoutParams.height = mEndPicker.getHeight() / 3;
                    descriptor.setLayoutParams(layoutParams);
                    descriptor.setBackgroundColor(Color.WHITE);
                }
            });
        }

        return pickerLayout;
    }

    /**
     * Selects the slot on the current day whose time of day is nearest the startTime or endTime
     * extra; for the end picker, each slot's start plus mMassageDuration is compared. Example:
     * searching 2:00 PM against slots at 1:00, 1:30 and 2:15 PM gives distances of 60, 30 and 15
     * minutes, so index 2 wins. Ties keep the earlier slot because only a strictly smaller
     * distance replaces the best.
     */
    private void findClosestTimeInPicker(boolean startPicker) {
        LocalDateTime searchTime;
        if (startPicker) {
            searchTime = ((DateTime)getActivity().getIntent().getSerializableExtra("startTime")).toLocalDateTime();
        } else {
            searchTime = ((DateTime)getActivity().getIntent().getSerializableExtra("endTime")).toLocalDateTime();
        }

        List<TimeSlot> timeSlots = mDates.get(mDayPicker.getValue()).times;
        int closestTimeIndex = 0;
        int closestDistance = Integer.MAX_VALUE;

        for (int i=0;i<timeSlots.size();i++) {
            TimeSlot check = timeSlots.get(i);
            DateTime start = check.start;
            if (!startPicker) {
                start = check.start.plusMinutes(mMassageDuration);
            }
            // Only milliseconds into the day are compared, so the dates themselves play no part.
            int distance = Math.abs(start.toLocalDateTime().getMillisOfDay() - searchTime.getMillisOfDay());

            if (distance < closestDistance) {
                closestDistance = distance;
                closestTimeIndex = i;
            }
        }

        if (startPicker) {
            mStartPicker.setValue(closestTimeIndex);
        } else {
            mEndPicker.setValue(closestTimeIndex);
        }
    }


    /**
     * If startFlow reports the verification flow has begun, nothing more happens here. Otherwise
     * beta access is requested directly, with the progress bar shown until the call finishes.
     */
    private void onRequestBeta() {
        Bundle extras = new Bundle();

        extras.putSerializable("prompt", VerifyActivity.SignupPrompt.MASSAGE);
        boolean started = VerifyActivity.startFlow(getActivity(), getFragmentManager(), extras, VerificationStep.ACCOUNT1);
        if (started) {
            return;
        }

        setLoading(true);
        Api.requestBeta(new ApiHandler(getActivity()) {
            // The thank-you text is set whatever the error argument holds, and the click listener
            // is removed so this message cannot send the request again.
            @Override public void response(Response response, String error) {
                mInstructions.setText("Thanks! We'll notify you when we've added you to the " +
                        "invite-only list for your area. We look forward to bringing you " +
                        "Massage On Demand\u00ae soon.");
                mInstructions.setOnClickListener(null);
            }

            @Override
            public void onFinished() {
                // The progress bar was made visible by setLoading(true), so this brings the
                // updated instructions back into view.
                setLoading(false);
            }
        });
    }


    /**
     * May be called before the pickers exist; setTimeSlots then uses the stored duration when it
     * builds the end labels. Rebuilding resets the end selection to index 4 or the last slot.
     */
    public void setDuration(int duration) {
        mMassageDuration = duration;
        if (mEndPicker != null) {
            updateEndPicker();
        }
    }


    /**
     * Fails, and highlights the fragment's view, when no slots were ever set, none are available
     * or a load is in progress.
     */
    public boolean validate() {
        if ((mDates == null) || mDates.isEmpty() || mLoading) {
            ColorErrorAnimation.highlight(getView());
            return false;
        }

        return true;
    }


    public void setLocalDateFormatter(@NonNull LocalDateFormatter formatter) {
        mDateFormatter = formatter;
    }

    public void setTimeFormatter(@NonNull TimeFormatter formatter) {
        mTimeFormatter = formatter;
    }

    public void setEndTimeVisible(boolean visible) {
        mEndTimeVisible = visible;
    }


    private void updateDayPicker() {
        final List<String> currDates = Lists.newArrayList();

        for (DateSlot dateSlot : mDates) {
            // Day labels come from each slot's preformatted short date field.
            currDates.add(dateSlot.date_formated_short);
        }

        setValues(mDayPicker, currDates);
    }

    private void updateStartPicker() {
        final List<TimeSlot> timeSlots = mDates.get(mDayPicker.getValue()).times;
        final List<String> startTimes = Lists.newArrayList();

        for (TimeSlot timeSlot : timeSlots) {
            startTimes.add(mTimeFormatter.format(timeSlot));
        }

        setValues(mStartPicker, startTimes);
    }

    private void updateEndPicker() {
        final List<TimeSlot> timeSlots = mDates.get(mDayPicker.getValue()).times;
        final List<String> endTimes = Lists.newArrayList();

        for (TimeSlot timeSlot : timeSlots) {
            // An end label is the slot start plus the duration: a 2:30 PM slot with 60 minutes
            // reads 3:30 PM.
            endTimes.add(timeSlot.start.plusMinutes(mMassageDuration).toLocalTime().toString("h:mm a"));
        }

        setValues(mEndPicker, endTimes);
        // Defaults the end to the fifth slot, or to the last when there are fewer; with three
        // slots the max value is 2, so index 2.
        mEndPicker.setValue(Math.min(4, mEndPicker.getMaxValue()));
    }


    private void setValues(NumberPicker picker, List<String> values) {
        // Displayed values are cleared before the range changes so the old array never has to fit
        // the new range. They are set again once min and max match the new list: values 0 to size
        // - 1, with no wrapping.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.size() - 1);
        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(values.toArray(new String[values.size()]));
    }


    /**
     * Both ids index the selected day's times. The end id is the slot whose start the end picker
     * shows shifted by the duration.
     */
    public int getStartTimeId() {
        return mDates.get(mDayPicker.getValue()).times.get(mStartPicker.getValue()).id;
    }

    public int getEndTimeId() {
        return mDates.get(mDayPicker.getValue()).times.get(mEndPicker.getValue()).id;
    }


    /**
     * Runs the delayed picker checks below on the thread that created the fragment.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onValueChange(final NumberPicker picker, final int oldIndex, final int newIndex) {
        // A new day rebuilds both lists and puts both pickers on the first slot, which overrides
        // the end default set by updateEndPicker.
        if (picker == mDayPicker) {
            updateStartPicker();
            updateEndPicker();
            mStartPicker.setValue(0);
            mEndPicker.setValue(0);
        } else if (picker == mStartPicker) {
            // Removing before posting restarts the 500 ms wait, so a quick run of scrolls leads to
            // one check after the last.
            mHandler.removeCallbacks(validateEndPicker);
            mHandler.postDelayed(validateEndPicker, 500);
        } else if (picker == mEndPicker) {
            mHandler.removeCallbacks(validateStartPicker);
            mHandler.postDelayed(validateStartPicker, 500);
        }
    }

    /**
     * After the end picker moves, an end before the start pulls the start back to it; start 5 and
     * end 2 set start to 2.
     */
    private final Runnable validateStartPicker = new Runnable() {
        @Override
        public void run() {
            if (mStartPicker.getValue() > mEndPicker.getValue()) {
                mStartPicker.setValue(mEndPicker.getValue());
            }
        }
    };

    /**
     * After the start picker moves, an end before the start is pushed up to the start, capped at
     * the last end slot; start 6 and end 3 set end to 6.
     */
    private final Runnable validateEndPicker = new Runnable() {
        @Override
        public void run() {
            if (mStartPicker.getValue() > mEndPicker.getValue()) {
                final int value = Math.min(mStartPicker.getValue(), mEndPicker.getMaxValue());
                mEndPicker.setValue(value);
            }
        }
    };


    /**
     * The day label comes from FriendlyPrefixLocalDateFormatter. It is followed either by a range
     * running from the start slot to the end slot's start plus the duration, or by "at" and the
     * start time when the end picker is hidden.
     */
    public String getMassageTime() {
        final DateSlot date = mDates.get(mDayPicker.getValue());
        final DateTime start = date.times.get(mStartPicker.getValue()).start;
        String formatter = new FriendlyPrefixLocalDateFormatter().format(date.getLocalDate());
        if (mEndTimeVisible) {
            final DateTime end = date.times.get(mEndPicker.getValue()).start
                    .plusMinutes(mMassageDuration);
            return formatter + " " + TimeFormat.formatTimeRange(start.toLocalTime(), end.toLocalTime());
        } else {
            return formatter + " at " + start.toString("h:mm a");
        }
    }



    public static interface LocalDateFormatter {
        public String format(LocalDate localDate);
    }

    /**
     * Today and tomorrow are fixed when the instance is created, so labels are relative to that
     * day. Later dates before today plus 7 days get the weekday name, and others get the short
     * month and day. Tomorrow is matched first, so it never shows as a weekday.
     */
    public static class FriendlyPrefixLocalDateFormatter implements LocalDateFormatter {
        LocalDate today = new LocalDate();
        LocalDate tomorrow = today.plusDays(1);
        @Override
        public String format(LocalDate localDate) {
            if (localDate.isEqual(today)) {
                return "Today";
            }

            if (localDate.isEqual(tomorrow)) {
                return "Tomorrow";
            }

            if (localDate.isAfter(today) && localDate.isBefore(today.plusDays(7))) {
                return localDate.toString("EEEE");
            }

            return localDate.toString("MMM d");
        }
    }

    /**
     * Same today and tomorrow labels, without the weekday range.
     */
    public static class ShortFriendlyLocalDateFormatter implements LocalDateFormatter {
        LocalDate today = new LocalDate();
        LocalDate tomorrow = today.plusDays(1);

        @Override
        public String format(LocalDate localDate) {
            if (localDate.isEqual(today)) {
                return "Today";
            }

            if (localDate.isEqual(tomorrow)) {
                return "Tomorrow";
            }

            return localDate.toString("MMM d");
        }
    }


    public static interface TimeFormatter {
        public String format(TimeSlot timeSlot);
    }

    /**
     * Shows the start time only, on a 12-hour clock.
     */
    public static class StartTimeFormatter implements TimeFormatter {
        @Override
        public String format(TimeSlot timeSlot) {
            return timeSlot.start.toString("h:mm a");
        }
    }

    public static class TimeRangeFormatter implements TimeFormatter {
        @Override
        public String format(TimeSlot timeSlot) {
            String timeRange = "";
            // Hour divided by 12 is 0 before noon and 1 after, so AM/PM is written once when both
            // ends share a half of the day. 9:00 to 10:00 AM gives "9:00–10:00 AM", while 11:30 AM
            // to 12:30 PM keeps both markers.
            if (timeSlot.start.getHourOfDay() / 12 == timeSlot.end.getHourOfDay() / 12) {
                timeRange += timeSlot.start.toString("h:mm") + "\u2013" + timeSlot.end.toString("h:mm a");
            } else {
                timeRange += timeSlot.start.toString("h:mm a") + "\u2013" + timeSlot.end.toString("h:mm a");
            }
            return timeRange;
        }
    }
}
