/*
 * Lists the current user's persons, as returned by getFilteredOutPersons, and opens
 * EditPersonActivity empty from the add button or with the tapped person. The list is rebuilt in
 * every onStart, so changes made on the edit screen show up on return without reading its result.
 * The adapter's notifyDataSetChanged also switches between the list and the empty-state view,
 * keeping that view in step with each rebuild.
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
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelPerson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class PeopleListActivity extends MainActivitySimple implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private PeopleAdapter mAdapter;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("People");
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
                addPerson();
            }
        });

        mAdapter = new PeopleAdapter(this);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Passes the empty-state view id and "+" to AddressListActivity's highlight helper.
        AddressListActivity.highlightCharInTextView(this, R.id.emptyCollectionIndicator, "+");
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateList();
    }

    public void updateList() {
        User user = User.getUser();
        // Turning auto-notify off stops clear() and addAll() from each refreshing the view. The
        // single explicit notifyDataSetChanged then redraws once and, through the override below,
        // updates the empty-state view. ArrayAdapter turns auto-notify back on during that call.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        mAdapter.addAll(user.getFilteredOutPersons());
        mAdapter.notifyDataSetChanged();
    }

    public void setEmptyCollectionIndicator() {
        // Shows the empty-state view and hides the list when the adapter has no rows, and does the
        // reverse otherwise.
        if(mAdapter.getCount()==0){
            findViewById(R.id.emptyCollectionIndicator).setVisibility(View.VISIBLE);
            findViewById(R.id.list).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.emptyCollectionIndicator).setVisibility(View.GONE);
            findViewById(R.id.list).setVisibility(View.VISIBLE);
        }
    }

    private void addPerson() {
        // Started without asking for a result; the refresh in onStart picks up a newly created
        // person on return.
        startActivity(new Intent(this, EditPersonActivity.class));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's person is passed as the "person" extra, which makes EditPersonActivity
        // open in edit mode.
        ZeelPerson person = mAdapter.getItem(position);
        Intent intent = new Intent(this, EditPersonActivity.class);
        intent.putExtra("person", person);
        startActivity(intent);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Rows reuse the address row layout and show only the person's full name in text1.
     */
    public class PeopleAdapter extends ArrayAdapter<ZeelPerson> {
        private final LayoutInflater mInflater;

        public PeopleAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A row is inflated only when the list passes no recycled convertView; a recycled row
            // is rebound with the person at this position.
            if (convertView == null) {
                v = newView(position, parent);
            } else {
                v = convertView;
            }
            ZeelPerson person = getItem(position);
            bindView(position, v, person);
            return v;
        }

        private View newView(int position, ViewGroup parent) {
            return mInflater.inflate(R.layout.row_address, parent, false);
        }

        private void bindView(int position, View v, ZeelPerson person) {
            TextView line1 = (TextView) v.findViewById(android.R.id.text1);
            line1.setText(person.getFullName());
        }

        @Override
        public void notifyDataSetChanged() {
            // Runs the superclass refresh first, then updates the empty-state view from the new
            // count, so every explicit refresh keeps both in step.
            super.notifyDataSetChanged();
            PeopleListActivity.this.setEmptyCollectionIndicator();
        }
    }
}
