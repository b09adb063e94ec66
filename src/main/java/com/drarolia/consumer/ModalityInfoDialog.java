/*
 * Shows a dialog with the description, label and image of one massage modality, picked by the
 * TYPE_INDEX argument. showInActivity creates the fragment with that argument and shows it on the
 * current activity's fragment manager. onCreateDialog then reads three parallel resource arrays at
 * that index and fills a custom view inside a MaterialDialog with a Close button.
 */
package com.drarolia.consumer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class ModalityInfoDialog extends DialogFragment {
    public static final String TYPE_INDEX = "typeIndex";

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.modality_info_dialog, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title("")
                .titleGravity(GravityEnum.CENTER)
                .customView(content, false)
                .negativeText("Close");

        int index = getArguments().getInt(TYPE_INDEX);

        TextView fact = (TextView) content.findViewById(R.id.description);
        // All three arrays are read at the same index and must stay in the same order. The label
        // and image arrays also feed the pager cards, so the dialog matches the card that was
        // tapped.
        fact.setText(getResources().getStringArray(R.array.massage_modal_texts)[index]);
        TextView title = (TextView) content.findViewById(R.id.header);
        title.setText(getResources().getStringArray(R.array.modality_labels)[index]);
        ImageView image = (ImageView) content.findViewById(R.id.image);
        image.setImageResource(getResources().obtainTypedArray(R.array.modality_images).getResourceId(index, 0));

        MaterialDialog dialog = builder.build();
        dialog.getTitleView().setVisibility(View.GONE);
        return dialog;
    }

    public static void showInActivity(int index) {
        ModalityInfoDialog dialog = new ModalityInfoDialog();
        Bundle args = new Bundle();
        args.putInt(TYPE_INDEX, index);
        dialog.setArguments(args);
        // Uses whatever activity the application class reports as current, so callers such as
        // pager listeners need no activity reference; the tag is empty.
        dialog.show(ZeelApplication.getCurrentActivity().getFragmentManager(), "");
    }
}
