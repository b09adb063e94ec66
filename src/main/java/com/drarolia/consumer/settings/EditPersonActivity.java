/*
 * Creates or edits one person: a "person" extra in the intent means edit, and its absence means a
 * new person. The account owner and guests see their read-only full name and notes, while everyone
 * else gets editable name, phone, relationship and gender. Save copies the form into the person
 * and routes by kind: the owner's notes, a guest with no request, an update, or a create. Each
 * success returns the person to the caller with RESULT_OK and finishes. Delete is offered only for
 * existing persons other than the owner.
 */
package com.drarolia.consumer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.MoreObjects;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelPerson;

import java.util.Arrays;
import java.util.List;

public class EditPersonActivity extends MainActivitySimple implements Toolbar.OnMenuItemClickListener {
    private ZeelPerson mPerson;
    private EditText mFirstName;
    private EditText mLastName;
    private TextView mFullName;
    private EditText mPhone;
    private Spinner mRelationship;
    private RadioButton mMale;
    private RadioButton mFemale;
    private EditText mNotes;
    private ProgressBar mProgressBar;
    private MenuItem mSave;
    private MenuItem mDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_person);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The address menu is reused for its action_save and action_delete items, which are looked
        // up below.
        toolbar.inflateMenu(R.menu.menu_edit_address);
        toolbar.setOnMenuItemClickListener(this);

        mPerson = (ZeelPerson) getIntent().getSerializableExtra("person");
        if (mPerson != null) {
            toolbar.setTitle("Edit person");
        } else {
            toolbar.setTitle("New person");
        }

        mFullName = (TextView) findViewById(R.id.full_name);
        mFirstName = (EditText) findViewById(R.id.fname);
        mLastName = (EditText) findViewById(R.id.lname);
        mRelationship = (Spinner) findViewById(R.id.relationship);
        mPhone = (EditText) findViewById(R.id.phone);
        mMale = (RadioButton) findViewById(R.id.male);
        mFemale = (RadioButton) findViewById(R.id.female);
        mNotes = (EditText) findViewById(R.id.personal_notes);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSave = toolbar.getMenu().findItem(R.id.action_save);
        mDelete = toolbar.getMenu().findItem(R.id.action_delete);
        mDelete.setVisible(mPerson != null && !mPerson.isMe());

        // The spinner shows the relationships string array in order, and the same list is used
        // later to find the saved relationship's position.
        List<String> relationships = Arrays.asList(getResources().getStringArray(R.array.relationships));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                relationships);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRelationship.setAdapter(adapter);

        // For the owner or a guest, the editable name, phone, relationship and gender views are
        // hidden and the read-only full name is shown. Other existing persons and new ones get the
        // reverse.
        if (mPerson != null && (mPerson.isMe() || mPerson.isGuest())) {
            mFirstName.setVisibility(View.GONE);
            mLastName.setVisibility(View.GONE);
            mRelationship.setVisibility(View.GONE);
            mPhone.setVisibility(View.GONE);
            mRelationship.setVisibility(View.GONE);
            findViewById(R.id.gender_label).setVisibility(View.GONE);
            findViewById(R.id.gender_radio_group).setVisibility(View.GONE);
        } else {
            mFullName.setVisibility(View.GONE);
        }

        if (savedInstanceState == null && mPerson != null) {
            mFullName.setText(mPerson.getFullName());
            mFirstName.setText(mPerson.fname);
            mLastName.setText(mPerson.lname);
            mPhone.setText(mPerson.mobile);
            mMale.setChecked(mPerson.isMale());
            mFemale.setChecked(mPerson.isFemale());
            mNotes.setText(mPerson.personal_notes);

            // indexOf returns -1 for a relationship not in the array, or for null, which leaves
            // the spinner on its default first entry.
            int relationshipIndex = relationships.indexOf(mPerson.relationship);
            if (relationshipIndex >= 0) {
                mRelationship.setSelection(relationshipIndex);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            savePerson();
            return true;
        }
        if (itemId == R.id.action_delete) {
            deletePerson();
            return true;
        }
        return false;
    }

    private void deletePerson() {
        mProgressBar.setVisibility(View.VISIBLE);
        mSave.setEnabled(false);

        Api.deletePerson(mPerson, new ApiHandler(this) {
            @Override
            public void response(Response response, String message) {
                finish();
            }

            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.GONE);
                mSave.setEnabled(true);
            }
        });
    }

    private void savePerson() {
        mProgressBar.setVisibility(View.VISIBLE);
        mSave.setEnabled(false);

        // For an existing person the form is written into mPerson itself, so onSuccess returns
        // mPerson with the new values; for a new one a fresh object is filled. Hidden fields are
        // copied too, so an owner or guest gets whatever values were loaded into them.
        ZeelPerson person = MoreObjects.firstNonNull(mPerson, new ZeelPerson());
        person.fname = mFirstName.getText().toString();
        person.lname = mLastName.getText().toString();
        person.relationship = mRelationship.getSelectedItem().toString();
        person.mobile = mPhone.getText().toString();
        // Gender is "m" only when Male is checked; any other state, including neither being
        // checked, gives "f".
        person.gender = mMale.isChecked() ? "m" : "f";
        person.personal_notes = mNotes.getText().toString();

        ApiHandler handler = new ApiHandler(this) {
            @Override
            public void response(Response response, String message) {
                onSuccess();
            }

            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.GONE);
                mSave.setEnabled(true);
            }
        };

        // The owner goes to updateMyNote and other existing persons to updatePerson. A guest is
        // returned at once with no request, so the progress bar and disabled Save stay as set
        // above until the screen closes. A new person goes to createPerson.
        if (mPerson != null) {
            if (mPerson.isMe()) {
                Api.updateMyNote(person, handler);
            } else if (mPerson.isGuest()) {
                onSuccess();
            } else {
                Api.updatePerson(person, handler);
            }
        } else {
            Api.createPerson(person, handler);
        }
    }

    /**
     * For a new person, the last item of the current user's persons list is taken as the one just
     * created. This relies on createPerson having appended it there before response() runs.
     */
    private void onSuccess() {
        Intent data = new Intent();
        if (mPerson != null) {
            data.putExtra("person", mPerson);
        } else {
            List<ZeelPerson> persons = User.getUser().persons;
            data.putExtra("person", persons.get(persons.size() - 1));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
