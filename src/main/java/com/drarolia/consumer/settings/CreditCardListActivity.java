/*
 * Shows the current user's saved cards, rebuilding the list from User on every onStart. Tapping a
 * card opens EditCreditCardActivity. The add button shows AddCreditCardDialogFragment. Each
 * adapter refresh switches between the list and the empty indicator, and the "+" in that indicator
 * is styled with AddressListActivity's helper.
 */
package com.drarolia.consumer.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarolia.api.User;
import com.drarolia.consumer.AddCreditCardDialogFragment;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelCreditCard;

/**
 * Only the item click listener is registered on the list.
 */
public class CreditCardListActivity extends MainActivitySimple implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	private ListView mListView;
	private CreditCardAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Credit Cards");
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCreditCard();
			}
		});
		
		mAdapter = new CreditCardAdapter(this);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// The helper is package-private static and this class is in the same package, so the call
		// compiles here.
		AddressListActivity.highlightCharInTextView(this, R.id.emptyCollectionIndicator, "+");
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Rebuilding on every start means cards changed in the edit screen appear on return.
		updateList();
	}

	public void setEmptyCollectionIndicator() {
		if (mAdapter.getCount() == 0) {
			findViewById(R.id.emptyCollectionIndicator).setVisibility(View.VISIBLE);
			findViewById(R.id.list).setVisibility(View.GONE);
		} else {
			findViewById(R.id.emptyCollectionIndicator).setVisibility(View.GONE);
			findViewById(R.id.list).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same pattern as the address list: notify is suspended during clear and addAll, then one
	 * explicit refresh redraws the list and updates the empty indicator.
	 */
	public void updateList() {
		User user = User.getUser();
		
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		mAdapter.addAll(user.cards);
		mAdapter.notifyDataSetChanged();
	}
	
	private void addCreditCard() {
		AddCreditCardDialogFragment d = new AddCreditCardDialogFragment();
		// Shown through the platform fragment manager under the tag "addCard".
		d.show(getFragmentManager(), "addCard");
	}
	
	public class CreditCardAdapter extends ArrayAdapter<ZeelCreditCard> {
		private final LayoutInflater mInflater;
		
		public CreditCardAdapter(Context context) {
			super(context, 0);
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = newView(position, parent);
			bindView(position, view, getItem(position));
			return view;
		}
		
		private View newView(int position, ViewGroup parent) {
			// Reuses the address row layout, since only its text1 view is filled in.
			return mInflater.inflate(R.layout.row_address, parent, false);
		}
		
		private void bindView(int position, View view, ZeelCreditCard creditCard) {
			((TextView) view.findViewById(android.R.id.text1)).setText(creditCard.getTitle());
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		ZeelCreditCard creditCard = mAdapter.getItem(position);
		
		Intent intent = new Intent(this, EditCreditCardActivity.class);
		// The card goes in the "creditCard" extra, and no result is expected back.
		intent.putExtra("creditCard", creditCard);
		startActivity(intent);
	}
}
