/*
 * Builds the account settings screen as a list of rows, each inflated from one row layout into a
 * container. Each row either opens another screen or dialog, or does nothing. onCreateView reads
 * the current user once into a field, then adds the rows in the order they appear. Credit rows
 * appear only for positive balances. The email and phone dialogs send the edited value to the API,
 * and when it answers they return to the home screen if the fragment is still attached. Logging
 * out clears the user and restarts the main activity in a fresh task.
 */
package com.drarolia.consumer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.bookingflow.AppointmentsActivity;
import com.drarolia.consumer.giftcard.ChooseCardActivity;

public class SettingsFragment extends Fragment {

  /**
   * Taken in onCreateView; the email and phone dialogs prefill from this object, so rows must not
   * be tapped before it is set.
   */
  private User mUser;
  private ViewGroup mContainer;

  @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle
      savedInstanceState){ View view = inflater.inflate(R.layout.fragment_settings,container,false);


    mContainer = view.findViewById(R.id.settings);
    // Clears any children the layout itself declares, so only rows added below are shown.
    mContainer.removeAllViews();

    mUser = User.getUser();

    Button logOfButton = view.findViewById(R.id.log_out);
    logOfButton.setOnClickListener(new View.OnClickListener(){
      @Override public void onClick(View view){
        logOut();
      }
    });
    // A zero or negative balance adds no row; the format gives two decimals, so 12.5 becomes
    // "$12.50". A null listener makes the row inert.
    if (mUser.table_credit > 0) {
      addRow("Credit", String.format("$%.2f", mUser.table_credit),null);
    }
    if (mUser.chair_credit > 0) {
      addRow("Chair Credit", String.format("$%.2f", mUser.chair_credit),null);
    }
    addRow("My Therapists",new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(TherapistPreferenceActivity.class);
      }
    });
    addRow("Appointments", new View.OnClickListener() {
      @Override public void onClick(View v){startActivity(AppointmentsActivity.class);
      }
    });
    addRow("Addresses", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(AddressListActivity.class);
      }
    });
    addRow("Credit Cards", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), ChooseCardActivity.class);
        // Passes true under the chooser's KEY_HIDE_CTA extra.
        intent.putExtra(ChooseCardActivity.Companion.getKEY_HIDE_CTA(), true);
        startActivity(intent);
      }
    });
    addRow("People", new View.OnClickListener() {
      @Override public void onClick(View v){
        startActivity(PeopleListActivity.class);
      }
    });
    // If the user has no email or mobile (null or empty), addRow hides the value line and the row
    // shows only its label.
    addRow("Email", mUser.email, new View.OnClickListener() {
      @Override public void onClick(View v){
        showEmailDialog();
      }
    });
    addRow("Phone", mUser.mobile, new View.OnClickListener() {
      @Override public void onClick(View v){
        showPhoneDialog();
      }
    });
    addRow("Password", new View.OnClickListener() {
      @Override public void onClick(View v){
        showEditPassword();
      }
    });
    return view;
  }

  private void logOut() {
    mUser.logOut();
    Intent intent = new Intent(getActivity(),MainActivity.class);
    // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back cannot return to
    // screens opened while signed in.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  @Override public void onStart(){super.onStart();
    // Runs on every onStart, so coming back to this fragment logs the event again.
    ZeelAnalytics.log("Viewed Account");
  }

  private void showEmailDialog() {
    View content = LayoutInflater.from(getActivity()).inflate(R.layout.input_dialog_text,null);
    final EditText input = (EditText) content.findViewById(android.R.id.text1);
    input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    input.setText(mUser.email);
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle("Change Email")
        .setView(content)
        .setNegativeButton("Cancel",null)
        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog,int which){
            String email = input.getText().toString();
            updateEmailAddress(email);
          }
        })
        .create();
    // The window exists only after create(), and the mode must be set before show() for the
    // keyboard to open with the dialog.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dialog.show();
  }

  private void showPhoneDialog() {
    View content = LayoutInflater.from(getActivity()).inflate(R.layout.input_dialog_text,null);
    final EditText input = (EditText) content.findViewById(android.R.id.text1);
    input.setInputType(InputType.TYPE_CLASS_PHONE);
    input.setText(mUser.mobile);
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle("Change Phone")
        .setView(content)
        .setNegativeButton("Cancel",null)
        .setPositiveButton("Send Confirmation", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog,int which){
            String phone = input.getText().toString();
            updatePhone(phone);
          }
        })
        .create();
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dialog.show();
  }

  private void showEditPassword() {
    EditPasswordDialogFragment frag = new EditPasswordDialogFragment();
    // Shown through the fragment manager under the tag "editPassword" rather than as an
    // AlertDialog built here.
    frag.show(getFragmentManager(),"editPassword");
  }

  private void updateEmailAddress(String email) {
    Api.changeEmailAddress(email, new ApiHandler(getActivity()) {
      @Override public void response(Response response,String message){
        // The API answer can arrive after the fragment has been detached, when getActivity() would
        // be null; isAdded() skips the cast in that case. The response and message are not
        // examined here, and the cast requires the host to be MainActivity.
        if (SettingsFragment.this.isAdded()) ((MainActivity) SettingsFragment.this.getActivity()).goHome();
      }
    });
  }

  private void updatePhone(String phone) {
    Api.changePhoneNumber(phone, new ApiHandler(getActivity()) {
      @Override public void response(Response response,String message){
        // Same guard as the email callback; goHome runs after any answer.
        if (SettingsFragment.this.isAdded()) ((MainActivity) SettingsFragment.this.getActivity()).goHome();
      }
    });
  }

  /**
   * Private overload that takes a class and builds an explicit intent against the host activity,
   * used by the plain navigation rows.
   */
  private void startActivity(Class<? extends Activity> activityClass) {
    startActivity(new Intent(getActivity(),activityClass));
  }

  /**
   * For rows with a label only; passing null as the value hides the secondary text.
   */
  private void addRow(String primaryText,View.OnClickListener onClick) {
    addRow(primaryText,null,onClick);
  }

  private void addRow(String primaryText,String secondaryText,View.OnClickListener onClick) {
    // Inflating against mContainer with attachToRoot false takes layout params from the container,
    // while addView below attaches the row, so rows appear in call order.
    View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_setting,mContainer,false);
    // The listener goes on the inner view with id row; a null listener leaves that view without a
    // click handler.
    row.findViewById(R.id.row).setOnClickListener(onClick);
    TextView primary = row.findViewById(R.id.primary);
    TextView secondary = row.findViewById(R.id.secondary);
    primary.setText(primaryText);
    if (Strings.isNullOrEmpty(secondaryText)) {
      secondary.setVisibility(View.GONE);
    } else {
      secondary.setText(secondaryText);
    }
    mContainer.addView(row);
  }
}
