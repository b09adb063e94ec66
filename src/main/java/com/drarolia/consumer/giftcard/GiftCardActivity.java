/*
 * Collects a gift card order from the user and hands it to ReviewGiftCardActivity. A pager of five
 * card fragments picks the gift kind, two spinners pick an amount or a duration, text fields take
 * the recipient and sender, and a date picker sets the delivery day. Pricing reaches the screen
 * through the static giftsData field: onCreate clears it, and onResume copies it into mGiftPricing
 * when it holds a different object, refilling the spinners. Each page change runs
 * updateGiftCardType, which shows the controls for that page and resets the location to the gift's
 * first location. onReview runs validate, then builds the order from the form and the selected
 * pricing item.
 */
package com.drarolia.consumer.giftcard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drarolia.api.User;
import com.drarolia.api.ZeelGiftCardOrder;
import com.drarolia.consumer.MultiViewPager;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.GiftCardType;
import com.drarolia.consumer.data.NewZeelGift;
import com.drarolia.consumer.data.NewZeelGifts;
import com.drarolia.consumer.data.ZeelGiftLocation;
import com.drarolia.consumer.data.ZeelGiftPricing;
import com.drarolia.consumer.GfxUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.joda.time.LocalDate;

public class GiftCardActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Shared across instances; onResume compares it by reference with mGiftPricing, so the
     * spinners are refilled only when a different object is present, not on every resume.
     */
    public static NewZeelGifts giftsData;

    /**
     * IMAGES and TITLES are indexed by pager position 0 to 4, so each must keep five entries in
     * the same order as getCount and the position checks below; position 0 has an empty title
     * because the cash card hides its title.
     */
    private static final List<Integer> IMAGES = ImmutableList.of(
            R.drawable.ic_gift_card_package,
            R.drawable.ic_gift_card_single,
            R.drawable.ic_gift_card_couples,
            R.drawable.ic_gift_card_zeelot,
            R.drawable.ic_gift_card_package_updated);

    private static final List<String> TITLES = ImmutableList.of(
            "",
            "Single Massage",
            "Couples Massage",
            "Massage Zeelot Membership",
            "Packages");

    private MultiViewPager mGiftCardPager;
    private EditText mToFname, mToLname, mToEmail, mFromName, mMessage;
    private Button mDeliveryDateButton;
    private LocalDate mDeliveryDate;
    /**
     * Null means pricing is not loaded: updateGiftCardType then hides every pricing control and
     * validate blocks the review step.
     */
    private NewZeelGifts mGiftPricing;
    private ProgressBar mProgressBar;
    private Button mGiftLocation;
    private Spinner mGiftDuration;
    private DurationAdapter mGiftDurationAdapter;
    private View mAmountInfo;
    private View mZeelotInfo;
    private Spinner mAmount;
    private AmountAdapter mAmountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card);

        // Starts every new activity in the not-loaded state, so onResume cannot pick up a pricing
        // object left from an earlier visit.
        GiftCardActivity.giftsData = null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setTitle("Gift Zeel");

        mGiftCardPager = (MultiViewPager) findViewById(R.id.gift_card_pager);
        // Each position gets a new fragment carrying its position in the arguments; the fragment
        // tags its root view with that position, which the amount listener relies on to find the
        // cash card.
        mGiftCardPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                GiftCardFragment giftCardFragment = new GiftCardFragment();
                giftCardFragment.setArguments(bundle);
                return giftCardFragment;
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
        final int screenWidth = GfxUtils.getScreenWidth(this);
        int cardWidth = screenWidth - 16;
        int edgePadding = (int) GfxUtils.convertDpToPixels(240f, getBaseContext());
        // Usually negative, so neighbouring cards overlap the current one; e.g. a 1080 px screen
        // at 3x density gives cardWidth 1064, edgePadding 720 and a margin of -344. cardWidth
        // subtracts 16 raw pixels, not dp.
        int pageMargin = edgePadding - cardWidth;
        mGiftCardPager.setPageMargin(pageMargin);

        mToFname = (EditText) findViewById(R.id.to_fname);
        mToLname = (EditText) findViewById(R.id.to_lname);
        mToEmail = (EditText) findViewById(R.id.to_email);
        mFromName = (EditText) findViewById(R.id.from_name);
        mMessage = (EditText) findViewById(R.id.message);
        mDeliveryDateButton = (Button) findViewById(R.id.delivery_date);
        mDeliveryDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDeliveryDate();
            }
        });
        mDeliveryDate = new LocalDate();
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mGiftLocation = (Button) findViewById(R.id.gift_location);
        mGiftLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLocation();
            }
        });

        mGiftDurationAdapter = new DurationAdapter(this);
        mGiftDuration = (Spinner) findViewById(R.id.gift_duration);
        mGiftDuration.setAdapter(mGiftDurationAdapter);

        mAmountInfo = findViewById(R.id.amount_info);
        mZeelotInfo = findViewById(R.id.zeelot_info);
        mAmount = (Spinner) findViewById(R.id.amount_spinner);
        mAmountAdapter = new AmountAdapter(this);
        mAmount.setAdapter(mAmountAdapter);
        mAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen price is written onto the cash card without decimals, e.g. prc 50.0
                // becomes "50". findViewWithTag(0) boxes 0 to an Integer, which equals the Integer
                // tag set in GiftCardFragment.onCreateView.
                ZeelGiftPricing item = mAmountAdapter.getItem(i);
                // This writes to the card view tagged with position 0, when it is attached.
                View cashCard = mGiftCardPager.findViewWithTag(0);
                if (cashCard != null) {
                    TextView title = (TextView) cashCard.findViewById(R.id.amount);
                    title.setText(String.format("%.0f", item.base.prc));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mGiftCardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                updateGiftCardType(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Opens on the Single Massage card instead of the cash card.
        mGiftCardPager.setCurrentItem(1);

        // On a fresh start the amount adapter is still empty; updateWithLoadedGiftsData selects
        // index 1 again once it has products. On restore, only the delivery date is read back
        // here, from the key written in onSaveInstanceState.
        if (savedInstanceState == null) {
            mAmount.setSelection(1);
            mFromName.setText(User.getUser().getFullName());
            setDeliveryDate(new LocalDate());
        } else {
            final Date date = (Date) savedInstanceState.getSerializable("deliveryDate");
            setDeliveryDate(new LocalDate(date));
        }

        findViewById(R.id.giftItButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReview();
            }
        });

        setInitialViewState();
    }

    /**
     * Also runs from onResume while no pricing is present. It replaces any earlier click listener
     * on the location button with one that opens the location selection screen.
     */
    private void setInitialViewState() {
        mProgressBar.setVisibility(View.GONE);

        mGiftLocation.setVisibility(View.VISIBLE);
        mGiftLocation.setText("Select Location");
        mGiftLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GiftCardActivity.this, GiftCardSelectLocationActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Three cases: no pricing resets the view, the same pricing object leaves everything as it
        // is, and a new object reloads the spinners.
        if (giftsData != null) {
            if (giftsData != mGiftPricing) {
                updateWithLoadedGiftsData();
            }
        } else {
            setInitialViewState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void updateWithLoadedGiftsData() {
        mGiftPricing = giftsData;
        mAmountAdapter.clear();
        // Amount choices come only from the first location of the amount pricing, and index 1
        // selects the second product in that list.
        mAmountAdapter.addAll(mGiftPricing.getAmountPricing().locations.get(0).products);
        mAmount.setSelection(1);

        // Needed because no page change happens here, so the control visibility and the location
        // must be refreshed for the page already showing.
        updateGiftCardType(mGiftCardPager.getCurrentItem());
    }


    /**
     * Visibility table once pricing is loaded: page 0 shows the amount info and spinner, pages 1,
     * 2 and 4 show the duration spinner, and page 3 shows the Zeelot info; with no pricing all of
     * them are hidden. Every page with a gift then resets to that gift's first location.
     */
    private void updateGiftCardType(int position) {
        final boolean loaded = mGiftPricing != null;
        mAmountInfo.setVisibility((loaded && position == 0) ? View.VISIBLE : View.GONE);
        mAmount.setVisibility((loaded && position == 0) ? View.VISIBLE : View.GONE);
        mGiftDuration.setVisibility((loaded && (position == 1 || position == 2 || position == 4)) ? View.VISIBLE : View.GONE);
        mZeelotInfo.setVisibility((loaded && position == 3) ? View.VISIBLE : View.GONE);
        NewZeelGift currentGift = getCurrentGift();
        if (currentGift != null) {
            setLocation(currentGift.locations.get(0));
        }
    }

    /**
     * Maps the pager position to its pricing getter; returns null while pricing is not loaded or
     * for any position outside 0 to 4.
     */
    private NewZeelGift getCurrentGift() {
        if (mGiftPricing != null) {
            final int position = mGiftCardPager.getCurrentItem();
            if (position == 0) {
                return mGiftPricing.getAmountPricing();
            } else if (position == 1) {
                return mGiftPricing.getSingleMassagePricing();
            } else if (position == 2) {
                return mGiftPricing.getCoupleMassagePricing();
            } else if (position == 3) {
                return mGiftPricing.getZeelotPricing();
            } else if (position == 4) {
                return mGiftPricing.getPackagePricing();
            }
        }
        return null;
    }

    /**
     * Called on every page change and on every dialog choice, so any earlier duration choice is
     * dropped and the first product of the new location is selected.
     */
    private void setLocation(ZeelGiftLocation zeelGiftLocation) {
        mGiftLocation.setText(zeelGiftLocation.name);
        mGiftDurationAdapter.clear();
        mGiftDurationAdapter.addAll(zeelGiftLocation.products);
        mGiftDuration.setSelection(0);
    }

    /**
     * With no pricing loaded, the dialog shows an empty list. Rows come from the standard
     * ArrayAdapter, which shows each location's toString.
     */
    private void onClickLocation() {
        List<ZeelGiftLocation> locations = Lists.newArrayList();
        NewZeelGift current = getCurrentGift();
        if (current != null) {
            locations = current.locations;
        }
        // The dialog callback reads from this same adapter, so which always indexes the list
        // shown.
        final ArrayAdapter<ZeelGiftLocation> adapter = new ArrayAdapter<ZeelGiftLocation>(this, android.R.layout.select_dialog_singlechoice, locations);
        new AlertDialog.Builder(this)
                .setTitle("Choose a location so we can assign the correct price.")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setLocation(adapter.getItem(which));
                    }
                })
                .show();
    }


    /**
     * Spinner rows for cash amounts, each showing a price as currency text. A new view is inflated
     * on every call, so convertView is not reused.
     */
    public static class AmountAdapter extends ArrayAdapter<ZeelGiftPricing> {

        private final LayoutInflater mInflater;

        public AmountAdapter(Context context) {
            super(context, R.layout.amount_spinner_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate a view template
            TextView textView = (TextView)
                    mInflater.inflate(R.layout.amount_spinner_item, parent, false);
            textView.setText(getText(getItem(position)), TextView.BufferType.SPANNABLE);
            return textView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Inflate a view template
            TextView textView = (TextView)
                    mInflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
            textView.setText(getText(getItem(position)), TextView.BufferType.SPANNABLE);
            return textView;
        }


        private String getText(ZeelGiftPricing item) {
            NumberFormat currency = item.base.currency();
            // Changes the NumberFormat returned by currency(); with the default half-even rounding
            // a price of 49.99 shows as 50 in whole units.
            currency.setMaximumFractionDigits(0);
            String str = currency.format(item.base.prc);
            return str;
        }
    }



    /**
     * Spinner rows for timed products: the collapsed row uses gift_duration_spinner_item and the
     * drop-down uses alt_spinner_dropdown_item. Both show the same two-line text.
     */
    public static class DurationAdapter extends ArrayAdapter<ZeelGiftPricing> {

        private final LayoutInflater mInflater;

        public DurationAdapter(Context context) {
            super(context, R.layout.gift_duration_spinner_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate a view template
            TextView textView = (TextView)
                    mInflater.inflate(R.layout.gift_duration_spinner_item, parent, false);
            textView.setText(getText(getItem(position)), TextView.BufferType.SPANNABLE);
            return textView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Inflate a view template
            TextView textView = (TextView)
                    mInflater.inflate(R.layout.alt_spinner_dropdown_item, parent, false);
            textView.setText(getText(getItem(position)), TextView.BufferType.SPANNABLE);
            return textView;
        }


        /**
         * Builds a two-line label from the pricing item. For example, description "a 60 minute
         * product in Chicago" is cut at " in ", loses its leading "a " and becomes "60 Minute
         * Massage". The second line is base.text if set, otherwise sym followed by prc as Java
         * turns it into a string, e.g. "$120.0".
         */
        private SpannableString getText(ZeelGiftPricing item) {
            String str = item.base.description;
            String str2 = item.base.text != null ? item.base.text : item.base.sym + item.base.prc;
            int indexOfIn = str.indexOf(" in ");
            if (indexOfIn != -1) {
                str = str.substring(0, indexOfIn);
            }
            if (str.indexOf("a ") == 0) {
                str = str.substring(2);
            }
            // Replaces every match, and only exact lowercase ones, so "Product" or "Minutes" keep
            // their case apart from the "minute" part.
            str = str.replace("product", "Massage").replace("minute", "Minute");
            // The price line starts right after the label and its line break
            int fStartIndex = str.length() + 1;
            str = str + "\n" + str2;
            SpannableString siSpan = new SpannableString(str);
            int secondaryTextColor = getContext().getResources().getColor(R.color.secondary_text_default_material_light);
            siSpan.setSpan(new StyleSpan(Typeface.NORMAL), fStartIndex, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            siSpan.setSpan(new ForegroundColorSpan(secondaryTextColor), fStartIndex, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            siSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, fStartIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return siSpan;
        }

    }

    /**
     * One pager card. Its root view is tagged with its position so the activity can find the cash
     * card. The cash card shows the amount and dollar sign with no title; every other card shows
     * its title without an amount.
     */
    public static class GiftCardFragment extends Fragment {

        private TextView mAmount;
        private TextView mTitle;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_gift_card, container, false);
            ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
            mAmount = (TextView) v.findViewById(R.id.amount);
            mTitle = (TextView) v.findViewById(R.id.title);
            final int position = getArguments().getInt("position");
            v.setTag(position);
            final GiftCardType giftCardType = getGiftCardType(position);
            imageView.setImageResource(IMAGES.get(position));
            mTitle.setText(TITLES.get(position));


            if (giftCardType == GiftCardType.CASH) {
                mTitle.setVisibility(View.GONE);
            } else {
                mAmount.setVisibility(View.GONE);
                v.findViewById(R.id.dollar).setVisibility(View.GONE);
            }
            // Sets a starting value that is visible only on the cash card; the amount spinner
            // listener overwrites it once a price is selected.
            setAmount(50);
            return v;
        }

        private void setAmount(int amount) {
            mAmount.setText(String.valueOf(amount));
        }

        /**
         * Position 0 is cash, 1 and 2 are appointments, and anything else, including the packages
         * card at 4, counts as ZEELOT.
         */
        private GiftCardType getGiftCardType(int position) {
            if (position == 0) {
                return GiftCardType.CASH;
            } else if (position == 1 || position == 2) {
                return GiftCardType.APPOINTMENT;
            }
            return GiftCardType.ZEELOT;
        }
    }

    /**
     * The picker always opens on today, not on the date already chosen. It has to be hosted by
     * GiftCardActivity, because onDateSet casts getActivity() to it.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ((GiftCardActivity) getActivity()).setDeliveryDate(new LocalDate(year, month + 1, day));
        }
    }

    /**
     * Stores the date and sets the button label: today's date shows as "Today, " plus month name,
     * day and year; any other date starts with the weekday name instead.
     */
    private void setDeliveryDate(LocalDate date) {
        mDeliveryDate = date;
        String label;
        // A new LocalDate is taken on each call, so "today" means the day on which the label is
        // built.
        if (mDeliveryDate.equals(new LocalDate())) {
            label = "Today, " + mDeliveryDate.toString("MMMM d, yyyy");
        } else {
            label = mDeliveryDate.toString("EEEE, MMMM d, yyyy");
        }
        mDeliveryDateButton.setText(label);
    }

    private void onClickDeliveryDate() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "deliveryDate");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a java.util.Date under the key onCreate reads back and turns into a LocalDate
        // again.
        outState.putSerializable("deliveryDate", mDeliveryDate.toDate());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the next action, to mark that click as handled; other items are
        // left to other handlers.
        if (item.getItemId() == R.id.action_next) {
            onReview();
            return true;
        }
        return false;
    }

    private void onReview() {
        if (!validate()) {
            return;
        }
        ZeelGiftCardOrder order = new ZeelGiftCardOrder();
        order.toFname = mToFname.getText().toString();
        order.toLname = mToLname.getText().toString();
        order.toEmail = mToEmail.getText().toString();
        order.fromName = mFromName.getText().toString();
        order.message = mMessage.getText().toString();
        order.deliveryDate = mDeliveryDate;

        // Today's date is checked again at review time, so a date that was today when it was
        // picked counts as a scheduled date after midnight.
        if (new LocalDate().equals(mDeliveryDate)) {
            order.dispatchMode = ZeelGiftCardOrder.DispatchMode.NOW;
        } else {
            order.dispatchMode = ZeelGiftCardOrder.DispatchMode.SELECT_DATE;
        }
        // The cash page takes its product from the amount spinner; every other page takes it from
        // the duration spinner, which setLocation fills.
        if (mGiftCardPager.getCurrentItem() == 0) {
            order.product = (ZeelGiftPricing) mAmount.getSelectedItem();
        } else {
            order.product = (ZeelGiftPricing) mGiftDuration.getSelectedItem();
        }
        Intent intent = new Intent(this, ReviewGiftCardActivity.class);
        intent.putExtra("order", order);
        startActivity(intent);
    }

    /**
     * Missing pricing stops here with a dialog, before any field is checked. Otherwise every field
     * is checked without stopping, so all errors show at once. The email field gets "Required"
     * when empty and the EmailValidator message otherwise.
     */
    private boolean validate() {
        if (mGiftPricing == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Please choose a location")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return false;
        }

        boolean validated = true;

        if (mToFname.getText().length() == 0) {
            mToFname.setError("Required");
            validated = false;
        }

        if (mToLname.getText().length() == 0) {
            mToLname.setError("Required");
            validated = false;
        }

        if (mToEmail.getText().length() == 0) {
            mToEmail.setError("Required");
            validated = false;
        } else if (!EmailValidator.getInstance().isValid(mToEmail.getText().toString())) {
            mToEmail.setError("Invalid email address");
            validated = false;
        }

        if (mFromName.getText().length() == 0) {
            mFromName.setError("Required");
            validated = false;
        }

        return validated;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated by this activity go through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
