/*
 * Lists addresses and, on a tap, either opens the editor or returns the tapped address to the
 * caller. Picker mode applies when the activity is started with the ACTION_CHOOSE_ADDRESS action.
 * A ZeelClient in the "client" extra pins the list to that client's locations and hides the add
 * button. Without one, onStart reloads from the current User on every start, using either all
 * addresses or only user.addresses. Each adapter refresh switches between the list and the empty
 * indicator. In picker mode, an editor result that carries an "address" extra is passed straight
 * back to this activity's caller.
 */
package com.drarolia.consumer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarolia.api.User;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelClient;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Only the click and long-click listeners are registered on the list.
 */
public class AddressListActivity extends MainActivitySimple implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ZeelClient mClient;
	private ListView mListView;
	private AddressesAdapter mAdapter;
	/**
	 * onActivityResult never checks the request code, so results for create and edit are handled
	 * the same way.
	 */
	private static final int CREATE_ADDRESS_REQUEST_CODE = 1;
	private static final int EDIT_ADDRESS_REQUEST_CODE = 2;
	/**
	 * Read once in onCreate from EXTRA_ALL_ADDRESSES, defaulting to false, and consulted on every
	 * onStart.
	 */
	private boolean mAllAddresses;

	public static final String ACTION_CHOOSE_ADDRESS = "chooseAddress";
	public static final String EXTRA_ALL_ADDRESSES = "allAddresses";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list);
		mAllAddresses = getIntent().getBooleanExtra(EXTRA_ALL_ADDRESSES, false);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Addresses");
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View addButton = findViewById(R.id.button_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAddress();
			}
		});

		mAdapter = new AddressesAdapter(this);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		// The client's locations are added once here. onStart skips its reload whenever mClient is
		// set, so this list does not change afterwards.
		mClient = (ZeelClient) getIntent().getSerializableExtra("client");
		if (mClient != null) {
			mAdapter.addAll(mClient.locations);
			addButton.setVisibility(View.GONE);
		}

		// Shared helper that is also called from CreditCardListActivity in the same package.
		highlightCharInTextView(this, R.id.emptyCollectionIndicator, "+");
	}

	/**
	 * Styles only the single character at the first match, because the span runs from index to
	 * index + 1. For example, "+" in "Tap + to add" is found at index 4, giving the span 4 to 5.
	 * With no match the text is set back unstyled.
	 */
	static void highlightCharInTextView(Activity activity, int textViewId, String substring) {
		String text = ((TextView) activity.findViewById(textViewId)).getText().toString();
		Spannable spannable = new SpannableString(text);
		int index = text.indexOf(substring);
		if (index > -1) {
			spannable.setSpan(new ForegroundColorSpan(R.attr.highlightCharColor), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		((TextView) activity.findViewById(textViewId)).setText(spannable);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloads on every start so that addresses saved or deleted in the editor appear on
		// return.
		if (mClient == null) {
			User user = User.getUser();

			// Automatic notify is turned off so that clear and addAll do not each trigger a
			// refresh. The explicit call below refreshes once, updates the empty indicator and,
			// through ArrayAdapter, turns automatic notify back on.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			if (mAllAddresses)
				mAdapter.addAll(user.getAllAddresses());
			else
				mAdapter.addAll(user.addresses);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called from the adapter after each data change, so visibility follows the current item
	 * count.
	 */
	public void setEmptyCollectionIndicator() {
		if (mAdapter.getCount() == 0) {
			findViewById(R.id.emptyCollectionIndicator).setVisibility(View.VISIBLE);
			findViewById(R.id.list).setVisibility(View.GONE);
		} else {
			findViewById(R.id.emptyCollectionIndicator).setVisibility(View.GONE);
			findViewById(R.id.list).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only picker mode forwards results, and only a successful one carrying "address". An
		// editor result without that extra leaves this screen open.
		if (ACTION_CHOOSE_ADDRESS.equals(getIntent().getAction())) {
			if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("address")) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	private void addAddress() {
		Intent address = new Intent(this, EditAddressActivity.class);
		startActivityForResult(address, CREATE_ADDRESS_REQUEST_CODE);
	}
	
	/**
	 * Not static, so its refresh hook can reach the activity's setEmptyCollectionIndicator.
	 */
	public class AddressesAdapter extends ArrayAdapter<ZeelAddress> {
		private final LayoutInflater mInflater;
		
		public AddressesAdapter(Context context) {
			// The resource id is 0 because getView inflates its own row layout.
			super(context, 0);
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new one otherwise.
			if (view == null)
				view = newView(position, parent);
			bindView(position, view, getItem(position));
			return view;
		}
		
		private View newView(int position, ViewGroup parent) {
			return mInflater.inflate(R.layout.row_address, parent, false);
		}
		
		private void bindView(int position, View view, ZeelAddress address) {
			((TextView) view.findViewById(android.R.id.text1)).setText(address.getFriendlyAddressParagraph());
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			setEmptyCollectionIndicator();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ZeelAddress address = mAdapter.getItem(position);
		// In picker mode a tap returns the address immediately. Otherwise it opens the editor
		// without asking for a result.
		if (ACTION_CHOOSE_ADDRESS.equals(getIntent().getAction())) {
			Intent result = new Intent();
			result.putExtra("address", address);
			setResult(Activity.RESULT_OK, result);
			finish();
		} else {
			Intent intent = new Intent(this, EditAddressActivity.class);
			intent.putExtra("address", address);
			startActivity(intent);
		}
	}

	/**
	 * Long press does something only in picker mode, where it opens the editor for a result.
	 * Returning false otherwise leaves the event unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ZeelAddress address = mAdapter.getItem(position);
		if (ACTION_CHOOSE_ADDRESS.equals(getIntent().getAction())) {
			Intent intent = new Intent(this, EditAddressActivity.class);
			intent.putExtra("address", address);
			startActivityForResult(intent, EDIT_ADDRESS_REQUEST_CODE);
			return true;
		}
		return false;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
}
