/*
 * Shows one massage of a booking as a card with a type selector and rows for therapist gender,
 * duration and recipient, and holds the chosen values. Setters store values in fields and update
 * the rows only once onCreateView has inflated them, so a host can configure a card before it is
 * shown. Each row opens a dialog that gets the card's fragment tag under "massageTag"; when the
 * user chooses, the dialog finds the card through the fragment manager and calls its setter.
 * Duration and gender can be forwarded to one other card, and both are written back to the shared
 * User as new defaults.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.ImmutableBiMap;
import com.squareup.picasso.Picasso;
import com.drarolia.api.User;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ZeelPerson;
import com.drarolia.consumer.data.ZeelServiceType;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.settings.EditPersonActivity;
import com.drarolia.consumer.util.CircleTransformation;
import com.drarolia.consumer.GfxUtils;

import java.util.ArrayList;
import java.util.List;

// Note the bad naming: MassageCardFragment contains a single massage, of which there can be many.
public class MassageCardFragment extends Fragment {
    /**
     * The chosen values. A zero duration or a null gender or person means unset, so onCreateView
     * falls back to saved state and then to the User's defaults.
     */
    private int mDuration;
    private GenderPreference mGenderPreference;
    private ZeelPerson mPerson;
    private String mPersonNotes;

    private MassageTypeSelectorAlt mMassageTypeSelector;
    private View mPersonRow;
    private View mSpecificTherapistRow;
    private View mGenderRow;
    private View mDurationRow;
    /**
     * Selector index for the massage type, mapped in getMassageType and setMassageType: 0 Swedish,
     * 1 DeepTissue, 2 Prenatal, 3 Sports, 4 Sleep.
     */
    private int mMassageTypePage;
    /**
     * Another card that receives each gender or duration change made on this one. Null means
     * nothing is forwarded.
     */
    private MassageCardFragment mPropagateGender;
    private MassageCardFragment mPropagateDuration;
    private ImageButton mDelete;
    private TextView mTitleView;
    /**
     * View settings are kept in fields so setters called before onCreateView still take effect
     * when the views are inflated.
     */
    private String mTitle = "Massage";
    private FragmentStatePagerAdapter mVideoAdapter;
    private int mDeleteVisibility = View.GONE;
    private boolean mDurationEnabled = true;
    private boolean mGenderEnabled = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_massage_2, container, false);

        // Views
        mMassageTypeSelector = view.findViewById(R.id.typeSelector);
        mGenderRow = view.findViewById(R.id.row_gender);
        mDurationRow = view.findViewById(R.id.row_duration);
        mPersonRow = view.findViewById(R.id.row_person);
        mSpecificTherapistRow = view.findViewById(R.id.row_specific);
        mTitleView = view.findViewById(R.id.title);
        mDelete = view.findViewById(R.id.delete);
        // The stored settings are applied here because setTitle, setDeleteVisible and the enable
        // setters may have run while these views were still null.
        mDelete.setVisibility(mDeleteVisibility);

        mTitleView.setText(mTitle);
        mGenderRow.setEnabled(mGenderEnabled);
        mDurationRow.setEnabled(mDurationEnabled);

        GfxUtils.getScreenWidth(getActivity());

        BookingActivity.getLabelForRow(mGenderRow).setText("Therapist");
        BookingActivity.getLabelForRow(mDurationRow).setText("Duration");
        BookingActivity.getLabelForRow(mPersonRow).setText("Massage for");

        mGenderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
            }
        });

        mDurationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDurationDialog();
            }
        });

        mPersonRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersonDialog();
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelete();
            }
        });

        // Initial values
        if (savedInstanceState == null) {
            // On a first creation an empty bundle lets every lookup below return its default.
            savedInstanceState = new Bundle();
        }
        User user = User.getUser();
        // Values set on the fields before the view existed win over saved state, and saved state
        // wins over the User's defaults. Each path goes through the setter, so the row shows the
        // value and the User default is written back.
        if (mDuration != 0) {
            setDuration(mDuration);
        } else {
            setDuration(savedInstanceState.getInt("duration", user.getDefaultDuration()));
        }
        if (mGenderPreference != null) {
            setGenderPreference(mGenderPreference);
        } else {
            // Gender is saved as an enum ordinal, so the GenderPreference order must not change
            // between save and restore. For example, a saved 2 maps back to values()[2].
            setGenderPreference(GenderPreference.values()[savedInstanceState.getInt("gender", user.getGenderPreference().ordinal())]);
        }
        if (mPerson != null) {
            setPerson(mPerson);
        } else {
            setPerson((ZeelPerson) savedInstanceState.getSerializable("person"));
        }
        // Notes come only from saved state. No method of this class sets them otherwise.
        mPersonNotes = savedInstanceState.getString("personNotes");

        //check if there pinned massage
        if (getActivity() instanceof BookingActivity) {
            // A massage type chosen by a deep link overrides the selector's starting page.
            ZeelServiceType pinnedDeeplinkMassageType = ((BookingActivity)getActivity()).getMassageTypeSetViaDeeplink();
            if (pinnedDeeplinkMassageType != null) {
                setMassageType(pinnedDeeplinkMassageType);
            }
        }

        // When the host intent carries "bookingSpecific", the massage is booked with one
        // therapist. The therapist row then replaces the gender row and shows the therapist from
        // "specificTherapistObject".
        boolean onsiteBookingWithTherapist = getActivity() instanceof BookingActivity && getActivity().getIntent() != null
                && getActivity().getIntent().hasExtra("bookingSpecific");
        if (onsiteBookingWithTherapist) {
            mSpecificTherapistRow.setVisibility(View.VISIBLE);
            mGenderRow.setVisibility(View.GONE);

            ZeelTherapist therapist = (ZeelTherapist) getActivity().getIntent().getSerializableExtra("specificTherapistObject");

            if (therapist != null) {
                ((TextView)mSpecificTherapistRow.findViewById(R.id.therapist_name)).setText(therapist.getFullName());
                ImageView therapistAvatar = mSpecificTherapistRow.findViewById(R.id.therapist_avatar);
                // Picasso loads the avatar and crops it to a circle. With a null or empty avatar
                // URL a bundled drawable is shown instead.
                if (therapist.getAvatar() != null && !therapist.getAvatar().isEmpty()) {
                    Picasso.with(getContext()).load(therapist.getAvatar()).transform(new CircleTransformation(30, 4)).into(therapistAvatar);
                } else {
                    therapistAvatar.setImageResource(R.drawable.zoe_01);
                }
            }

        } else {
            mSpecificTherapistRow.setVisibility(View.GONE);
            mGenderRow.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Casts the host to BookingActivity, which removes this card from the booking.
     */
    private void onDelete() {
        ((BookingActivity) getActivity()).removeMassage(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys that onCreateView reads back.
        outState.putInt("gender", mGenderPreference.ordinal());
        outState.putInt("duration", mDuration);
        outState.putSerializable("person", mPerson);
        outState.putString("personNotes", mPersonNotes);
    }

    public ZeelServiceType getMassageType() {
        // Reads the selector on each call, so the result follows the page currently shown. Any
        // index outside 0 to 4 gives null.
        mMassageTypePage = mMassageTypeSelector.getSelectedIndex();

        if (mMassageTypePage == 0) {
            return ZeelServiceType.Swedish;
        } else if (mMassageTypePage == 1) {
            return ZeelServiceType.DeepTissue;
        } else if (mMassageTypePage == 2) {
            return ZeelServiceType.Prenatal;
        } else if (mMassageTypePage == 3) {
            return ZeelServiceType.Sports;
        } else if (mMassageTypePage == 4) {
            return ZeelServiceType.Sleep;
        }

        return null;
    }

    public void setMassageType(ZeelServiceType massageType) {
        // A type outside these five cases leaves mMassageTypePage as it was, so the selector
        // returns to the previous page.
        if (massageType == ZeelServiceType.Swedish) mMassageTypePage = 0;
        if (massageType == ZeelServiceType.DeepTissue) mMassageTypePage = 1;
        if (massageType == ZeelServiceType.Prenatal) mMassageTypePage = 2;
        if (massageType == ZeelServiceType.Sports) mMassageTypePage = 3;
        if (massageType == ZeelServiceType.Sleep) mMassageTypePage = 4;

        mMassageTypeSelector.setSelectedIndex(mMassageTypePage);
    }

    /**
     * First forwards to the linked card, which may forward again. It then saves the value as the
     * User's default duration, shows it in the row if the row exists, and calls updateDuration on
     * the host BookingActivity.
     */
    public void setDuration(int duration) {
        mDuration = duration;
        if (mPropagateDuration != null) {
            mPropagateDuration.setDuration(duration);
        }
        User.getUser().setDefaultDuration(duration);
        if (mDurationRow != null) {
            BookingActivity.getValueForRow(mDurationRow).setText(mDuration + " mins");
        }
        BookingActivity activity = (BookingActivity) getActivity();
        if (activity != null) {
            activity.updateDuration();
        }
    }

    /**
     * Follows the same order as setDuration: forward, save as the User's default, then show the
     * preference's text in the gender row if that row is inflated.
     */
    public void setGenderPreference(GenderPreference preference) {
        mGenderPreference = preference;
        if (mPropagateGender != null) {
            mPropagateGender.setGenderPreference(preference);
        }
        User.getUser().setGenderPreference(preference);
        if (mGenderRow != null) {
            BookingActivity.getValueForRow(mGenderRow).setText(preference.getText());
        }
    }

    public void setPerson(ZeelPerson person) {
        mPerson = person;
        if (mPersonRow != null) {
            BookingActivity.getValueForRow(mPersonRow).setText(person.getFullName());
        }
    }

    private void showDurationDialog() {
        Bundle args = new Bundle();
        args.putString("massageTag", getTag());
        DurationDialog dialog = new DurationDialog();
        dialog.setArguments(args);
        // Only 60, 75 and 90 minutes have radio buttons. Any other duration opens the dialog with
        // nothing checked.
        if (mDuration == 60) {
            dialog.setCheckedId(R.id.duration_60_mins);
        } else if (mDuration == 75) {
            dialog.setCheckedId(R.id.duration_75_mins);
        } else if (mDuration == 90) {
            dialog.setCheckedId(R.id.duration_90_mins);
        }
        dialog.show(getFragmentManager(), "durationDialog");
    }

    public void showGenderDialog() {
        Bundle args = new Bundle();
        args.putString("massageTag", getTag());
        GenderDialog dialog = new GenderDialog();
        dialog.setArguments(args);
        dialog.setSelection(mGenderPreference);
        dialog.show(getFragmentManager(), "genderDialog");

        // Tells the host BookingActivity that the gender dialog has now been shown.
        if (getActivity() instanceof BookingActivity) {
            ((BookingActivity)getActivity()).genderDialogAlreadyShown = true;
        }
    }

    public void showGenderDialogWithContinueButton() {
        Bundle args = new Bundle();
        args.putString("massageTag", getTag());
        // This flag keeps the dialog open after a choice and swaps the negative button for a
        // Continue button; see GenderDialog.
        args.putBoolean(GenderDialog.FIRST_TIME_BOOKING_SELECTOR, true);
        GenderDialog dialog = new GenderDialog();
        dialog.setArguments(args);
        dialog.setSelection(mGenderPreference);
        dialog.show(getFragmentManager(), "genderDialog");

        if (getActivity() instanceof BookingActivity) {
            ((BookingActivity)getActivity()).genderDialogAlreadyShown = true;
        }
    }

    private void showPersonDialog() {
        Bundle args = new Bundle();
        args.putString("massageTag", getTag());
        // The card's position picks the extra choice: the first card may be for the user, and
        // later cards may be for a guest. The flags are checked again in PersonDialog.onStart.
        int index = ((BookingActivity) getActivity()).getIndexOfCard(this);
        if (index == 0) {
            args.putBoolean("includeMe", true);
        }
        if (index > 0) {
            args.putBoolean("includeGuest", true);
        }
        PersonDialog dialog = new PersonDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "personDialog");
    }

    public void setPropagateGender(MassageCardFragment propagateGender) {
        mPropagateGender = propagateGender;
        // Linking pushes this card's current gender to the target at once, so both start out
        // equal. Later changes reach the target through setGenderPreference.
        if (propagateGender != null && mGenderPreference != null) {
            propagateGender.setGenderPreference(mGenderPreference);
        }
    }

    public void setPropagateDuration(MassageCardFragment propagateDuration) {
        mPropagateDuration = propagateDuration;
        // Same as setPropagateGender, but a duration of zero means unset and is not pushed.
        if (propagateDuration != null && mDuration != 0) {
            propagateDuration.setDuration(mDuration);
        }
    }

    public void setTitle(String title) {
        mTitle = title;

        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setGenderEnabled(boolean genderEnabled) {
        mGenderEnabled = genderEnabled;

        if (mGenderRow != null) {
            mGenderRow.setEnabled(genderEnabled);
        }
    }

    public void setDurationEnabled(boolean durationEnabled) {
        mDurationEnabled = durationEnabled;

        if (mDurationRow != null) {
            mDurationRow.setEnabled(durationEnabled);
        }
    }

    public void setDeleteVisible(boolean deleteVisible) {
        // Stored as a visibility constant so onCreateView can apply it directly.
        mDeleteVisibility = deleteVisible? View.VISIBLE : View.GONE;

        if (mDelete != null) {
            mDelete.setVisibility(mDeleteVisibility);
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public GenderPreference getGenderPreference() {
        return mGenderPreference;
    }

    public ZeelPerson getPerson() {
        return mPerson;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static class DurationDialog extends RadioButtonDialogFragment {
        public DurationDialog() {
            super("Massage Duration");
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.dialog_duration;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId, int index) {
            String massageTag = getArguments().getString("massageTag");
            MassageCardFragment massageCardFragment = (MassageCardFragment) getFragmentManager()
                    .findFragmentByTag(massageTag);
            // The index of the checked button maps to minutes in steps of 15: index 0 gives 60, 1
            // gives 75 and 2 gives 90, matching the ids checked in showDurationDialog.
            massageCardFragment.setDuration(60 + index * 15);
            dismiss();
        }
    }

    public static class GenderDialog extends RadioButtonDialogFragment {
        /**
         * Maps radio button ids to preferences in both directions: forward to read a click,
         * inverse to preselect in setSelection. An ImmutableBiMap rejects duplicate keys or
         * values, so each id and each preference appears once.
         */
        ImmutableBiMap<Integer, GenderPreference> map = ImmutableBiMap.of(
                R.id.either_gender,
                GenderPreference.Both,
                R.id.female_only,
                GenderPreference.Female,
                R.id.female_preferred,
                GenderPreference.FemalePreferred,
                R.id.male_only,
                GenderPreference.Male,
                R.id.male_preferred,
                GenderPreference.MalePreferred
        );

        public GenderDialog() {
            super("Therapist Gender");
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.dialog_therapist_gender;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId, int index) {
            GenderPreference preference = map.get(checkedId);
            String massageTag = getArguments().getString("massageTag");
            MassageCardFragment massageCardFragment = (MassageCardFragment) getFragmentManager()
                    .findFragmentByTag(massageTag);

            massageCardFragment.setGenderPreference(preference);

            // In first-time mode the dialog stays open after a choice, so the user confirms with
            // Continue.
            if (getArguments().containsKey(FIRST_TIME_BOOKING_SELECTOR)) {
                return;
            } else {
                dismiss();
            }
        }

        public void setSelection(GenderPreference preference) {
            setCheckedId(map.inverse().get(preference));
        }

        public static final String FIRST_TIME_BOOKING_SELECTOR = "firstTimeBookingSelector";

        @Override
        public void additionalDialogBuilderFn(MaterialDialog.Builder builder) {
            // Only in first-time mode: removes the negative button and labels the positive one
            // Continue. A click on Continue reaches the activity only when the host is a
            // BookingActivity.
            if (getArguments().containsKey(FIRST_TIME_BOOKING_SELECTOR)) {
                // remove the negative button
                builder.negativeText(null);
                builder.positiveText("Continue");

                if (getActivity() instanceof BookingActivity) {
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            BookingActivity bookingActivity = (BookingActivity) GenderDialog.this.getActivity();
                            bookingActivity.onContinueInGenderDialogClicked();
                        }
                    });
                }
            }
        }
    }

    public static class PersonDialog extends AlertDialogFragment {
        /**
         * Editing and adding both use this code, so onActivityResult handles either result the
         * same way.
         */
        private static final int REQUEST_NEW_PERSON = 1;
        private ViewGroup mRows;

        public PersonDialog() {
            super("Massage for…");
        }

        @Override
        public void onStart() {
            super.onStart();

            Bundle args = getArguments();
            User user = User.getUser();
            List<ZeelPerson> persons = new ArrayList<>();

            // These flags come from showPersonDialog. A missing flag reads as false, so a card
            // gets the user, a guest or neither.
            boolean includeMe = args.getBoolean("includeMe");
            if (includeMe) {
                persons.add(user.toPerson());
            }

            boolean includeGuest = args.getBoolean("includeGuest");
            if (includeGuest) {
                persons.add(ZeelPerson.guest());
            }
            // The persons from getFilteredOutPersons follow. Each row is chosen with a tap and
            // edited with a long press.
            persons.addAll(user.getFilteredOutPersons());

            // Rows are rebuilt on every start, for example on return from EditPersonActivity, and
            // clearing first prevents duplicate rows.
            mRows.removeAllViews();
            for (final ZeelPerson person : persons) {
                View row = addRow(person.getDisplayName(), R.drawable.ic_account_circle_grey600_36dp);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelectPerson(person);
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        onEditPerson(person);
                        return true;
                    }
                });
            }

            // The last row opens EditPersonActivity with no person, to create one.
            View row = addRow("Add Person", R.drawable.ic_add_circle_grey600_36dp);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNewPerson();
                }
            });
        }

        @Override
        protected View createView(LayoutInflater inflater) {
            View view = super.createView(inflater);
            // Keeps the row container for addRow and onStart.
            mRows = view.findViewById(R.id.persons);
            return view;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.dialog_person;
        }

        private void onEditPerson(ZeelPerson person) {
            Intent intent = new Intent(getActivity(), EditPersonActivity.class);
            intent.putExtra("person", person);
            startActivityForResult(intent, REQUEST_NEW_PERSON);
        }

        private void onNewPerson() {
            Intent intent = new Intent(getActivity(), EditPersonActivity.class);
            startActivityForResult(intent, REQUEST_NEW_PERSON);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            String massageTag = getArguments().getString("massageTag");
            MassageCardFragment massageCardFragment = (MassageCardFragment) getFragmentManager()
                    .findFragmentByTag(massageTag);

            // Only a successful result updates the card and closes the dialog. A cancelled edit
            // leaves the dialog open.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_NEW_PERSON) {
                    ZeelPerson person = (ZeelPerson) data.getSerializableExtra("person");
                    massageCardFragment.setPerson(person);
                    dismiss();
                }
            }
        }

        private void onSelectPerson(ZeelPerson person) {
            String massageTag = getArguments().getString("massageTag");
            MassageCardFragment massageCardFragment = (MassageCardFragment) getFragmentManager()
                    .findFragmentByTag(massageTag);
            massageCardFragment.setPerson(person);
            dismiss();
        }

        private View addRow(String text, int resId) {
            // Inflated against mRows to get its layout parameters but not attached, because
            // addView below attaches it.
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_person, mRows, false);
            TextView textView = row.findViewById(android.R.id.text1);
            ImageView imageView = row.findViewById(R.id.icon);

            textView.setText(text);
            imageView.setImageResource(resId);

            mRows.addView(row);
            return row;
        }
    }
}
