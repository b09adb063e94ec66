/*
 * Builds a modal dialog that describes one of two massage tables, chosen by the integer "position"
 * in the fragment's arguments. onCreateDialog inflates a custom layout and uses that index to pick
 * the image, title, description and fact line from parallel lists and arrays. It then wraps the
 * view in an AlertDialog whose close button dismisses it. The caller must set the "position"
 * argument before the dialog is shown.
 */
package com.drarolia.consumer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MassageTableInfoDialogFragment extends DialogFragment {
    /**
     * Drawable for each table, kept in step with the titles and descriptions below: index 0 is the
     * free table and 1 is the premium table.
     */
    private static final List<Integer> TABLE_IMAGES
            = ImmutableList.of(R.drawable.earthlite_table, R.drawable.ic_zeelot_table2);

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_massage_table_info, null);

        // getArguments() must be non-null here. An index outside 0–1 throws when the two-entry
        // lists and arrays are read below.
        int index = getArguments().getInt("position");
        Resources res = getResources();
        String[] titles = new String[]{"Free Massage Table", "Premium Massage Table"};
        String[] descriptions = new String[]{
                res.getString(R.string.earthlite_massage_table_description),
                res.getString(R.string.earthlite_massage_table_description)};
        String[] facts = res.getStringArray(R.array.new_massage_table_facts);


        TextView title = (TextView) content.findViewById(R.id.title);
        ImageView image = (ImageView) content.findViewById(R.id.image);
        TextView text = (TextView) content.findViewById(R.id.description);
        TextView facts_fiew = (TextView) content.findViewById(R.id.facts);
        Button close = (Button) content.findViewById(R.id.close);

        // Image, title, description and fact all come from the same index, so their orders must
        // match.
        image.setImageResource(TABLE_IMAGES.get(index));
        title.setText(titles[index]);
        text.setText(descriptions[index]);
        facts_fiew.setText(facts[index]);

        // Held in a final local so the close listener below can capture it and dismiss it
        // directly.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .create();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
