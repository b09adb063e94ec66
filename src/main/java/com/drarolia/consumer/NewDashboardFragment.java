/*
 * Dashboard screen that sorts the user's bookings into pending and upcoming lists and turns them,
 * plus chair events and promotions from the server, into one ordered list of maps held in
 * dashboardItems. setAdapter rebuilds that list and a new pager adapter, and each page, a nested
 * DashboardOfferFragment, looks up its own map by position in the parent's list. onResume fetches
 * chair events and promotions, and refreshBookings re-sorts bookings; both finish by calling
 * setAdapter, so every rebuild uses the latest state of all four sources. The screen also shows a
 * welcome line, credit and deposit texts, a row of toolbar shortcut icons and a book button
 * positioned against the header layout.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.drarolia.api.Api;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.bookingflow.AppointmentDetailsActivity;
import com.drarolia.consumer.bookingflow.AppointmentsActivity;
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.data.ZeelChairEvent;
import com.drarolia.consumer.data.ZeelPromo;
import com.drarolia.consumer.giftcard.GiftCardActivity;
import com.drarolia.consumer.settings.TherapistPreferenceActivity;
import com.drarolia.consumer.store.MainStoreActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Also serves as a toolbar menu listener; onMenuItemClick routes the menu ids below.
 */
public class NewDashboardFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Used both as a key inside chair event items and as the intent extra name that carries the
     * event to ChairMassageActivity.
     */
    public static final java.lang.String CHAIR_EVENT = "chairEvent";
    /**
     * Replaced on each setAdapter call; page fragments read entries by their position, so the list
     * order must match the adapter's page order. Null until the first setAdapter.
     */
    public List<Map<String,Object>> dashboardItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_new_dashboard, container, false);
        // Kept so that later callbacks (page scrolls, credit updates, adapter rebuilds) can find
        // views after onCreateView returns.
        mView = view;

        User user = User.getUser();

        // this code is needed for dynamic sorting of bookings to different sections.
        for(ZeelBooking booking : User.getUser().bookings) {
            // The two tests differ on isBooked, so a booking lands in at most one list;
            // refreshBookings uses the same rules.
            if(booking.isBooked() && !booking.isCompleted() && !booking.isCanceled()) {
                mUpcomingMassages.add(booking);
            }
            if(!booking.isBooked() && !booking.isCanceled() && booking.isAvailable()) {
                mPendingMassages.add(booking);
            }
        }
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) view.findViewById(R.id.pager);

        // Runs before onResume's fetch has completed, so promosLoaded is false here and no default
        // promotion page is added on this first build.
        setAdapter();
        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // on swipe.
        mPager.setOffscreenPageLimit(3);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ((TextView) view.findViewById(R.id.pageIndexIndicator)).setText((position+1)+" of "+
                        mAdapter.getCount());
                // Rechecked on every scroll frame so the button style follows whichever page is
                // current.
                adjustBookButtonWhenChairEventSelected();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Watch for button clicks.
        mCircles = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mCircles.setViewPager(mPager);

        view.findViewById(R.id.btn_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the booking flow at the party-size step.
                startActivity(new Intent(getActivity(), HowManyPeopleActivity.class));
            }
        });

        ((TextView)view.findViewById(R.id.welcomeText)).setText("Welcome, "+(User.getUser().fname!=null?User.getUser().fname:"")+"!");

        // Covers both a null and an empty first name; a null name would otherwise have left
        // "Welcome, !".
        if(Strings.isNullOrEmpty(User.getUser().fname)) {
            ((TextView) view.findViewById(R.id.welcomeText)).setText("Welcome!");
        }

        final View layout1 = view.findViewById(R.id.layout1);
        final View bookButton = view.findViewById(R.id.btn_book);
        // The listener is never removed, so the offset is recomputed on every layout pass, for
        // example when text changes alter the header height.
        layout1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // move the button so that it straddles the bottom edge of layout1.

                int layoutHeight = layout1.getMeasuredHeight();
                int buttonHeight = bookButton.getMeasuredHeight();
                // Places the button's vertical centre on the header's bottom edge: a 400 px header
                // and an 80 px button give a translation of 360. Integer division drops the half
                // pixel for odd heights.
                bookButton.setTranslationY(layoutHeight-buttonHeight/2);
                // The button is made visible here only after its offset is set.
                bookButton.setVisibility(View.VISIBLE);
            }
        });

        // Members get a deposit line (empty when no charge date is known); non-members have it
        // hidden. In both branches the credit line appears only for a positive credit.
        if(User.getUser().isZeelotMember()) {
            ((TextView) view.findViewById(R.id.nextDepositText)).setText(user.next_expected_zeelot_charge_date!=null?"Next Deposit: "+user.next_expected_zeelot_charge_date.toString("MMM dd, YYY"):"");
            if(User.getUser().getCredit() > 0) {

                ((TextView) view.findViewById(R.id.zeelCreditText)).setText("Zeel Credit: $"+User.getUser().getCreditFormatted());
            } else {
                view.findViewById(R.id.zeelCreditText).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.nextDepositText).setVisibility(View.GONE);
            if(User.getUser().getCredit() > 0) {

                ((TextView) view.findViewById(R.id.zeelCreditText)).setText("Zeel Credit: $"+User.getUser().getCreditFormatted());
            } else {
                view.findViewById(R.id.zeelCreditText).setVisibility(View.GONE);
            }


        }

        initToolbar(view);


        return view;
    }

    /**
     * Its presence in an item, not its value, marks a chair event page; both the book button
     * styling and the page layout test for it with containsKey.
     */
    public static final String UPCOMING_CHAIR_EVENT = "upcomingEvent";

    /**
     * Styles the book button white with orange text while the current page is a chair event,
     * otherwise restores the default round background with white text. The early return keeps the
     * default styling from overriding the chair event styling.
     */
    void adjustBookButtonWhenChairEventSelected() {
        try {

            Button button = (Button) mView.findViewById(R.id.btn_book);
            if (dashboardItems != null) {
                int page = mPager.getCurrentItem();
                // Guards against a current position beyond a newly rebuilt, shorter list.
                if (page < dashboardItems.size()) {
                    if (dashboardItems.get(page).containsKey(UPCOMING_CHAIR_EVENT)) {
                        button.setBackgroundResource(R.drawable.background_round_button_white);
                        button.setTextColor(getResources().getColor(R.color.zeel_orange));
                        return;
                    }
                }
            }

            button.setBackgroundResource(R.drawable.background_round_button);
            button.setTextColor(Color.WHITE);
        } catch(Exception e) {
        }
    }

    /**
     * Writes the credit amount without checking it is positive and without changing visibility, so
     * a line hidden in onCreateView stays hidden. Needs mView, so it must run after onCreateView.
     */
    public void updateCreditText() {
        ((TextView) mView.findViewById(R.id.zeelCreditText)).setText("Zeel Credit: $" + User.getUser().getCreditFormatted());
    }



    /**
     * Builds one tappable icon per map (label, drawable id and click listener) and lays them side
     * by side in equal-width cells filling the screen width.
     */
    private void initToolbar(View view) {

        final ViewGroup toolbarContainer = (ViewGroup)view.findViewById(R.id.toolbarContainer2);

        final List<Map<String,Object>> actionIcons = Lists.newArrayList();
        actionIcons.add(new HashMap<String, Object>() {{
            put("label", "Therapists");
            put("res", R.drawable.therapists);
            put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getContext(), TherapistPreferenceActivity.class));
                }
            });
        }});

        actionIcons.add(new HashMap<String, Object>() {{
            put("label", "Appointments");
            put("res", R.drawable.appts);
            put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getContext(), AppointmentsActivity.class));
                }
            });
        }});

        actionIcons.add(new HashMap<String, Object>() {{
            put("label", "Store");
            put("res", R.drawable.cart_2);
            put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getContext(), MainStoreActivity.class));
                }
            });
        }});


        actionIcons.add(new HashMap<String,Object>(){{
            put("label","Invite Friends");
            put("res", R.drawable.earn);
            put("onClick", new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    RefActivity.Companion.startInviteFriendsActivity(getActivity());
                }
            });
        }});

        // With four icons on a 1080 px screen each cell is 270 px wide and 189 px tall.
        int dividerWidth = GfxUtils.getScreenWidth(getActivity())/actionIcons.size();
        int dividerHeight = (int)(0.7f*dividerWidth);

        float targetFontWidth = 0.9f*dividerWidth;
        // One font size, fitted so "FREE MASSAGES" spans 90% of a cell (243 px in the example), is
        // applied to every label, so all labels share it whatever their own length. The value is
        // truncated to whole pixels.
        float fontSize = (int) GfxUtils.getFontSizeForTargetWidth(targetFontWidth, "Free Massages".toUpperCase());

        for(Map<String,Object> actionIcon : actionIcons){
            // Inflated without a parent, so the XML root's layout parameters are not applied; the
            // explicit parameters below set the cell size instead.
            ViewGroup itemLayout = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.toolbar_icon_layout, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dividerWidth, dividerHeight);
            itemLayout.setLayoutParams(lp);
            ((TextView)itemLayout.findViewById(R.id.title)).setText(((String)actionIcon.get("label")).toUpperCase());
            ((TextView)itemLayout.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            ((ImageView)itemLayout.findViewById(R.id.image)).setImageResource((int)actionIcon.get("res"));

            ((TextView)itemLayout.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            itemLayout.setOnClickListener((View.OnClickListener)actionIcon.get("onClick"));

            toolbarContainer.addView(itemLayout);
        }
    }

    /**
     * Builds a page map for one booking: the given title, a "day, time" subtitle only when a start
     * date exists, the drawable key "table-massage" as logo, and a click that opens the booking's
     * details.
     */
    HashMap<java.lang.String,Object> buildAdapterItemForBooking(final ZeelBooking booking, final java.lang.String title) {
        HashMap<java.lang.String,Object> ans = new HashMap<java.lang.String,Object>() {{
            put("title",title);
            if(booking.startDate()!=null) {
                // Produces text such as "Today, 3:05 PM"; the day part comes from formatDay.
                put("subtitle",formatDay(booking.startDate().toLocalDate())+", "+booking.startDate().toString("h:mm a"));
            }
            put("logo","table-massage");
            put("click",new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AppointmentDetailsActivity.class);
                    intent.putExtra(AppointmentDetailsActivity.Companion.getKEY_BOOKING(), booking);
                    startActivity(intent);

                }});

            // Chair bookings replace the title with "<client name> Massage Event", or just
            // "Massage Event" without a name, and use the client's logo, which the page loads as a
            // URL because it is not a key of images.
            if("chair".equals(booking.category)) {
                put("title", (booking.client != null && booking.client.name!=null && !Strings.isNullOrEmpty(booking.client.name)?booking.client.name+" ":"")+"Massage Event");
                if(booking.client != null && !Strings.isNullOrEmpty(booking.client.logo)) {
                    put("logo", booking.client.logo);
                }
            }
        }};
        return ans;
    }

    /**
     * Map keys shared by setAdapter, which writes page maps, and DashboardOfferFragment, which
     * reads them.
     */
    public static final java.lang.String CLIENT_ID = "clientId";

    public static final java.lang.String CLICK = "click";
    public static final java.lang.String TITLE = "title";
    public static final java.lang.String LOGO = "logo";
    public static final java.lang.String SUBTITLE = "subtitle";
    public static final java.lang.String PROMO = "promo";
    public static final java.lang.String DEFAULT_PROMO = "default_promo";

    /**
     * Logo values found here are shown from local drawables; any other non-empty logo is treated
     * as an image URL and loaded with Picasso.
     */
    public static final Map<java.lang.String,Integer> images = ImmutableMap.<java.lang.String, Integer>builder()
            .put("zeelot-promo",R.drawable.ic_zeelot_promo)
            .put("promo-gift",R.drawable.ic_promo_gift)
            .put("table-massage",R.drawable.ic_swedish)
            .put("default-offer",R.drawable.default_offer)
            .build();

    /**
     * Rebuilds the pages in a fixed order: pending bookings, confirmed bookings, chair events,
     * promotions, and finally a default promotion only after promotions have loaded and none came
     * back. Any exception ends the rebuild early, leaving the pager's previous adapter in place.
     */
    void setAdapter() {
        try {
            final List<Map<java.lang.String, Object>> items = Lists.newArrayList();
            // Assigned before filling, so pages created during the rebuild already see the new
            // list.
            dashboardItems = items;

            if (mPendingMassages.size() > 0) {
                for (final ZeelBooking booking : mPendingMassages) {
                    // Called before buildAdapterItemForBooking reads the start date for the
                    // subtitle.
                    booking.updateTimeZone();
                    items.add(buildAdapterItemForBooking(booking, "Pending request"));
                }
            }


            if (mUpcomingMassages.size() > 0) {
                for (final ZeelBooking booking : mUpcomingMassages) {
                    booking.updateTimeZone();
                    items.add(buildAdapterItemForBooking(booking, "Confirmed massage"));
                }
            }

            for(final ZeelChairEvent event : mUpcomingChairEvents) {
                // Chair event pages carry the event's title, day and image plus its client id and
                // the event itself; the UPCOMING_CHAIR_EVENT flag makes the page show a book
                // button and restyles the main book button.
                items.add(new HashMap<java.lang.String, Object>() {{
                    put(TITLE, event.title);
                    put(SUBTITLE, formatDay(event.time.scheduled.toLocalDate()));
                    put(LOGO, event.image);
                    put(CLICK, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ChairMassageActivity.class);
                            intent.putExtra(CLIENT_ID, event.client_id);
                            intent.putExtra(CHAIR_EVENT, event);
                            startActivity(intent);
                        }
                    });
                    put(CLIENT_ID, event.client_id);
                    put(UPCOMING_CHAIR_EVENT, true);
                    put(CHAIR_EVENT, event);
                }});
            }

            for (final ZeelPromo promo : mPromos) {

                // Promotion pages show only the image at image_url; a tap hands the action_url to
                // MainActivity.handleDeeplinks, and a parse or dispatch failure is ignored.
                items.add(new HashMap<java.lang.String, Object>() {{
                    put(TITLE, "");
                    put(SUBTITLE, "");
                    put(LOGO, promo.image_url);
                    put(CLICK, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                Uri xUri = Uri.parse(promo.action_url);

                                Intent deepLinkIntent = new Intent();
                                deepLinkIntent.setData(xUri);

                                MainActivity.handleDeeplinks(getContext(), deepLinkIntent);
                            } catch (Exception e) {

                            }
                        }
                    });
                    // Its presence switches the page to the promotion layout.
                    put(PROMO, true);
                }});
            }

            if (promosLoaded) {
                if (mPromos == null || mPromos.size() == 0) {
                    // PROMO and DEFAULT_PROMO are only tested for presence, so empty values
                    // suffice: the page uses the promotion layout and resolves "default-offer"
                    // through images instead of loading a URL.
                    items.add(new HashMap<java.lang.String, Object>() {{
                        put(TITLE, "Give the gift of relaxation");
                        put(LOGO, "default-offer");
                        put(PROMO, "");
                        put(DEFAULT_PROMO, "");
                        put(SUBTITLE, "Share and give Zeel Massage On Demand with Zeel Gift Cards.");
                        put(CLICK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                intent = new Intent(getActivity(), HowManyPeopleActivity.class);
                                startActivity(intent);
                            }
                        });
                    }});
                }
            }

            // Pages receive only their position; the content comes from dashboardItems, and the
            // page count is the size of the list captured in this call.
            mAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    Fragment f = new DashboardOfferFragment();
                    Bundle args = new Bundle();
                    args.putInt("index", position);
                    f.setArguments(args);
                    return f;
                }

                @Override
                public int getCount() {
                    return items.size();
                }
            };
            if (mView != null) {
                // The "1 of N" label is only set when there is at least one page; with none it
                // keeps its previous text and visibility.
                if (mAdapter.getCount() > 0) {
                    ((TextView) mView.findViewById(R.id.pageIndexIndicator)).setVisibility(View.VISIBLE);
                    ((TextView) mView.findViewById(R.id.pageIndexIndicator)).setText((1) + " of " +
                            mAdapter.getCount());
                }
            }
            mPager.setAdapter(mAdapter);
        }catch(Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * A single dashboard page. It must be a child of NewDashboardFragment; without a parent it
     * returns the bare layout. Promotion maps get a separate layout showing only an image, and all
     * other maps fill in title, subtitle and logo, and chair events also show a book button using
     * the same click.
     */
    public static class DashboardOfferFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View okview = inflater.inflate(R.layout.fragment_zeel_offer_updated, container, false);
            final View view = okview;

            TextView titleTextView      = (TextView)view.findViewById(R.id.title);
            TextView subtitleTextView   = (TextView)view.findViewById(R.id.subtitle);
            ImageView imageView         = (ImageView)view.findViewById(R.id.image);

            final Fragment parent = getParentFragment();
            if(getParentFragment() == null) {
                return view;
            }


            // The cast assumes the parent is NewDashboardFragment, which holds because pages are
            // created only through its child fragment manager.
            List<Map<java.lang.String,Object>> adapterItems = ((NewDashboardFragment)getParentFragment()).dashboardItems;
            int index = getArguments().getInt("index");
            // An index outside the current list, for example after a rebuild shrank it, leaves the
            // page blank.
            if(adapterItems != null && index < adapterItems.size()) {
                final Map<java.lang.String, Object> item = adapterItems.get(index);

                if(item.containsKey(PROMO))
                {
                    View promoView = inflater.inflate(R.layout.fragment_zeel_promo,container, false);
                    ImageView imageView2 = (ImageView)promoView.findViewById(R.id.image);
                    // Clears any image before the asynchronous load so a stale picture is not
                    // shown meanwhile.
                    imageView2.setImageResource(0);

                    if(!item.containsKey(DEFAULT_PROMO)) {
                        Picasso.with(getActivity())
                                .load(item.get(LOGO).toString())
                                .into(imageView2);
                    }
                    else {
                        // Default promotions map their logo key to a drawable; an unknown key
                        // leaves the image empty.
                        Integer defaultPromo = images.get(item.get(LOGO));
                        if(defaultPromo!=null) {
                            imageView2.setImageResource(defaultPromo);
                        }
                    }
                    promoView.setOnClickListener((View.OnClickListener)item.get(CLICK));

                    return promoView;
                }


                titleTextView.setText(item.get(TITLE).toString());
                if(item.get(SUBTITLE)!=null) {
                    subtitleTextView.setText(item.get(SUBTITLE).toString());
                }

                java.lang.String logo = null;
                if(item.get(LOGO)!=null) {
                    logo = item.get(LOGO).toString();
                }
                // A null or empty logo hides the image entirely.
                if(Strings.isNullOrEmpty(logo)) {
                    imageView.setVisibility(View.GONE);
                }
                else {

                    Integer imageRes = images.get(logo);
                    if(imageRes != null) {
                        imageView.setImageResource(imageRes);
                    } else {
                        // Cleared first so the view stays blank until Picasso delivers the URL
                        // image.
                        imageView.setImageResource(0);
                        Picasso.with(getActivity()).
                                load(logo).
                                into(imageView);
                    }
                }

                view.setOnClickListener((View.OnClickListener)item.get(CLICK));

                // Only chair event pages show the book button, and it performs the same action as
                // tapping the page.
                if(item.containsKey(UPCOMING_CHAIR_EVENT)) {
                    view.findViewById(R.id.bookTimeslotButton).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.bookTimeslotButton).setOnClickListener((View.OnClickListener)item.get(CLICK));
                }
            }

            return view;
        }
    }


    private FragmentPagerAdapter mAdapter;

    /**
     * The pager widget that shows the dashboard items.
     */
    private ViewPager mPager;

    /**
     * Filled in onCreateView and re-sorted by refreshBookings.
     */
    private List<ZeelBooking> mUpcomingMassages = Lists.newArrayList();
    private List<ZeelBooking> mPendingMassages = Lists.newArrayList();
    private CirclePageIndicator mCircles;

    // fields for ChairEvent
    private List<ZeelChairEvent> mUpcomingChairEvents = Lists.newArrayList();
    private View mView;

    /**
     * Fetches booking data, then re-sorts User.getUser().bookings (not the response) into the two
     * lists. The lists are updated inside the callback, and the adapter rebuild is posted to the
     * UI thread only if the fragment still has an activity.
     */
    void refreshBookings() {

        Api.refreshData(new Api.RefreshCallback(){
            @Override
            public void onResponse(Response response) {
                mUpcomingMassages.clear();
                mPendingMassages.clear();


                for(ZeelBooking booking : User.getUser().bookings)
                {
                    if(booking.isBooked() && !booking.isCompleted() && !booking.isCanceled())
                    {
                        mUpcomingMassages.add(booking);
                    }
                    if(!booking.isBooked() && !booking.isCanceled() && booking.isAvailable())
                    {
                        mPendingMassages.add(booking);
                    }
                }

                FragmentActivity activity = getActivity();
                // No activity means the fragment is detached; the lists are updated but no views
                // are touched.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter();
                    }
                });
            }
        }, ZeelBooking.class);
    }

    /**
     * Compares against today's date in the device's zone: today, tomorrow and yesterday become
     * words, any other day becomes the short month name and day of month.
     */
    private String formatDay(LocalDate day) {
        LocalDate today = new LocalDate();

        if(today.equals(day)) {
            return "Today";
        }

        if(today.plusDays(1).equals(day)) {
            return "Tomorrow";
        }

        if(today.minusDays(1).equals(day)) {
            return "Yesterday";
        }

        return day.toString("MMM d");


    }

    /**
     * False from each onResume until the promotions response arrives, so rebuilds in between add
     * no default promotion page.
     */
    private boolean promosLoaded = false;

    @Override
    public void onStart() {
        super.onStart();

        // The user is refreshed only when an email address is on record.
        if (User.getUser().hasEmailAddress()) {
            Api.refreshUser(getActivity());
        }

        User.getUser().isZeelotMember();
    }

    private void startBooking() {
        Intent intent;
        intent = new Intent(getActivity(), BookingActivity.class);
        startActivity(intent);
    }

    boolean useCarnivalPromos = false;

    /**
     * Replaced by onResume's response; a null response is replaced by an empty list so the loops
     * and size checks in setAdapter keep working.
     */
    private List<ZeelPromo> mPromos = Lists.newArrayList();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NewDashboardFragment() {
    }

    /**
     * Returns true for each handled id and false otherwise. Four of the branches cast the host to
     * MainActivity, so those items require this fragment to be hosted there.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_invite:{

                RefActivity.Companion.startInviteFriendsActivity(getActivity());

                return true;
            }

            case R.id.action_settings:{

                ((MainActivity)getActivity()).onAccount();

                return true;
            }

            case R.id.action_promo:{

                ((MainActivity)getActivity()).onPromoCode();

                return true;
            }

            case R.id.action_zeelot:{

                ((MainActivity)getActivity()).onZeelot();

                return true;
            }

            case R.id.action_gift_cards: {
                startActivity(new Intent(getActivity(), GiftCardActivity.class));
                return true;
            }

            case R.id.action_help:{

                ((MainActivity)getActivity()).onHelp();

                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reset before the fetch so rebuilds triggered before the response omit the default
        // promotion.
        promosLoaded = false;

        // Requests chair events and promotions together; the callback stores both, marks
        // promotions loaded and rebuilds the pages, ignoring any rebuild failure.
        Api.refreshData(new Api.RefreshCallback() {
            @Override
            public void onResponse(Response response) {
                mUpcomingChairEvents = response.chairevents;
                mPromos = response.promotions;
                if (mPromos == null) {
                    mPromos = Lists.newArrayList();

                }
                promosLoaded = true;

                try {
                    setAdapter();
                }catch (Exception e) {

                }
            }
        }, ZeelChairEvent.class, ZeelPromo.class);

        // A second, separate fetch for bookings; whichever callback finishes last performs the
        // final rebuild, and each rebuild reads all current lists, so the result includes both.
        refreshBookings();
    }
}
