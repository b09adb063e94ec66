/*
 * Builds an address card with name, street, apartment, zip, parking notes, a
 * therapist-brings-table choice, stairs and pets, and assembles them into a ZeelAddress through
 * getAddress. The nested dialog fragments send choices back by finding this fragment through the
 * fragment manager, using the tag passed as "parentTag", and calling its setters. Table count,
 * stairs and parking values live in fields and are carried across recreation by
 * onSaveInstanceState and the saved bundle read in onCreateView. When the "can_use_autocomplete"
 * feature is on, the street and zip fields take no typing and open Places autocomplete, whose
 * result onActivityResult copies into the fields and place id. In a BookingActivity, a five-digit
 * zip refreshes availabilities and, when a name is present, saves the address to the server.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelPetType;
import com.drarolia.consumer.util.FeaturesHandler;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

public class InlineAddressFragment extends Fragment {

    private EditText mName;
    private EditText mAddressText;
    private EditText mApt;
    private EditText mZip;

    private Spinner mPets;

    private Button mParking;
    /**
     * Set from saved state, from setAddress or from the parking dialog's OK button, and read only
     * when building the address or reopening the dialog.
     */
    private String mParkingInstructions;
    private boolean mParkingRequired;

    /**
     * Zero means the therapist brings a table and shows "Yes". A positive count shows as "No (n
     * tables)".
     */
    private int mNumberOfTables;
    private View mTableRow;

    /**
     * An index from 0 to 3 into the stairs labels in setNumberOfStairs, also sent as the address
     * floor.
     */
    private int mNumberOfStairs;
    private View mStairsRow;

    /**
     * Reused and changed in place by getAddress, so fields the server put on it are kept. A save
     * response holding one address replaces it.
     */
    private ZeelAddress mAddress;
    private TextView mTitle;
    /**
     * Set only through setPlaceId, which the autocomplete result calls, and copied into place_id
     * by getAddress.
     */
    private String mPlaceId;
    public boolean autocompleteRunning = false;
    /**
     * Must match the check in onActivityResult. Because the activity starts the request, its
     * result arrives under this code.
     */
    private static int AUTOCOMPLETE_REQUEST_CODE = 10001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.card_location, container, false);
        mTitle = (TextView) layout.findViewById(R.id.title);
        mName = (EditText) layout.findViewById(R.id.name);
        mAddressText = (EditText) layout.findViewById(R.id.address);
        mApt = (EditText) layout.findViewById(R.id.apt);
        mZip = (EditText) layout.findViewById(R.id.zip);
        mParking = (Button) layout.findViewById(R.id.parking);
        mTableRow = layout.findViewById(R.id.row_tables);
        mStairsRow = layout.findViewById(R.id.row_stairs);
        mPets = (Spinner) layout.findViewById(R.id.row_pets);

        if(getActivity() instanceof ZeelotMembershipActivity) {
            mTitle.setText("Zeelot Address");
        }

        BookingActivity.getLabelForRow(mTableRow).setText("Therapist Brings Table");
        BookingActivity.getLabelForRow(mStairsRow).setText("Stairs");

        // An empty bundle lets the reads below fall back to defaults: 0 tables ("Yes"), 0 stairs
        // ("None"), null instructions and parking not required.
        Bundle savedState = savedInstanceState;

        if (savedInstanceState == null) {
            savedState = new Bundle();
        }
        // These setters write row text, so they must run after mTableRow and mStairsRow are found
        // above.
        setNumberOfTables(savedState.getInt("tables", 0));
        setNumberOfStairs(savedState.getInt("stairs", 0));

        mParkingInstructions = savedState.getString("parkingInstructions");
        mParkingRequired = savedState.getBoolean("parkingRequired");

        mParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showParkingDialog();
            }
        });

        mTableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTableDialog();
            }
        });

        mStairsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStairsDialog();
            }
        });

        PetsAdapter adapter = new PetsAdapter(getActivity());
        mPets.setAdapter(adapter);


        /*
          Once the zip has five digits, refresh availabilities for it and,
          when booking with a name given, save the address.
         */
        mZip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit that leaves exactly five characters, including setText from
                // setAddress and onActivityResult, so filled-in values also refresh and save.
                // Digits are not checked here.
                if(s.length() == 5) {
                    mParking.requestFocus();

                    if(getActivity() instanceof BookingActivity) {
                        ((BookingActivity) getActivity()).updateAvailabilities(s.toString());
                    }

                    // getAddress runs now and reads the other fields as they are at this moment.
                    if(getActivity() instanceof BookingActivity && mName.length() > 0) {
                        Api.saveAddress(getAddress(), new ApiHandler(getActivity()) {
                            @Override
                            public void response(Response response, String edTag) {
                                if(response.addresses != null) {
                                    // A null list or any size other than one leaves mAddress
                                    // alone. The error callbacks below are empty, so a failed save
                                    // changes nothing.
                                    if(response.addresses.size() == 1) {
                                        mAddress = response.addresses.get(0);
                                    }
                                }
                            }

                            @Override
                            public void apiError(Message errors, retrofit.client.Response response) {

                            }

                            @Override
                            public void onError(RetrofitError error) {

                            }
                        });
                    }
                }
            }
        });


        /*
         * User interactions
         */
        if(!FeaturesHandler.isFeatureEnabled("can_use_autocomplete", getActivity())) {
            mAddressText.setCompoundDrawables(null, null, null, null);
        } else {
            mAddressText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int DRAWABLE_LEFT = 0;
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // A touch counts as on the icon when its x is no more than the field's
                        // left edge plus the icon width. Returning true consumes the event so the
                        // field does not handle it too.
                        if(event.getX() <= (mAddressText.getLeft() + mAddressText.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width()))
                        {
                            startAutocomplete();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        if(FeaturesHandler.isFeatureEnabled("can_use_autocomplete", getActivity())) {
            //disable keyboard
            mAddressText.setKeyListener(null);
            mZip.setKeyListener(null);

            mAddressText.setOnClickListener(v -> {
                startAutocomplete();
            });

            mAddressText.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    startAutocomplete();
                }
            });

            mZip.setOnClickListener(v -> {
                startAutocomplete();
            });

            mZip.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    startAutocomplete();
                }
            });
        }

        if(ZeelApplication.TESTING_NEW_SIGNUP_FLOW) {
            mAddressText.setText("45345");
            mName.setText("434534");
            mZip.setText("93003");
        }

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the autocomplete code with RESULT_OK is handled. A cancelled or failed search
        // leaves the fields as they were.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);

            List<AddressComponent> addressComponents = place.getAddressComponents().asList();
            String streetNumber = null;
            String streetName = null;
            String zip = null;

            for(int x = 0; x < addressComponents.size(); x++) {
                String val = addressComponents.get(x).getShortName();
                String found = null;
                // Each component is checked only by its first type. If two components share a
                // type, the later one wins.
                if(addressComponents.get(x).getTypes().size() > 0) {
                    found = addressComponents.get(x).getTypes().get(0);
                }


                if(found != null && found.equals("street_number")) {
                    streetNumber = val;
                }

                if(found != null && found.equals("route")) {
                    streetName = val;
                }

                if(found != null && found.equals("postal_code")) {
                    zip = val;
                }
            }

            // Example: number "12" and route "Main St" give "12 Main St " with a trailing space. A
            // missing route gives "12 ", and both missing give "".
            String streetNumberWithPrefix = "";
            String streetNameWithPrefix = "";

            if(streetNumber != null) {
                streetNumberWithPrefix = streetNumber + " ";
            }
            if(streetName != null) {
                streetNameWithPrefix = streetNumberWithPrefix + streetName + " ";
            } else {
                streetNameWithPrefix = streetNumberWithPrefix;
            }

            // Clearing the zip first means a place without a postal code leaves it empty instead
            // of keeping the old zip.
            mAddressText.setText("");
            mZip.setText("");
            mAddressText.setText(streetNameWithPrefix);

            if(zip != null) {
                // A five-digit zip fires the watcher at once, before setPlaceId below. A save it
                // starts therefore reads the place id held before this result.
                mZip.setText(zip);
            }

            //save the ID on our object for later
            setPlaceId(place.getId());

        }
    }

    private void startAutocomplete() {
        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(getActivity());
        getActivity().startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    public void setPlaceId(String id) {
        mPlaceId = id;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView, or the values reset to their
        // defaults.
        outState.putInt("tables", mNumberOfTables);
        outState.putInt("stairs", mNumberOfStairs);
        outState.putString("parkingInstructions", mParkingInstructions);
        outState.putBoolean("parkingRequired", mParkingRequired);
    }

    /**
     * Called by ParkingDialogFragment. It stores the text only, with no visible change on the
     * card.
     */
    private void setParkingInstructions(String instructions) {
        mParkingInstructions = instructions;
    }

    private void showParkingDialog() {
        Bundle args = new Bundle();
        // The dialog uses this tag to find this fragment again, so the fragment must have been
        // added with a tag.
        args.putString("parentTag", getTag());
        args.putString("parkingInstructions", mParkingInstructions);
        args.putBoolean("parkingRequired", mParkingRequired);
        ParkingDialogFragment dialog = new ParkingDialogFragment();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "parkingDialog");
    }

    private void showTableDialog() {
        Bundle args = new Bundle();
        args.putString("parentTag", getTag());
        MassageTableDialogFragment dialog = new MassageTableDialogFragment();
        dialog.setArguments(args);
        // Preselects the radio button for the current count through the dialog's reverse map.
        dialog.setNumberOfTables(mNumberOfTables);
        dialog.show(getFragmentManager(), "tablesDialog");
    }

    private void showStairsDialog() {
        Bundle args = new Bundle();
        args.putString("parentTag", getTag());
        StairsDialogFragment dialog = new StairsDialogFragment();
        dialog.setArguments(args);
        dialog.setNumberOfStairs(mNumberOfStairs);
        dialog.show(getFragmentManager(), "stairsDialog");
    }

    /**
     * All three checks run so that every bad field shows its error, but focus goes only to the
     * first one. Example: an empty name and a four-character zip mark both, focus the name, and
     * return false. The zip is checked by length only.
     */
    public boolean validate() {
        boolean valid = true;
        if (mName.getText().length() == 0) {
            mName.setError("Required");
            mName.requestFocus();
            valid = false;
        }
        if(mAddressText.getText().length() == 0) {
            mAddressText.setError("Address can't be empty");
            if (valid) {
                mAddressText.requestFocus();
            }
            valid = false;
        }
        if (mZip.getText().length() == 0) {
            mZip.setError("ZIP can't be empty");
            if (valid) {
                mZip.requestFocus();
            }
            valid = false;
        } else if (mZip.getText().length() != 5) {
            mZip.setError("Invalid ZIP");
            if (valid) {
                mZip.requestFocus();
            }
            valid = false;
        }

        return valid;
    }

    /**
     * Example: 2 gives "No (2 tables)", 1 gives "No (1 table)" and 0 gives "Yes".
     */
    public void setNumberOfTables(int numberOfTables) {
        mNumberOfTables = numberOfTables;

        String text;
        if (numberOfTables == 0) {
            text = "Yes";
        } else {
            String numTablesString = numberOfTables + " ";

            if(numberOfTables == 1) {
                numTablesString += "table";
            } else {
                numTablesString += "tables";
            }

            text = "No (" + numTablesString + ")";
        }
        BookingActivity.getValueForRow(mTableRow).setText(text);
    }

    /**
     * floor must be 0 to 3 to index the label list. Any other value makes get throw.
     */
    private void setNumberOfStairs(int floor) {
        List<String> stairs = ImmutableList.of("None", "1 flight", "2 flights", "3+ flights");

        mNumberOfStairs = floor;
        BookingActivity.getValueForRow(mStairsRow).setText(stairs.get(floor));
    }

    /**
     * The closed spinner shows a fixed "Pets" label beside the chosen item, and the drop-down uses
     * the support layout. Item order comes from R.array.pets. setAddress and getPets treat
     * position 0 as none, 1 as cats, 2 as dogs and 3 as both.
     */
    public static class PetsAdapter extends ArrayAdapter<CharSequence> {
        public PetsAdapter(Context context) {
            super(context, R.layout.row_item);

            setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            addAll(context.getResources().getTextArray(R.array.pets));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, and inflates a new one only when none is.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
            }

            TextView label = (TextView) convertView.findViewById(R.id.label);
            label.setText("Pets");

            TextView value = (TextView) convertView.findViewById(R.id.value);
            value.setText(getItem(position));

            return convertView;
        }
    }

    public static class ParkingDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The flag only picks the explanation text and whether the example hint is shown. Both
            // cases return the same dialog.
            final boolean parkingRequired = getArguments().getBoolean("parkingRequired", false);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_parking, null);
            final EditText directions = (EditText) dialogView.findViewById(R.id.directions);
            directions.setText(getArguments().getString("parkingInstructions"));

            TextView parkingInstructionsTextView = (TextView)dialogView.findViewById(R.id.parking_instructions);

            if(parkingRequired) {
                parkingInstructionsTextView.setText(R.string.parking_instructions_when_required);
            } else {
                directions.setHint("E.g., \"ring buzzer 3Z\" or \"first house on the left, blue door\"");
                parkingInstructionsTextView.setText(R.string.parking_instructions_when_optional);
            }

            // Cancel has no listener, so it just closes the dialog and keeps the old instructions.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Parking & Directions")
                .setView(dialogView)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         onParkingInstructions(directions.getText().toString());
                     }
                })
                .create();

            // Resize the dialog for the keyboard, starting with it hidden
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            return dialog;
        }

        /**
         * Inside ReviewActivity the text goes to the activity, with "shouldBookOnOk" defaulting to
         * false because showParkingDialog does not set it. Anywhere else it goes to the parent
         * fragment found by its tag.
         */
        private void onParkingInstructions(String instructions) {
            if (getActivity() instanceof ReviewActivity) {
                ((ReviewActivity) getActivity()).setParkingInfo(instructions, getArguments().getBoolean("shouldBookOnOk", false));
            } else {
                String tag = getArguments().getString("parentTag");
                ((InlineAddressFragment) getFragmentManager().findFragmentByTag(tag)).setParkingInstructions(instructions);
            }
            // Closes the dialog only after the instructions have been handed over.
            dismiss();
        }
    }

    public static class MassageTableDialogFragment extends RadioButtonDialogFragment {
        public MassageTableDialogFragment() {
            super("Massage Tables");
        }

        /**
         * Two-way map between radio ids and table counts. Forward lookup turns a pick into a
         * count, and the inverse preselects a button for a count.
         */
        ImmutableBiMap<Integer, Integer> map = ImmutableBiMap.of(R.id.zero_tables, 0, R.id.one_table, 1, R.id.two_tables, 2);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId, int stashedCheckId) {
            String tag = getArguments().getString("parentTag");
            ((InlineAddressFragment) getFragmentManager().findFragmentByTag(tag)).setNumberOfTables(map.get(checkedId));
            dismiss();
        }

        public void setNumberOfTables(int numberOfTables) {
            setCheckedId(map.inverse().get(numberOfTables));
        }

        @Override protected int getLayoutRes() {
            return R.layout.dialog_massage_tables;
        }
    }

    public static class StairsDialogFragment extends RadioButtonDialogFragment {
        public StairsDialogFragment() {
            super("Stairs");
        }

        /**
         * Counts 0 to 3 line up with the labels used by setNumberOfStairs, where 3 stands for
         * three or more flights.
         */
        ImmutableBiMap<Integer, Integer> map = ImmutableBiMap.of(R.id.zero_stairs, 0, R.id.one_flight, 1, R.id.two_flights, 2, R.id.three_plus_flights, 3);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId, int stashedCheckId) {
            String tag = getArguments().getString("parentTag");
            ((InlineAddressFragment) getFragmentManager().findFragmentByTag(tag)).setNumberOfStairs(map.get(checkedId));
            dismiss();
        }

        public void setNumberOfStairs(int numberOfStairs) {
            setCheckedId(map.inverse().get(numberOfStairs));
        }

        @Override protected int getLayoutRes() {
            return R.layout.dialog_stairs;
        }
    }

    /* Getters/Setters */

    public void setAddress(ZeelAddress address) {
        // A null address returns early and leaves every field untouched.
        if (address == null) {
            return;
        }

        // Kept so that later getAddress calls update this same object and keep its other fields.
        mAddress = address;
        mName.setText(address.name);
        mAddressText.setText(address.address1);
        mApt.setText(address.address2);

        // Stored directly without opening the dialog. The parking-required flag is left unchanged.
        mParkingInstructions = address.parking;

        setNumberOfTables(address.table_count);
        setNumberOfStairs(address.floor);

        // Example: an address with both cats and dogs selects position 3, which getPets turns back
        // into both types.
        if (address.hasCats() && address.hasDogs()) {
            mPets.setSelection(3);
        } else if (address.hasCats()) {
            mPets.setSelection(1);
        } else if (address.hasDogs()) {
            mPets.setSelection(2);
        } else {
            mPets.setSelection(0);
        }
        // Set last: a five-digit zip can save getAddress(), which reads the fields set above.
        mZip.setText(address.zip);
    }

    public ZeelAddress getAddress() {
        // Created lazily when neither setAddress nor a save response has supplied one.
        if (mAddress == null) {
            mAddress = new ZeelAddress();
        }
        // Every call overwrites these fields from the current card, including values the object
        // held before.
        mAddress.name = mName.getText().toString();
        mAddress.address1 = mAddressText.getText().toString();
        mAddress.address2 = mApt.getText().toString();
        mAddress.zip = mZip.getText().toString();

        mAddress.parking = mParkingInstructions;

        mAddress.table_count = mNumberOfTables;

        mAddress.floor = mNumberOfStairs;
        mAddress.pets = getPets();

        // Stays null unless autocomplete or setPlaceId supplied an id.
        mAddress.place_id = mPlaceId;

        return mAddress;
    }

    /**
     * Position 3 adds both types and 0 adds none. The -1 returned when nothing is selected also
     * yields an empty list.
     */
    private List<ZeelPetType> getPets() {
        List<ZeelPetType> pets = Lists.newArrayList();
        int position = mPets.getSelectedItemPosition();
        if (position == 1 || position == 3) {
            pets.add(ZeelPetType.cats());
        }
        if (position == 2 || position == 3) {
            pets.add(ZeelPetType.dogs());
        }
        return pets;
    }

    /**
     * Read only when the parking dialog opens, where it switches the explanation text and hint.
     */
    public void setParkingRequired(boolean parkingRequired) {
        mParkingRequired = parkingRequired;
    }
}
