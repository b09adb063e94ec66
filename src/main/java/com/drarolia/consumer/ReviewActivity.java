/*
 * Shows an order under review (massage, chair or membership), fetches its pricing from the server
 * and takes the user through a series of checks before booking or purchasing. onCreate fills the
 * address, time and per-appointment rows from the serialized "order" extra. onStart calls
 * fetchPricing, whose callbacks store the pricing fields and call updatePricing; that draws the
 * pricing rows and, for non-members with membership pricing, a two-tab offer pager that sets
 * isZeelotSignup. The book button runs bookAppointment, which checks terms, payment card, parking
 * and verification, then hands off to sendBookingRequest, which saves a new address if needed and
 * finally books or purchases. Many steps return early and are re-entered from dialogs or
 * callbacks, so the flags acceptedTerms, alreadyAgreedToMembershipTerms and mAgreedToZeelotTerms
 * carry progress between calls.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.SimpleApiHandler;
import com.drarolia.api.User;
import com.drarolia.api.ZeelChairOrder;
import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.api.ZeelOrder;
import com.drarolia.api.ZeelPriceItem;
import com.drarolia.api.ZeelotMembershipOrder;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelPriceItems;
import com.drarolia.consumer.util.ColorErrorAnimation;
import com.drarolia.consumer.util.Promotions;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class ReviewActivity extends MainActivitySimple {
    /**
     * Result code that onActivityResult accepts for request 7; it sends the user to the
     * appointments screen without booking.
     */
    public static final int RESULT_EMAILAGE_FAILED_TO_VERIFY = 12922;

    /**
     * Bundle key under which bookAppointment passes true to the verification flow when the order
     * includes a membership signup.
     */
    public static final String IS_ZEELOT_SIGNUP = "isZeelotSignup";

	/**
	 * Text size in sp that createPricingRow applies to every pricing amount.
	 */
	private float amountSize = 12;
	private Button mCreditCard;
	private Button mBookButton;
	private ViewGroup mMassageInfoRows;
	private ViewGroup mPricingRows;
	private ProgressBar mProgressBar;
	private ProgressBar mPurchaseProgressBar;
	private TextView mOrderType;
	/**
	 * Set from the services response in fetchPricing(order). When it is true and the address has
	 * no parking text, bookAppointment opens the parking dialog instead of continuing.
	 */
	private boolean mParkingInfoRequired;
	private ZeelAddress mAddress;
	/**
	 * Order read from the "order" extra. Its creditCard, pricing, isMembershipOrder and promoCode
	 * fields are filled in here before booking.
	 */
	private ZeelOrder mOrder;
	/**
	 * Line-item list. Null means pricing still has to be fetched, so fetchPricing does nothing
	 * while it is set, and refetchPricing and the promo callback clear it first.
	 */
	private ZeelPriceItems mPricing;
	/**
	 * Breakdown whose list becomes the visible pricing rows and whose total decides whether
	 * massage and chair orders need a card.
	 */
	private NewZeelPricing mZeelMassageOrderPricing;
    /**
     * Pricing offered with a membership. When it is non-null for a massage order, the membership
     * tab is shown, and it is passed to the signup dialog and the verification flow.
     */
    private NewZeelPricing mZeelMassageOrderMembershipPricing;
	/**
	 * Saved and restored with the instance state, and copied onto a membership order before
	 * purchase.
	 */
	private String mPromoCode;
	private Button mCodeButton;
    /**
     * Set once the terms acceptance call succeeds, so the re-entered bookAppointment skips the
     * terms dialog.
     */
    private boolean acceptedTerms = false;
    /**
     * Set by the Yes button of the membership terms prompt. Until it is true, sendBookingRequest
     * stops membership orders at that prompt.
     */
    private boolean mAgreedToZeelotTerms;
    private static final String ZEELOT_TERMS_URL = "https://www.spa-app.example/app/membership_agreement";
    /**
     * Kept from the last bookAppointment so the identity check's error handler can start the same
     * verification flow.
     */
    VerificationStep[] steps;
    Bundle extras;
    /**
     * True only while the first of two offer pages (membership) is selected; every
     * setBookButtonLabel call recomputes it.
     */
    public boolean isZeelotSignup = false;
	/**
	 * Set when request 7 returns RESULT_OK, which lets sendBookingRequest skip the membership
	 * signup dialog.
	 */
	private boolean alreadyAgreedToMembershipTerms = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        // Restores the promo code that onSaveInstanceState stored.
        if (savedInstanceState != null) {
        	mPromoCode = savedInstanceState.getString("promoCode");
        }

		// The order extra must be present, because its address is read immediately.
		mOrder = (ZeelOrder)getIntent().getSerializableExtra("order");
		mAddress = mOrder.address;
		mMassageInfoRows = (ViewGroup) findViewById(R.id.massage_infos);
		mPricingRows = (ViewGroup) findViewById(R.id.pricing_list);
		mPricingRows.removeAllViews();
		mBookButton = (Button) findViewById(R.id.book);
		// Each pricing callback makes the button visible again once its data arrives.
		mBookButton.setVisibility(View.GONE); // hide until loaded
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mPurchaseProgressBar = (ProgressBar) findViewById(R.id.purchase_progress_bar);
		mCreditCard = (Button) findViewById(R.id.credit_card);
        mOrderType = (TextView) findViewById(R.id.order_type);
		TextView address = (TextView) findViewById(R.id.address);
		TextView time = (TextView) findViewById(R.id.time);

		address.setText(mAddress.getMultiLineAddressParagraph());

		LayoutInflater inflater = getLayoutInflater(); 

		mMassageInfoRows.removeAllViews();
		if (mOrder instanceof ZeelMassageOrder) {
			ZeelMassageOrder order = (ZeelMassageOrder)mOrder;

			mOrderType.setText(order.type.getDisplayName());
			int massageNu = 1;
			// Appointments are numbered from 1 in display order.
			for (ZeelAppointmentOrder appt : order.appointments) {
				View row = inflater.inflate(R.layout.row_massage_info, mMassageInfoRows, false);
				TextView rowType = (TextView) row.findViewById(R.id.massage_type);
				TextView rowName = (TextView) row.findViewById(R.id.massage_for);
				TextView rowNumber = (TextView) row.findViewById(R.id.massage_number);
				TextView duration = (TextView) row.findViewById(R.id.duration);
				TextView genderAmount = (TextView) row.findViewById(R.id.gender_amount);
				TextView rowgenderCaption = (TextView) row.findViewById(R.id.gender_caption);
								
				View seperator = row.findViewById(R.id.seperator);
				rowType.setText(appt.service.getName());
				duration.setText(String.valueOf(appt.duration));								
				setGender(genderAmount, rowgenderCaption, appt.genderPreference);
				rowName.setText(appt.person.getDisplayName());				
				rowNumber.setText(String.valueOf(massageNu));	
                // When a specific therapist is chosen, the gender preference row is hidden.
                if (order.specificTherapist != null) {
                    row.findViewById(R.id.genderLayout).setVisibility(View.GONE);
                }

				// The separator is hidden under the last row only; with three appointments,
				// massageNu equals size 3 on the third row.
				if (massageNu==order.appointments.size()) {
					seperator.setVisibility(View.GONE);
				}
				massageNu++;

				mMassageInfoRows.addView(row);
			}

			time.setText(order.time);
		} else if (mOrder instanceof ZeelChairOrder) {
			ZeelChairOrder order = (ZeelChairOrder) mOrder;
			mOrderType.setText(order.client.getTitle());
			time.setText(mOrder.time);

		} else if (mOrder instanceof ZeelotMembershipOrder) {
			// The title follows the tracked contract type: trial, month-to-month, or the 12-month
			// title for any other value.
			ZeelotContractTypeTracker.ZeelotContractType ct = ZeelotContractTypeTracker.getZeelotContractType();
            if (ct == ZeelotContractTypeTracker.ZeelotContractType.TRIAL) {
				mOrderType.setText("Premier Trial Membership");
			} else if (ct == ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH) {
				mOrderType.setText("Month-to-Month Premier Membership");
            } else {
				mOrderType.setText("12-Month Premier Membership");
			}
			// Membership orders have no appointment time, and their button reads Join instead of
			// Book.
			time.setVisibility(View.GONE);
            mBookButton.setText("Join");
		}

		// Preselects the user's default card, if there is one, so the card check in
		// bookAppointment may already pass.
		setDefaultCard();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mOrder instanceof ZeelotMembershipOrder) {
            toolbar.setTitle("Review Your Order");
        } else {
            toolbar.setTitle("Review Your Massage");
        }
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				finish();
			}
		});

		mCreditCard.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
                if (mOrder.creditCard == null) {
					chooseCreditCard();

				} else {
					chooseCreditCard();
				}
			}
		});
		// Logs an analytics event for the order type, then runs the booking checks in
		// bookAppointment.
		mBookButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
				if (mOrder instanceof ZeelMassageOrder) {
				    ZeelMassageOrder order = (ZeelMassageOrder)mOrder;
					ZeelAnalytics.log("Did Slide To Book");
					Api.logSlideToBook(order, mAddress);
    } else if (mOrder instanceof ZeelotMembershipOrder) {
        ZeelAnalytics.log("Slide To Purchase Zeelot");
				}
				bookAppointment();
			}
		});

		mCodeButton = (Button)findViewById(R.id.button_code);

		mCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Promotions p = new Promotions(ReviewActivity.this) {
					@Override
                    public void onPromoCodeRedeemedDialogOkClicked() {
        				// After a promo is redeemed, mPricing and the rows are cleared so
        				// fetchPricing requests prices again instead of returning early.
        				mPricing = null;
        				mPricingRows.removeAllViews();
        				fetchPricing();
					}
				};
				p.showPromoDialog();
			}
		});

		mCodeButton.setVisibility(View.VISIBLE);
		if (mOrder instanceof ZeelotMembershipOrder) {
			mCodeButton.setVisibility(View.VISIBLE);
		}

		if (mOrder instanceof ZeelotMembershipOrder) {
			ZeelAnalytics.log("Screen Zeelot Pricing");
		}
		if (mOrder instanceof ZeelMassageOrder) {
			ZeelAnalytics.log("Viewed OnDemand Pricing Screen");
		}

	}

	/**
	 * Called at the end of every updatePricing. It builds the offer pager only for massage orders
	 * that have membership pricing when the user is not already a member; otherwise it only logs.
	 */
	private void initPricingTabs() {
		// The checkout event is logged for every non-membership order before the early returns, so
		// it fires on each pricing refresh.
		if (!(mOrder instanceof ZeelotMembershipOrder))
		ZeelAnalytics.logFbEvent("fb_mobile_initiated_checkout");

		final boolean hasMembershipPricing = mZeelMassageOrderMembershipPricing != null;

		// Chair and membership orders, and massage orders without membership pricing, keep the
		// plain pricing rows.
		if (!(mOrder instanceof ZeelMassageOrder) || !hasMembershipPricing) return;

		if (User.getUser().isZeelotMember()) return;

		findViewById(R.id.separator1).setVisibility(View.GONE);
		// The tab container stays hidden while mPricing is null. The massage callback assigns it
		// before calling updatePricing.
		findViewById(R.id.tabsContainer).setVisibility(mPricing == null ? View.GONE : View.VISIBLE);

		final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		final List<OfferFragment> fragments = Lists.newArrayList();

		final OfferFragment fragment1 = new OfferFragment();
		Bundle args = new Bundle();
		args.putSerializable("offerType", OfferFragment.OfferType.ZEELOT);
		args.putSerializable("membership_pricing", mZeelMassageOrderMembershipPricing);
		fragment1.setArguments(args);

		final OfferFragment fragment2 = new OfferFragment();
		args = new Bundle();
		args.putSerializable("offerType", OfferFragment.OfferType.STANDARD);
		args.putSerializable("pricing", mZeelMassageOrderPricing);
		fragment2.setArguments(args);

		// Past the earlier return this flag is true, so the membership offer is page 0 and the
		// standard offer page 1, the layout that setBookButtonLabel relies on.
		if (hasMembershipPricing) {
			fragments.add(fragment1);
		} else {
			tabs.setVisibility(View.GONE);
		}

		fragments.add(fragment2);

		final ViewPager pager = (ViewPager) findViewById(R.id.tabsViewPager);

		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
			@Override
			public int getCount() {
				return fragments.size();
			}
			@Override
			public CharSequence getPageTitle(int position) {
				return fragments.get(position).getTitle();
			}
			// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so a
			// later call with new pricing shows the new fragments.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		});

		pager.getAdapter().notifyDataSetChanged();

		// Each page change relabels the button and recomputes isZeelotSignup.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				setBookButtonLabel();
			}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		tabs.setupWithViewPager(pager);
		setBookButtonLabel();
		// The offer pages take the place of the plain pricing rows.
		mPricingRows.setVisibility(View.GONE);
	}

	/**
	 * Derives isZeelotSignup from the pager: with 2 pages and page 0 selected it is true and the
	 * label is "Book & Subscribe"; any other case gives "Book". It reads the pager's adapter, so
	 * it must run after initPricingTabs has set one.
	 */
	public void setBookButtonLabel() {
		isZeelotSignup = false;
		final ViewPager pager = (ViewPager) findViewById(R.id.tabsViewPager);
		String label = "Book";
		if (pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 0) {
			isZeelotSignup = true;
			label = "Book & Subscribe";
		}
		// A membership signup always needs a card, so the card row is shown again even if
		// updatePricing hid it for a zero total.
		if (isZeelotSignup) mCreditCard.setVisibility(View.VISIBLE);
		mBookButton.setText(label);
	}

	public void setDefaultCard() {
		final ZeelCreditCard defaultCard = User.getUser().getDefaultCard();
		if (defaultCard != null)
        	setCreditCard(defaultCard);
	}

    @Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		Log.i("SpaApp", "ReviewActivity.onActivityResult(): " + reqCode + " " + resultCode);
		// For request 7, RESULT_OK records the membership agreement and resumes
		// sendBookingRequest, and RESULT_EMAILAGE_FAILED_TO_VERIFY opens the appointments screen.
		// Any other result for 7 is consumed without action; other request codes go to the
		// superclass.
		if (reqCode == 7) {
            if (resultCode == RESULT_OK) {
            	alreadyAgreedToMembershipTerms = true;
            	sendBookingRequest();
            }
            if (resultCode == RESULT_EMAILAGE_FAILED_TO_VERIFY) {
            	startPendingAppointmentActivityBlank();
			}
			return;
		}
    	super.onActivityResult(reqCode, resultCode, data);
	}

	@Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("promoCode", mPromoCode);
    }

	/**
	 * Runs the pre-booking checks in order: terms, payment card, parking, then identity check or
	 * verification steps, ending in sendBookingRequest. Each check returns early and the flow is
	 * re-entered later.
	 */
	private void bookAppointment() {
		if (mOrder instanceof ZeelMassageOrder) {
            ((ZeelMassageOrder)mOrder).isMembershipOrder = isZeelotSignup;
		}

		if (User.getUser().hasEmailAddress() && !User.getUser().currentTermsAcepted && !acceptedTerms) { // without an email address the accept dialog is not shown
			final TosAcceptanceDialog dialog = new TosAcceptanceDialog();
			dialog.clickHandler = new TosAcceptanceDialog.AcceptClickHandler() {
				@Override
                public void onClicked() {
					final AlertDialog d = new AlertDialog.Builder(ReviewActivity.this).setTitle("Accepting...").setMessage("Please wait...").create();
					d.show();
					// On success the terms dialog closes and bookAppointment runs again;
					// acceptedTerms keeps it from reopening the dialog.
					Api.acceptTerms(new SimpleApiHandler(ReviewActivity.this) {
						@Override
						public void response(Response response, String responseString) {
							dialog.dismiss();
							acceptedTerms = true;
							bookAppointment();
						}
						@Override
                        public void onFinished() {
							d.dismiss();
						}
					});
				}
			};
			dialog.show(getFragmentManager(), "");
			return;
		}

		// A membership signup always needs a card. Massage and chair orders need one only when the
		// fetched total is above 0. Other orders need one unless line items are loaded with a
		// grand total of 0. For example, a massage order totalling 0 passes with no card.
		if (isZeelotSignup) {
            if (mOrder.creditCard == null) {
            	highlightCreditCardRow();
				return;
			}
		} else if (mOrder instanceof ZeelMassageOrder) {
            if (mZeelMassageOrderPricing != null && mZeelMassageOrderPricing.getTotal() > 0 && mOrder.creditCard == null) {
            	highlightCreditCardRow();
				return;
			}
        } else if (mOrder instanceof ZeelChairOrder) {
			if (mZeelMassageOrderPricing != null && mZeelMassageOrderPricing.getTotal() > 0 && mOrder.creditCard == null) {
				highlightCreditCardRow();
				return;
			}
		} else if (mPricing == null || mPricing.getGrandTotal() > 0) {
			if (mOrder.creditCard == null) {
				highlightCreditCardRow();
				return;
			}
		}

        // Unlike a tap on the parking pricing row, this call passes true for shouldBookOnOk.
        if (mParkingInfoRequired && Strings.isNullOrEmpty(mAddress.parking)) {
    		displayParkingDialog(true, true);
            return;
        }

		// Steps and extras are stored in fields so verifyIdentityWithEmailage's error handler can
		// start the same flow later.
		steps = mOrder.verification().toArray(new VerificationStep[] {});

        extras = new Bundle();
		extras.putSerializable("prompt", mOrder.verificationPrompt());
		extras.putSerializable("address", mAddress);

		if (isZeelotSignup) {
			extras.putSerializable(IS_ZEELOT_SIGNUP, true);
			extras.putSerializable("pricing", mZeelMassageOrderMembershipPricing);
		}

        // A massage order from a user with a verified phone but unverified identity goes through
        // the identity check first. Otherwise, when VerifyActivity.startFlow returns true, booking
        // waits for that flow; only when neither applies is the request sent now.
        if (mOrder instanceof ZeelMassageOrder && User.getUser().isMobileVerified() && !User.getUser().isIdentityVerified()) {
            verifyIdentityWithEmailage();
			return;
		}
		else if (VerifyActivity.startFlow(this, getSupportFragmentManager(), extras, steps)) {
            return;
        }
        sendBookingRequest();
    }

    /**
     * Runs the server identity check with the button disabled and the progress bar shown; success
     * books right away. onFinished restores both controls whatever the outcome.
     */
    public void verifyIdentityWithEmailage() {
        mProgressBar.setVisibility(View.VISIBLE);
        mBookButton.setEnabled(false);
        Api2.verifyIdentityWithEmailage(new ApiHandler(this) {
            @Override
            public void response(Response response, String responseString) {
                sendBookingRequest();
            }

			@Override
    		public void apiError(Message result, retrofit.client.Response httpResponse) {
				// Error keys are joined with spaces so one contains test covers every key. Error
				// values are joined and lowercased for the next two tests. A bad_email key opens
				// the email re-entry dialog. The second keyword starts the stored verification
				// flow. "failed to verify identity" records the failure on the saved user and
				// books anyway. Any other error takes the default handling.
				if (Joiner.on(" ").join(result.errors.keySet()).contains("bad_email")) {
					new ReenterEmailDialog().show(getFragmentManager(), "");
					return;
				} else if (Joiner.on(" ").join(result.errors.values()).toLowerCase().contains("jumio")) {
					VerifyActivity.startFlow(ReviewActivity.this, getSupportFragmentManager(), extras, steps);
					return;
				} else if (Joiner.on(" ").join(result.errors.values()).toLowerCase().contains("failed to verify identity")) {
					User.getUser().failedToVerifyIdentityForEmailage = true;
					User.getUser().save();
					sendBookingRequest();
					return;
				}

				super.apiError(result, httpResponse);
			}

            @Override
            public void onFinished() {
                super.onFinished();
                mProgressBar.setVisibility(View.GONE);
                mBookButton.setEnabled(true);
            }
        });
    }

    /**
     * Appends a category_2 query for trial or month-to-month contracts; every other contract type
     * gets the base terms page.
     */
    private String getZeelotTermsUrl() {
    	if (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractTypeTracker.ZeelotContractType.TRIAL)
    		return ZEELOT_TERMS_URL + "?category_2=trial";
    	if (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH)
    		return ZEELOT_TERMS_URL + "?category_2=month_to_month";
    	return ZEELOT_TERMS_URL;
    }

	/**
	 * Read Terms opens the terms page in a browser, or shows a toast when no app can handle it.
	 * Like every AlertDialog button, it also closes the prompt, so the user taps Book again after
	 * reading. Yes records the agreement and resumes sendBookingRequest.
	 */
	private void promptToAgreeToZeelotTerms() {
		new AlertDialog.Builder(this)
			.setTitle("Do you agree to the Massage Premier Membership terms?")
			.setNeutralButton("Read Terms", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getZeelotTermsUrl()));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ReviewActivity.this, "No application can handle this request. Please install a web browser",  Toast.LENGTH_LONG).show();
					}
				}
			})
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAgreedToZeelotTerms = true;
					sendBookingRequest();
				}
			})
			.show();
	}

	/**
	 * Second stage of booking, re-entered after each step it starts. A membership signup first
	 * shows the signup dialog until alreadyAgreedToMembershipTerms is set. Membership orders need
	 * the terms prompt. An unsaved address (id 0 or below) is created first. Only then is the
	 * order purchased or booked.
	 */
	private void sendBookingRequest() {
    	if (isZeelotSignup && !alreadyAgreedToMembershipTerms) {
			final MonthlyMembershipForExistingUsersSignupDialog dialog = new MonthlyMembershipForExistingUsersSignupDialog();
			Bundle args = new Bundle();
			args.putSerializable("pricing", mZeelMassageOrderMembershipPricing);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "");
    		return;
    	}

		Log.d("SpaApp", "ReviewActivity.sendBookingRequest()");

        if (mOrder instanceof ZeelotMembershipOrder && !mAgreedToZeelotTerms) {
        	Log.d("SpaApp", "ReviewActivity.sendBookingRequest() promptToAgreeToZeelotTerms");
			promptToAgreeToZeelotTerms();
			return;
		}

        if (mAddress.id <= 0) {
			Log.d("SpaApp", "ReviewActivity.sendBookingRequest() createAddress");
			createAddress();
			return;
		}

        if (mOrder instanceof ZeelotMembershipOrder) {
        	final ZeelotMembershipOrder order = (ZeelotMembershipOrder) mOrder;
        	order.promoCode = mPromoCode;
        	mPurchaseProgressBar.setVisibility(View.VISIBLE);
        	mBookButton.setVisibility(View.GONE);
			// Maps the contract type to the API string: "trial", "month_to_month", or null for any
			// other type. The second line overrides only for month-to-month.
			String contractTypeStr = (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractTypeTracker.ZeelotContractType.TRIAL) ? "trial" : null;
			contractTypeStr = (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH) ? "month_to_month" : contractTypeStr;
        	// On success the app restarts at the main screen. onFinished restores the button
        	// whether or not the purchase succeeded.
        	Api.purchaseZeelotMembership(order, contractTypeStr, new ApiHandler(this) {
                @Override
                public void response(Response response, String responseString) {
					showMainActivity();
                }

                @Override
                public void onFinished() {
                    mPurchaseProgressBar.setVisibility(View.GONE);
                    mBookButton.setVisibility(View.VISIBLE);
					ZeelAnalytics.logFbEvent("fb_mobile_spent_credits");
                }
            });
        } else {
			startPendingAppointmentActivityWithOrder();
		}
    }

	/**
	 * NEW_TASK with CLEAR_TASK removes this activity and the rest of the back stack, so Back
	 * cannot return to the review.
	 */
	private void showMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void highlightCreditCardRow() {
		ColorErrorAnimation.highlight(mCreditCard);
	}

    /**
     * Saves the address with the button hidden. Error callbacks restore the button so the user can
     * retry.
     */
    private void createAddress() {
		mPurchaseProgressBar.setVisibility(View.VISIBLE);
		mBookButton.setVisibility(View.GONE);
		Api.saveAddress(mAddress, new ApiHandler(this) {
			@Override
			public void response(Response response, String responseString) {
				List<ZeelAddress> addresses = response.addresses;
				// The last entry of the returned list is taken as the saved address. Its id lets
				// the re-entered sendBookingRequest pass the id check.
				ZeelAddress newAddress = addresses.get(addresses.size()-1);
				mAddress.id = newAddress.id;
				sendBookingRequest();
			}
			@Override
			public void onError(RetrofitError error) {
				super.onError(error);
	    		mPurchaseProgressBar.setVisibility(View.GONE);
	    		mBookButton.setVisibility(View.VISIBLE);
			}
			@Override
			public void apiError(Message result, retrofit.client.Response httpResponse) {
				super.apiError(result, httpResponse);
	    		mPurchaseProgressBar.setVisibility(View.GONE);
	    		mBookButton.setVisibility(View.VISIBLE);
			}
		});
    }

    /**
     * mPricing must be cleared first, because fetchPricing does nothing while it is set.
     */
    public void refetchPricing(){
    	mPricing = null;
    	fetchPricing();
    }
    /**
     * Dispatches on order type. Chair orders take their line items from the address before
     * fetching the breakdown.
     */
    public void fetchPricing() {
        if (mPricing == null) {
            if (mOrder instanceof ZeelMassageOrder) {
                fetchPricing((ZeelMassageOrder)mOrder);
            } else if (mOrder instanceof ZeelChairOrder) {
				mPricing = mOrder.address.items;
				fetChairMassagePricing((ZeelChairOrder)mOrder);
            } else if (mOrder instanceof ZeelotMembershipOrder) {
            	fetchZeelotPricing((ZeelotMembershipOrder)mOrder);
            }
        }
    }

	/**
	 * Runs on every start, but fetchPricing skips the request whenever mPricing is already set.
	 */
	@Override
    protected void onStart() {
	    super.onStart();
	    fetchPricing();
	}

    /**
     * Chains two requests: services for the zip give the parking flag, then booking pricing gives
     * the breakdown, the membership pricing and the line items. On success the inner call's
     * onFinished hides the progress bar; the outer error handlers hide it when the first request
     * fails.
     */
    private void fetchPricing(final ZeelMassageOrder order) {
    	mProgressBar.setVisibility(View.VISIBLE);
    	Api.servicesGet(mAddress.zip, new ApiHandler(this) {
			@Override
			public void response(Response response, String responseString) {
				mParkingInfoRequired = response.parking.info_required;
				Api2.booking_pricing(order, new SimpleApiHandler(ReviewActivity.this.getBaseContext()) {

							@Override
                            public void response(Response response, String responseString) {
								// Each response item becomes a price item carrying only an id. A
								// JSON number parsed as Double 3.0 becomes id 3.
								List<?> oldItems = (List<?>) response.items;
								NewZeelPricing newZeelPricing = response.pricing();
								ZeelPriceItems newItems = new ZeelPriceItems();
								for (Object oldItem : oldItems) {
									ZeelPriceItem newItem = new ZeelPriceItem();
	                                if (oldItem instanceof Double) {
	                                	newItem.id = ((Double)oldItem).intValue();
	                                }
	                                if (oldItem instanceof Float) {
	                                	newItem.id = ((Double)oldItem).intValue();
	                                }
									newItems.add(newItem);
								}
		                        mZeelMassageOrderPricing = newZeelPricing;
		                        mZeelMassageOrderMembershipPricing = response.membership_pricing;
								// Assigning mPricing marks pricing as loaded, so later
								// fetchPricing calls skip the request.
								order.pricing = mPricing = newItems;
		                        updatePricing();
		                        mBookButton.setVisibility(View.VISIBLE);
							}

			                @Override
                            public void apiError(Message result, retrofit.client.Response httpResponse) {
								// A location-suspended error gets its own dialog; any other error
								// takes the default handling.
								if (!handleLocationSuspendedError(result))
									super.apiError(result, httpResponse);
							}


							@Override
							public void onFinished() {
								mProgressBar.setVisibility(View.GONE);
							}
						});
			}
			@Override
			public void onError(RetrofitError error) {
				super.onError(error);
				mProgressBar.setVisibility(View.GONE);
			}
			@Override
			public void apiError(Message result, retrofit.client.Response httpResponse) {
				super.apiError(result, httpResponse);
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			protected boolean isSimpleRequest() {
				return true;
			}
		});
    }

	/**
	 * Shows a location suspension as a dialog rather than inline.
	 */
	public static boolean handleLocationSuspendedError(Message result) {
		return handleLocationSuspendedError(result, null);
	}

	@SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
	public static boolean handleLocationSuspendedError(Message result, final ViewGroup topContainer) {
		if (result.errors != null) {
			if (result.extended_errors != null) {
				try {
					Map<String, String> locationSuspended = (Map<String, String>) result.extended_errors.get("location_suspended");
			        String title = locationSuspended.get("title");
			        String description = locationSuspended.get("description");
			        final String url = locationSuspended.get("url");
			        try {
						// Views are built on whatever activity is current, not necessarily this
						// one. A BadTokenException from a closed window is ignored, and the error
						// still counts as handled.
						final Activity currentActivity = ZeelApplication.getCurrentActivity();
						View v = currentActivity.getLayoutInflater().inflate(R.layout.dialog_location_suspended, null);
				        ((TextView) v.findViewById(R.id.description)).setText(description);
				        TextView tv = (TextView) v.findViewById(R.id.url);
		                tv.setOnClickListener(new View.OnClickListener() {
							@Override
		                    public void onClick(View v) {
								Intent openBrowser= new Intent(Intent.ACTION_VIEW);
								openBrowser.setData(Uri.parse(url));
								ZeelApplication.getCurrentActivity().startActivity(openBrowser);
							}
						});
		                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		                // Without a url, the underlined link view is hidden.
		                if (url == null){
		                	tv.setVisibility(View.GONE);
		                }
				        if (topContainer == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
							builder.setTitle(title);
							builder.setView(v);
							builder.setPositiveButton("Dismiss", null);
							AlertDialog dialog = builder.create();
			                dialog.show();
				        } else {
				        	if (currentActivity instanceof BookingActivity) {
				        		currentActivity.findViewById(R.id.review).setEnabled(false);
				        		currentActivity.findViewById(R.id.availabilityFragmentContainer).setVisibility(View.GONE);
				        		currentActivity.findViewById(R.id.metrogroupUnavailableTopContainer).setVisibility(View.VISIBLE);
								((TextView)currentActivity.findViewById(R.id.metrogroupUnavailableTitle)).setText(title);
				        		
				        		topContainer.removeAllViews();
				        		topContainer.addView(v);
				        	}
				        }        
			        } catch (WindowManager.BadTokenException ex) {
			        }
			        return true;
				} catch (Exception e) {
					// ignore
				}
			}
			if (result.errors.containsKey("location_suspended")) {
				String reason = result.errors.get("location_suspended");
				// For example, a reason of "maintenance" reads "due to maintenance. Please try
				// again later."
				showDialog("Temporarily Unavailable", "Services are temporarily unavailable in your area due to " + reason + ". Please try again later.");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows a one-button dialog on the current activity and ignores BadTokenException when that
	 * window can no longer show it.
	 */
	public static void showDialog(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ZeelApplication.getCurrentActivity());
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton("Dismiss", null);
			AlertDialog dialog = builder.create();
	        dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
	}

	/**
	 * Creates a chair booking from the client id, then prices the returned "booking" object. Any
	 * exception while reading the JSON is swallowed, which leaves the book button hidden. The
	 * progress bar hides when the first request finishes.
	 */
	void fetChairMassagePricing(final ZeelChairOrder order) {
        mProgressBar.setVisibility(View.VISIBLE);
        Api.bookingNewChair(order.client.id+"", new ApiHandler(this) {
			@Override
			public void response(Response response, String responseString) {
				try {
					final JSONObject json = new JSONObject(responseString).optJSONObject("response");
					// optJSONObject returns null when "response" is absent. A null json makes this
					// call throw, and the catch below swallows it.
					Api.pricingForChairBookingObject(json.optJSONObject("booking"), new ApiHandler(ReviewActivity.this.getBaseContext()) {
						@Override
						public void response(Response response, String responseString) {
							mZeelMassageOrderPricing = response.pricing();
	                        updatePricing();
	                        mBookButton.setVisibility(View.VISIBLE);
						}
					});
					} catch (Exception e) {
						// do nothing
					}
	            }
			@Override
			public void onFinished() {
				mProgressBar.setVisibility(View.GONE);
			}
		});
    }

	/**
	 * Uses the same contract type strings as the purchase. mPricing is not set on this path, so
	 * each onStart requests membership pricing again.
	 */
	private void fetchZeelotPricing(final ZeelotMembershipOrder order) {
    	mProgressBar.setVisibility(View.VISIBLE);
		String contractTypeStr = (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractTypeTracker.ZeelotContractType.TRIAL) ? "trial" : null;
		contractTypeStr = (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH) ? "month_to_month" : contractTypeStr;
    	Api.newZeelotPricing(order, contractTypeStr, new ApiHandler(this) {
			@Override
			public void response(Response response, String responseString) {
               mZeelMassageOrderPricing = response.pricing();
               updatePricing();
               mBookButton.setVisibility(View.VISIBLE);
			}
			@Override
			public void onFinished() {
				mProgressBar.setVisibility(View.GONE);
			}
			@Override
			protected boolean isSimpleRequest() {
				return true;
			}
		});
    }

	private void chooseCreditCard() {
		new ChooseCreditCardDialogFragment().show(getFragmentManager(), "chooseCreditCard");
	}

	private void addCreditCard() {
		new AddCreditCardDialogFragment().show(getFragmentManager(), "addCreditCard");
	}

	/**
	 * Rebuilds the pricing rows from scratch and hides the card row when the total is 0: massage
	 * orders check the breakdown total, other orders the line items' grand total. Nothing here
	 * shows the card row again; setBookButtonLabel does that for signups.
	 */
	private void updatePricing() {
		mPricingRows.removeAllViews();

		if (mOrder instanceof ZeelMassageOrder) {
            if (mZeelMassageOrderPricing != null && mZeelMassageOrderPricing.getTotal() == 0) {
            	mCreditCard.setVisibility(View.GONE);
            }
        } else {
        	if (mPricing != null && mPricing.getGrandTotal() == 0)
    			mCreditCard.setVisibility(View.GONE);
        }		
		
		if (mOrder instanceof ZeelChairOrder) {
			createMassagePricingRows();
		} else if (mOrder instanceof ZeelMassageOrder) {
            createMassagePricingRows();
        } else if (mOrder instanceof ZeelotMembershipOrder) {
            createMassagePricingRows();
		}
		initPricingTabs();
	}

	/**
	 * Passes both flags and the current instructions to the dialog. bookAppointment passes true
	 * for both; a tap on the parking pricing row passes the required flag and false.
	 */
	private void displayParkingDialog(boolean parkingRequired, boolean shouldBookOnOk) {
		Bundle args = new Bundle();
		args.putBoolean("parkingRequired", parkingRequired);
		args.putBoolean("shouldBookOnOk", shouldBookOnOk);
		args.putString("parkingInstructions", mAddress.parking);
		InlineAddressFragment.ParkingDialogFragment dialog = new InlineAddressFragment.ParkingDialogFragment();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "parking");
	}

	/**
	 * Adds one row per breakdown component, then adjusts the amount by the component's classes.
	 * highlight colors it orange, credit wraps it in parentheses ("$5.00" becomes "($5.00)"), and
	 * parking shows the text and opens the parking dialog on tap. A non-null text replaces the
	 * amount after these rules.
	 */
	private void createMassagePricingRows() {
		if (mZeelMassageOrderPricing != null) {
			for (NewZeelPricing.NewPriceComponent item : mZeelMassageOrderPricing.list) {
				View row = createPricingRow(item.label, item.prc);
				TextView amount = (TextView) row.findViewById(R.id.amount);
				if (item.classes != null) {
					if (item.classes.highlight) {
						amount.setTextColor(getResources().getColor(R.color.zeel_orange));
					}
					if (item.classes.credit) {
						amount.setText("(" + amount.getText()+ ")");
					}
					if (item.classes.parking) {
						amount.setText(item.text);
						row.setOnClickListener(new View.OnClickListener() {
							@Override
                            public void onClick(View v) {
								displayParkingDialog(mParkingInfoRequired, false);
							}
						});
					}
				}
				if (item.text != null) {
					amount.setText(item.text);
				}
			}
		}
	}
	
	private View createPricingRow(String label, double value) {
		return createPricingRow(label, value, 0);
	}
	
	/**
	 * Negative values are shown in parentheses: -12.5 becomes "($12.50)" and 40 becomes "$40.00".
	 * String.format without a locale uses the default locale.
	 */
	private View createPricingRow(String label, double value, int textColor) {
		String valueString;
		if (value >= 0) {
			valueString = "$" + String.format("%.2f", value);
		} else {
			valueString = "($" + String.format("%.2f", -value) + ")";
		}
		return createPricingRow(label, valueString, textColor);
	}

	/**
	 * Inflates a row, appends it to the pricing list and returns it so callers can adjust the
	 * amount. A textColor of 0 keeps the layout's colors; any other value is used as a color
	 * resource id.
	 */
	private View createPricingRow(String label, String value, int textColor) {
		View row = getLayoutInflater().inflate(R.layout.row_pricing_item, mPricingRows, false);
		TextView rowLabel = (TextView) row.findViewById(R.id.label);
		TextView rowAmount = (TextView) row.findViewById(R.id.amount);
		rowAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, amountSize);
		rowLabel.setText(label);
		rowAmount.setText(value);
		if (textColor != 0) {
			rowLabel.setTextColor(getResources().getColor(textColor));
			rowAmount.setTextColor(getResources().getColor(textColor));
		}
		mPricingRows.addView(row);
		return row;
	}
	/**
	 * Both shows "Either gender" at 12sp. The four other handled preferences show F or M with
	 * "only" or "preferred" at 14sp. Any other value, including null, sets only the size and
	 * leaves the texts as they were.
	 */
	private void setGender(TextView gender, TextView genderCaption, GenderPreference genderPref) {
		if (genderPref == GenderPreference.Both){
		    gender.setText("Either");
		    genderCaption.setText("gender");	
		    gender.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		else {
		    gender.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    if (genderPref == GenderPreference.Female) {
		        gender.setText("F"); 
		        genderCaption.setText("only");
		    }
		    else if (genderPref == GenderPreference.FemalePreferred) {
		        gender.setText("F"); 
		        genderCaption.setText("preferred");
		    }
		    else if (genderPref == GenderPreference.Male) {
		        gender.setText("M"); 
		        genderCaption.setText("only");
		    }
		    else if (genderPref == GenderPreference.MalePreferred) {
		        gender.setText("M"); 
		        genderCaption.setText("preferred"); 
		    }
		}
	}

	/**
	 * The card stored on the order is what bookAppointment checks before allowing a booking.
	 */
	public void setCreditCard(ZeelCreditCard card) {
		mCreditCard.setText(card.name);
		mOrder.creditCard = card;
	}

	/**
	 * When reviewing is true, bookAppointment runs again and now passes the parking check if the
	 * text is non-empty.
	 */
	public void setParkingInfo(String parkingInstructions, boolean reviewing) {
		mAddress.parking = parkingInstructions;
		if (reviewing)
		bookAppointment();
	}

	public void startPendingAppointmentActivityWithOrder() {
		// Books the order as the booking summary does, then shows the main screen.
		mPurchaseProgressBar.setVisibility(View.VISIBLE);
		mBookButton.setVisibility(View.GONE);
		// Books through the order's own book call. Success logs the booking and returns to the
		// main screen; the button comes back whenever the call finishes.
		mOrder.book(new ApiHandler(this) {
			@Override
			protected boolean isSimpleRequest() {
				return true;
			}

			@Override
			protected boolean updateBookingsFromResponse() {
				return true;
			}

			@Override
			public void response(Response response, String responseString) {
				mOrder.logBooked();
				showMainActivity();
			}

			@Override
			public void onFinished() {
				mPurchaseProgressBar.setVisibility(View.GONE);
				mBookButton.setVisibility(View.VISIBLE);
			}
		});
	}

	private void startPendingAppointmentActivityBlank() {
		// the member's appointments, as after a booking, with none made
		Intent intent = new Intent(this, MainActivity.class);
		// Same task-clearing launch as showMainActivity, with the appointments launch extra added.
		intent.putExtra(MainActivity.ID_LAUNCH_EXTRA, MainActivity.LaunchExtra.APPOINTMENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so its inflation interceptors apply to views
		// inflated in this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

}
