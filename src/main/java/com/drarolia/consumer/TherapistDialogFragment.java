/*
 * Builds a dialog showing a therapist's photo, name and excerpt, plus one titled qualification row
 * for each credential field that is not empty. onCreate reads the therapist from the "therapist"
 * argument before onCreateDialog builds the view, so that argument must be set when the fragment
 * is created.
 */
package com.drarolia.consumer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.util.RoundedTransformation;

public class TherapistDialogFragment extends DialogFragment {

    private ZeelTherapist mTherapist;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Applies the light AppCompat dialog theme to the fragment's dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);

        // Requires an arguments bundle holding a serializable "therapist"; without a bundle,
        // getArguments returns null and this line throws.
        mTherapist = (ZeelTherapist) getArguments().getSerializable("therapist");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_therapist_info, null);

        ImageView photo = (ImageView) root.findViewById(R.id.face);
        TextView nameView = (TextView) root.findViewById(R.id.therapist_name);
        TextView excerptView = (TextView) root.findViewById(R.id.excerpt);
        ViewGroup qualsView = (ViewGroup) root.findViewById(R.id.qualifications);

        String avatar = mTherapist.getAvatar();

        // The photo is loaded only for a non-empty avatar URL; otherwise the layout's own image
        // stays. 0.9f * 180 evaluates to 162.
        if (!Strings.isNullOrEmpty(avatar)) {
            Picasso.with(getActivity())
                    .load(avatar)
                    .transform(new RoundedTransformation((int) (0.9f * 180), 10))
                    .into(photo);
        }

        nameView.setText(mTherapist.getFullName());
        excerptView.setText(mTherapist.excerpt);

        // create the proper qualifications sections, based on the therapist
        if (!Strings.isNullOrEmpty(mTherapist.mems)) {
            // Rows are appended in the order of these checks, so Certificates comes first whenever
            // it is present.
            addQualification(qualsView, "Certificates", mTherapist.mems);
        }

        if (!Strings.isNullOrEmpty(mTherapist.license_number)) {
            addQualification(qualsView, "Professional License", mTherapist.license_number);
        }

        if (!Strings.isNullOrEmpty(mTherapist.specialized_training)) {
            addQualification(qualsView, "Specialized Training", mTherapist.specialized_training);
        }

        if (!Strings.isNullOrEmpty(mTherapist.employers)) {
            addQualification(qualsView, "Current & Previous Employers", mTherapist.employers);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // A neutral button with a null listener just dismisses the dialog when tapped.
        return dialogBuilder
                .setView(root)
                .setNeutralButton("Close", null)
                .create();
    }

    /**
     * Inflates one title/details row and appends it to the qualifications container.
     */
    private void addQualification(ViewGroup qualsView, String title, String details) {
        View q = getActivity().getLayoutInflater().inflate(R.layout.row_therapist_qualification, null);

        TextView titleView = (TextView) q.findViewById(R.id.title);
        TextView detailsView = (TextView) q.findViewById(R.id.details);

        titleView.setText(title);
        detailsView.setText(details);

        qualsView.addView(q);
    }
}
