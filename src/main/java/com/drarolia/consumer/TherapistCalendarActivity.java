/*
 * Shows a therapist's upcoming availability as a horizontally scrolling grid of day columns
 * holding tappable time-slot boxes, and starts a booking for the tapped slot. onCreate sizes the
 * grid from the screen width and builds the date header and a side strip. It links the scroll
 * views so the header follows the main grid horizontally, and the side strip and day grid follow
 * each other vertically. It then calls loadData, which fetches availabilities, picks the first day
 * that has any slot as calendarStartDayOffset, redraws the header and fills nDaysAhead columns.
 * The header's onDraw reads calendarStartDayOffset and nDaysAhead, so both must be set before it
 * is invalidated.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.consumer.data.ZeelAvailability;
import com.drarolia.consumer.data.ZeelTherapist;

import org.joda.time.LocalDate;

import retrofit.RetrofitError;

public class TherapistCalendarActivity extends MainActivitySimple {
    public static final String KEY_THERAPIST = "therapist";
    /**
     * Fill color for every slot box; it is static and mutable, so a change affects each SlotView
     * drawn after it.
     */
    public static int TIMESLOT_BUTTON_BACKGROUND_COLOR_WITH_ALPHA = 0xFFFFFFFF;
    public static int TIMESLOT_BUTTON_FRAME_COLOR = 0xFF606060;
    /**
     * Upper bound of the search in loadData for the first day with availability, so days 1 through
     * 364 after today are checked.
     */
    private static final int MAX_DAY_COUNT = 365;
    Typeface typeFace;
    Typeface headerTypeFace;
    Typeface boldTypeFace;
    private LinearLayout dayHeaderView;
    private LinearLayout container;

    private int nDaysAhead;
    /**
     * blockW is 40% of the screen width and blockH is 40% of blockW; for a 1080 px screen that
     * gives 432 and 172 (172.8 truncated).
     */
    private int blockH;
    private int blockW;
    /**
     * Equal to blockH; each day column and the side strip are 16*blockH + 2*contentTopMargin tall,
     * which keeps their scroll ranges matched.
     */
    private int contentTopMargin;

    /**
     * Rounded box with a filled background, an outline and optional centered time text; only the
     * (Context, int, int) constructor sets the layout size and the height-based corner radius.
     */
    public class SlotView extends View {

        private Typeface typeFace;
       public SlotView(Context context, int w, int h) {
           super(context);
           setLayoutParams(new ViewGroup.LayoutParams(w, h));
           setWillNotDraw(false);
           // Radius scales with height using integer division, e.g. h = 172 gives 17.
           cornerR = h/10;
       }

        public SlotView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SlotView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint p = GfxUtils.getAAFillPaintWithColor(TIMESLOT_BUTTON_BACKGROUND_COLOR_WITH_ALPHA);
            // The background is drawn first so that the frame drawn next, with the same bounds and
            // radius, stays visible on top of it.
            canvas.drawRoundRect(new RectF(0,0,getWidth(), getHeight()), cornerR, cornerR, p);

            p = GfxUtils.getAAPaintWithColor(TIMESLOT_BUTTON_FRAME_COLOR);
            canvas.drawRoundRect(new RectF(0,0,getWidth(), getHeight()), cornerR, cornerR, p);

            if(text != null) {
                p = GfxUtils.getAAFillPaintWithColor(0xFFFF5A2D);
                // Text size is chosen by GfxUtils so that the glyphs are about 12% of the box
                // height.
                p.setTextSize(GfxUtils.getFontSizeForTargetHeight(getHeight()*0.12f));
                if(typeFace != null) {
                    p.setTypeface(typeFace);
                }

                GfxUtils.renderTextVCenteredHCentered(getWidth()/2, getHeight()/2, text, p, canvas);
            }
        }

        /**
         * When null, only the box and frame are drawn.
         */
        public String text;
        /**
         * Used by the XML constructors; the programmatic constructor replaces it with h/10.
         */
        private int cornerR = 5;

        public void setTypeFace(Typeface typeFace) {
            this.typeFace = typeFace;
        }
    }

    /**
     * Number of days after today at which the first column starts; it begins at 1 and loadData
     * moves it to the first day that has a slot.
     */
    private int calendarStartDayOffset = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three weights from the app assets: regular for the header dates and footer, semibold for
        // the therapist name, bold for the slot text.
        typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Whitney-Book.otf");
        headerTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Whitney-Semibold.otf");
        boldTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Whitney-Bold.otf");
        setContentView(R.layout.activity_therapist_calendar_base);
        LayoutInflater inflater = getLayoutInflater();
        View contents = inflater.inflate(R.layout.activity_therapist_calendar, null);
        LinearLayout contentDst = (LinearLayout) findViewById(R.id.contentDst);
        contentDst.addView(contents);
        container = (LinearLayout) contents.findViewById(R.id.container);

        blockW = (int) (GfxUtils.getScreenWidth(this) * 0.4f);
        blockH = (int) (blockW * 0.4f);
        // The header strip is 70% of a block tall, e.g. 120 px when blockH is 172.
        int headerHeight = (int) (blockH * 0.7f);
        contentTopMargin = blockH;

        nDaysAhead = 14;

        // 14 dp converted to pixels for the header date labels, so the text size follows screen
        // density.
        float fontSz = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());

        // Shared paint for the header labels; it is final so that the anonymous header view below
        // can capture it.
        final Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextSize(fontSz);
        p.setAntiAlias(true);
        p.setColor(0xFF000000);
        p.setTypeface(typeFace);

        ((LinearLayout)findViewById(R.id.topView)).setLayoutParams(new LinearLayout.LayoutParams(-1, headerHeight));

        // Plain white side strip that has the same height as a day column, so it scrolls in step
        // with the grid.
        LinearLayout sideScrollContenteView = new LinearLayout(this) {
            @Override
            protected void onDraw(Canvas canvas) {

                // This white fill covers the blue background set below, because the background is
                // painted before onDraw runs.
                canvas.drawRect(0, 0, getWidth(), getHeight(), GfxUtils.getAAFillPaintWithColor(0xFFFFFFFF));
            }
        };
        // Without this, a LinearLayout skips onDraw, and neither the white fill nor the labels
        // would appear.
        sideScrollContenteView.setWillNotDraw(false);
        sideScrollContenteView.setOrientation(LinearLayout.VERTICAL);
        sideScrollContenteView.setLayoutParams(new ViewGroup.LayoutParams(-1, 16*blockH + 2*contentTopMargin));
        sideScrollContenteView.setBackgroundColor(0xFF0000FF);
        ((LinearLayout)findViewById(R.id.sideScrollContenteView)).addView(sideScrollContenteView);

        ((ScrollView) findViewById(R.id.sideScrollView)).setVerticalScrollBarEnabled(false);
        ((ScrollView) findViewById(R.id.sideScrollView)).setHorizontalScrollBarEnabled(false);

        final MyVerticalScrollView sideScrollView = (MyVerticalScrollView) findViewById(R.id.sideScrollView);
        final HorizontalScrollView headerScrollView = (HorizontalScrollView) findViewById(R.id.headerScrollView);

        ((NestedScrollView) findViewById(R.id.dayViewScrollView)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // Copies the day grid's vertical offset to the side strip; the side strip's listener
            // below copies it back, so the two stay aligned whichever one is dragged.
            @Override
            public void onScrollChange(NestedScrollView scrollView, int i, int scrollY, int scrollX1Param, int scrollY1Param) {
                sideScrollView.setScrollY(scrollY);
            }
        });

        ((MyHorizontalScrollView) findViewById(R.id.mainScrollView)).horizontalListener = new MyHorizontalScrollView.HorizontalScrollListener() {
            // Keeps the date header scrolled horizontally in line with the main grid's columns.
            @Override
            void onScrollX(int x) {
                headerScrollView.setScrollX(x);
            }
        };

        sideScrollView.verticalListener = new MyVerticalScrollView.VerticalScrollListener() {
            @Override
            void onScrollY(int y) {
                ((NestedScrollView) findViewById(R.id.dayViewScrollView)).setScrollY(y);
            }
        };

        // Reference date captured once; header labels are computed as offsets from it.
        final LocalDate sd = LocalDate.now();
        // One label per column: "Today" or "Tmrw" for offsets 0 and 1, otherwise the weekday
        // abbreviation, followed by month and day.
        dayHeaderView = new LinearLayout(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                canvas.drawRect(0, 0, getWidth(), getHeight(), GfxUtils.getAAFillPaintWithColor(0xFFFFFFFF));

                for (int i = calendarStartDayOffset; i < calendarStartDayOffset + nDaysAhead; i++) {
                    String pref = i == 0 ? "Today" : i == 1 ? "Tmrw" : sd.plusDays(i).toString("EEE");
                    String dstr = pref + " " + sd.plusDays(i).toString("MMM dd");
                    // Centers the label in column i - calendarStartDayOffset; with a start of 1,
                    // offset 3 is drawn at x = 2*blockW + blockW/2.
                    GfxUtils.renderTextVCenteredHCentered((i - calendarStartDayOffset) * blockW + blockW / 2,
                            headerHeight/2, dstr, p, canvas);
                }
            }
        };


        // Consumes every touch, so the header can't be scrolled by hand and only moves through the
        // main grid's listener.
        findViewById(R.id.headerScrollView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        dayHeaderView.setWillNotDraw(false);
        // Width equals nDaysAhead columns, so each label sits over its day column.
        dayHeaderView.setLayoutParams(new ViewGroup.LayoutParams(blockW * nDaysAhead,-1));
        dayHeaderView.setBackgroundColor(0xFFFFFF00);
        ((LinearLayout)findViewById(R.id.daysHeaderContent)).addView(dayHeaderView);

        ((TextView)findViewById(R.id.therapistCalendarTherapistName)).setTypeface(headerTypeFace);


        if(getIntent().hasExtra(KEY_THERAPIST)) {
            ((TextView)findViewById(R.id.therapistCalendarTherapistName)).setText(
              ((ZeelTherapist) getIntent().getSerializableExtra(KEY_THERAPIST)).getFullName());
        }
        // Runs after dayHeaderView exists, because the response callback invalidates it.
        loadData();

        ZeelTherapist therapist = (ZeelTherapist)getIntent().getSerializableExtra(KEY_THERAPIST);

        ((TextView)findViewById(R.id.footerDescriptionText)).setTypeface(typeFace);

        findViewById(R.id.footerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Clears the columns, shows the progress bar and requests availabilities for the therapist id
     * from the intent, or for provider id 1 when no therapist was passed. The response callback
     * rebuilds every column, and onFinished hides the progress bar.
     */
    void loadData() {

        // Removing the old columns first means that a repeated call rebuilds the grid instead of
        // appending to it.
        container.removeAllViews();

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        int providerId = getIntent().hasExtra(TherapistCalendarActivity.KEY_THERAPIST) ? ((ZeelTherapist)getIntent().getSerializableExtra(TherapistCalendarActivity.KEY_THERAPIST)).id : 1;

        Api.getProviderAvailabilities(providerId, new ApiHandler(this) {
            @Override
            public void response(Response responseAvailabilites, String s) {

                LocalDate todayLocalDate = new LocalDate();

                LocalDate tv = LocalDate.now();
                // Reset to 1 so that, if no day in the search range has a slot, the calendar
                // starts tomorrow.
                calendarStartDayOffset = 1;

                // Start the calendar at the first upcoming day that has any availability
                for (int i = 1; i < MAX_DAY_COUNT; i++) {
                    // Flags a match for this day so that the outer loop stops as well; with slots
                    // on days 3 and 5 the offset becomes 3 and the columns cover days 3 to 16.
                    boolean d = false;

                    for (final ZeelAvailability ta : responseAvailabilites.availabilities) {
                        LocalDate dt = ta.start.toLocalDate();

                        if (dt.equals(tv.plusDays(i))) {
                            calendarStartDayOffset = i;
                            d = true;
                            break;
                        }
                    }
                    if (d) break;
                }


                // Redraws the header with the new start offset.
                dayHeaderView.invalidate();

                for (int i = calendarStartDayOffset; i < calendarStartDayOffset + nDaysAhead; i++) {

                    // Empty onDraw: the column paints nothing itself, only its children.
                    LinearLayout dayView = new LinearLayout(getBaseContext())
                    {
                        @Override
                        protected void onDraw(Canvas canvas) {
                        }
                    };

                    dayView.setWillNotDraw(false);
                    dayView.setLayoutParams(new ViewGroup.LayoutParams(blockW, 16 * blockH + 2 * contentTopMargin));
                    dayView.setOrientation(LinearLayout.VERTICAL);

                    container.addView(dayView);

                    int offsetY = contentTopMargin;

                    // Top spacer, 40% of a block tall, above the first slot.
                    View d = new View(getBaseContext());
                    d.setLayoutParams(new ViewGroup.LayoutParams(10, (int) (blockH*0.4f)));
                    dayView.addView(d);

                    // Stays true when no availability starts on this column's date, which adds the
                    // placeholder text.
                    boolean available = true;

                    // Each availability whose start date matches this column's date becomes one
                    // slot, in the order the response lists them.
                    for(final ZeelAvailability ta:responseAvailabilites.availabilities) {
                        LocalDate dt = ta.start.toLocalDate();
                        if(!dt.equals(tv.plusDays(i)))
                            continue;

                        int h = (int) ((blockH));

                        // The slot is 90% of the column width and is shifted right by half of the
                        // leftover width to center it; blockW 432 gives a 388 px slot shifted by
                        // 22.
                        SlotView tosv = new SlotView(getBaseContext(), (int) (blockW*0.9f), h);
                        // Label built from the start and end local times, e.g. "9:00AM-10:30AM".
                        tosv.text = ta.start.toLocalTime().toString("h:mma") + "-" + ta.end.toLocalTime().toString("h:mma");
                        offsetY += blockH;
                        tosv.setTranslationX((blockW - (int)(blockW*0.9f))/2);
                        offsetY += (int)(blockH/2);
                        tosv.setTypeFace(boldTypeFace);

                        // Logs the specific-therapist booking through Api, then opens
                        // BookingActivity with the therapist, the bookingSpecific flag and this
                        // slot's start and end.
                        tosv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TherapistCalendarActivity.this, BookingActivity.class);
                                intent.putExtra("specificTherapistObject", getIntent().getSerializableExtra(KEY_THERAPIST));
                                intent.putExtra("bookingSpecific", true);
                                intent.putExtra("startTime", ta.start);
                                intent.putExtra("endTime", ta.end);

                                Api.bookingLogWhenBookingSpecific((ZeelTherapist)getIntent().getSerializableExtra(KEY_THERAPIST), null);

                                startActivity(intent);
                            }
                        });

                        dayView.addView(tosv);

                        // Spacer of a quarter block between consecutive slots.
                        View d2 = new View(getBaseContext());
                        d2.setLayoutParams(new ViewGroup.LayoutParams(10, (int) (blockH/4)));
                        dayView.addView(d2);

                        available = false;
                    }

                    if(available) {
                        TextView td = new TextView(getBaseContext());
                        td.setText("Availability Not Set");
                        td.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        td.setGravity(Gravity.CENTER);
                        dayView.addView(td);
                    }
                }
            }

            @Override
            public void onError(RetrofitError retrofitError) {
                super.onError(retrofitError);
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
                super.apiError(message, response);
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Hides the progress bar that loadData showed before the request.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });

    }



}
