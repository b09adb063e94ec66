/*
 * Assembles a massage order from three parts on one screen: a list of card fragments, one address
 * fragment and an AvailabilityFragment. Cards are kept in mCards in display order and are
 * re-collected from the fragment manager after a restore; every change to the cards ends in
 * updateCards, which renumbers them and pushes the total duration to the availability fragment.
 * The address fragments call updateAvailabilities with a zip; its handler fills or replaces the
 * time list. Review passes through a one-time gender prompt and validation, then builds a
 * ZeelMassageOrder from the cards, the address and the chosen time.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.DateSlot;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelPerson;
import com.drarolia.consumer.data.ZeelServiceType;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.preferences.ZeelPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The old booking flow: one MassageCardFragment per massage (back to back when there are several),
 * the address (the saved one when the user has a default address, else the address form), and a
 * time from the availabilities for the address's zip; Review opens ReviewActivity with the order.
 * Extras: "bookingSpecific" with "specificTherapistObject" books that therapist, "startTime" and
 * "endTime" preselect a time (read by AvailabilityFragment), and "massageType" pins the type.
 * Layout activity_booking: toolbar, cardsContainer, button_add, location (the address fragment's
 * container), metrogroupUnavailableTopContainer with metrogroupUnavailableTitle and
 * additionalContentContainer, availabilityFragmentContainer holding the AvailabilityFragment
 * availability, and review.
 */
public class BookingActivity extends MainActivitySimple {

    /**
     * Set once any gender dialog has been shown; until then Review first asks for the gender.
     */
    public boolean genderDialogAlreadyShown;

    /**
     * Display order, which also gives the massage numbers and the order of appointments in the
     * order; the first entry is the user's own card.
     */
    private final List<MassageCardFragment> mCards = new ArrayList<>();
    /**
     * Numbers the card tags, so a tag is never reused after a card is removed.
     */
    private int mNextCardNumber;
    /**
     * Found by the "address" tag, whether this run added it or the fragment was restored.
     */
    private Fragment mAddressFragment;
    /**
     * Looked up from the layout by id; several methods check it for null before use.
     */
    private AvailabilityFragment mAvailability;

    /**
     * A booking row (massage card, address form) holds a label and a value TextView.
     */
    public static TextView getLabelForRow(View row) {
        // Both lookups return null if the row lacks the id.
        return row.findViewById(R.id.label);
    }

    public static TextView getValueForRow(View row) {
        return row.findViewById(R.id.value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Book a Massage");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMassage();
            }
        });
        findViewById(R.id.review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReview();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // The availability fragment belongs to the layout, so it exists both on a fresh start and
        // after a restore.
        mAvailability = (AvailabilityFragment) fm.findFragmentById(R.id.availability);

        // Only a fresh start adds fragments; after a restore the fragment manager has already
        // recreated the address and card fragments.
        if (savedInstanceState == null) {
            Fragment address = ZeelPreferences.get().getDefaultAddress(User.getUser()) != null
                    ? new SavedAddressFragment() : new InlineAddressFragment();
            // commitNow makes the fragment findable by its tag a few lines below, before onCreate
            // returns.
            fm.beginTransaction().add(R.id.location, address, "address").commitNow();
            addMassage();
        } else {
            mNextCardNumber = savedInstanceState.getInt("nextCardNumber");
            genderDialogAlreadyShown = savedInstanceState.getBoolean("genderDialogAlreadyShown");
            // Restored cards come back in the fragment manager's order, which is taken as the
            // display order.
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof MassageCardFragment) {
                    mCards.add((MassageCardFragment) fragment);
                }
            }
        }
        // Runs on both paths, so the address fragment is set whether it was just added or
        // restored.
        mAddressFragment = fm.findFragmentByTag("address");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nextCardNumber", mNextCardNumber);
        outState.putBoolean("genderDialogAlreadyShown", genderDialogAlreadyShown);
    }

    /**
     * The first massage is for the user, later ones for a guest, until changed on the card.
     */
    private void addMassage() {
        MassageCardFragment card = new MassageCardFragment();
        // Only the first card defaults to the user; after removing the first card, a new card is
        // still a guest unless the list is empty.
        card.setPerson(mCards.isEmpty() ? User.getUser().toPerson() : ZeelPerson.guest());
        mCards.add(card);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.cardsContainer, card, "massage" + mNextCardNumber++)
                .commitNow();
        updateCards();
    }

    public void removeMassage(MassageCardFragment card) {
        mCards.remove(card);
        // The card is removed from the list before the fragment, so updateCards renumbers only the
        // cards that remain.
        getSupportFragmentManager().beginTransaction().remove(card).commitNow();
        updateCards();
    }

    public int getIndexOfCard(MassageCardFragment card) {
        // Returns -1 for a card that is not in the list.
        return mCards.indexOf(card);
    }

    /**
     * Cards are numbered when there are several, and the last one left cannot be removed.
     */
    private void updateCards() {
        for (int i = 0; i < mCards.size(); i++) {
            // With three cards the titles are "Massage 1" to "Massage 3"; with one card it is just
            // "Massage" and its delete button is hidden.
            mCards.get(i).setTitle(mCards.size() > 1 ? "Massage " + (i + 1) : "Massage");
            mCards.get(i).setDeleteVisible(mCards.size() > 1);
        }
        updateDuration();
    }

    /**
     * The massages run back to back, so the end times offered cover their total length.
     */
    public void updateDuration() {
        // For example, cards of 60 and 90 minutes give 150, the span the offered end times must
        // cover.
        int total = 0;
        for (MassageCardFragment card : mCards) {
            total += card.getDuration();
        }
        if (mAvailability != null) {
            mAvailability.setDuration(total);
        }
    }

    public ZeelServiceType getMassageTypeSetViaDeeplink() {
        // Null when the intent has no "massageType" extra.
        return (ZeelServiceType) getIntent().getSerializableExtra("massageType");
    }

    /**
     * Continue in the gender dialog that Review opened goes on with the review.
     */
    public void onContinueInGenderDialogClicked() {
        onReview();
    }

    /**
     * Loads the times for the zip. A suspended location replaces the times with its message
     * inline, and Review is disabled until another zip loads.
     */
    public void updateAvailabilities(String zip) {
        // Nothing is shown or loaded when the layout has no availability fragment.
        if (mAvailability == null) return;

        // Each lookup first clears the suspended state that an earlier zip may have left, then
        // shows the loading state.
        findViewById(R.id.review).setEnabled(true);
        findViewById(R.id.availabilityFragmentContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.metrogroupUnavailableTopContainer).setVisibility(View.GONE);
        mAvailability.setLoading(true);

        Api2.lookupAvailabilities(zip, new ApiHandler(this) {
            @Override
            public void response(Response response, String responseBody) {
                // response.dates is written back to JSON and read again as DateSlot[], converting
                // it to the typed slots; missing dates give null.
                DateSlot[] slots = User.gson().fromJson(User.gson().toJson(response.dates), DateSlot[].class);
                // A copy in an ArrayList, so the list can be changed after the array is converted.
                List<DateSlot> dates = slots == null ? new ArrayList<DateSlot>() : new ArrayList<>(Arrays.asList(slots));
                for (DateSlot date : dates) {
                    date.filterBlocked();
                    if (response.time != null) {
                        // Every slot is moved into the server's time zone when the answer carries
                        // a time; otherwise the slots keep the zone they were parsed with.
                        date.setDateTimeZone(response.time.getTimeZone());
                    }
                }
                // Also passes the answer's available_clients along with the slots.
                mAvailability.setTimeSlots(dates, response.available_clients);
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
                // A suspended-location error fills the inline container and is not shown as a
                // dialog; any other error takes the default dialog.
                if (!ReviewActivity.handleLocationSuspendedError(message,
                        (ViewGroup) findViewById(R.id.additionalContentContainer))) {
                    super.apiError(message, response);
                } else {
                    // Review stays disabled until the next updateAvailabilities call enables it
                    // again.
                    findViewById(R.id.review).setEnabled(false);
                    findViewById(R.id.availabilityFragmentContainer).setVisibility(View.GONE);
                    findViewById(R.id.metrogroupUnavailableTopContainer).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Runs on every outcome, so the loading state always ends.
                mAvailability.setLoading(false);
            }

            // The times answer carries no account sections, so the stored user is left alone.
            @Override
            protected boolean isSimpleRequest() {
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SavedAddressFragment starts its address picker from the activity, so the result is
        // handed on.
        if (mAddressFragment instanceof SavedAddressFragment) {
            // Only SavedAddressFragment receives the result; an inline address form gets nothing.
            mAddressFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onReview() {
        // The gender row is hidden when booking a named therapist, so there is nothing to ask.
        if (!genderDialogAlreadyShown && !getIntent().hasExtra("bookingSpecific")) {
            // There is always a first card, since updateCards hides the delete button when only
            // one card is left.
            mCards.get(0).showGenderDialogWithContinueButton();
            return;
        }
        // An invalid order stops here; the validators are expected to show their own messages.
        if (!validate()) return;

        Intent intent = new Intent(this, ReviewActivity.class);
        // The order travels as an intent extra, so ZeelMassageOrder must be storable in a Bundle.
        intent.putExtra("order", getOrder());
        startActivity(intent);
    }

    private boolean validate() {
        boolean valid = getAddress() != null;
        if (mAddressFragment instanceof InlineAddressFragment) {
            // For the inline form, its own validation replaces the null check on the address.
            valid = ((InlineAddressFragment) mAddressFragment).validate();
        }
        // The availability check comes first and always runs, so its messages appear even when the
        // address is invalid.
        return mAvailability.validate() && valid;
    }

    private ZeelAddress getAddress() {
        if (mAddressFragment instanceof InlineAddressFragment) {
            return ((InlineAddressFragment) mAddressFragment).getAddress();
        }
        // Any address fragment that is not the inline form is treated as the saved-address one.
        return ((SavedAddressFragment) mAddressFragment).getAddress();
    }

    private ZeelMassageOrder getOrder() {
        ZeelMassageOrder order = new ZeelMassageOrder();
        // Two or more cards make a consecutive order, one card a single order.
        order.type = mCards.size() > 1 ? ZeelOrderType.CONSECUTIVE : ZeelOrderType.SINGLE;
        for (MassageCardFragment card : mCards) {
            ZeelAppointmentOrder appointment = new ZeelAppointmentOrder();
            appointment.service = card.getMassageType();
            appointment.duration = card.getDuration();
            appointment.genderPreference = card.getGenderPreference();
            appointment.person = card.getPerson();
            order.appointments.add(appointment);
        }
        if (getIntent().hasExtra("bookingSpecific")) {
            // The therapist is read only when the "bookingSpecific" flag is present; otherwise any
            // therapist extra is ignored.
            order.specificTherapist = (ZeelTherapist) getIntent().getSerializableExtra("specificTherapistObject");
        }
        order.address = getAddress();
        // The ids and the time all come from the current selection in the availability fragment.
        order.startTimeId = mAvailability.getStartTimeId();
        order.endTimeId = mAvailability.getEndTimeId();
        order.time = mAvailability.getMassageTime();
        return order;
    }
}
