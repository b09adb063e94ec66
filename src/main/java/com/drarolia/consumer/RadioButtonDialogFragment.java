/*
 * Subclasses supply the layout through AlertDialogFragment's createView and handle the choice in
 * onCheckedChanged; this class only presets the checked button and turns RadioGroup's callback
 * into one that also gives the index.
 */
package com.drarolia.consumer;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Base for dialogs that offer one choice from a RadioGroup, which must be the root of the
 * subclass's layout. The button set with setCheckedId is checked when the dialog opens; a tap on
 * another reaches onCheckedChanged with its id and its index in the group.
 */
public abstract class RadioButtonDialogFragment extends AlertDialogFragment {

    /**
     * View.NO_ID, the default, makes group.check clear the group, so no button starts checked.
     */
    private int mCheckedId = View.NO_ID;

    public RadioButtonDialogFragment(String title) {
        super(title);
    }

    public abstract void onCheckedChanged(RadioGroup group, int checkedId, int index);

    /**
     * Call before show(); like the title, the value is not kept when the system recreates the
     * fragment.
     */
    public void setCheckedId(int checkedId) {
        mCheckedId = checkedId;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = super.createView(inflater);
        RadioGroup group = (RadioGroup) view;
        // Checked before the listener is set, so the preset choice is not reported as a tap.
        group.check(mCheckedId);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index counts all direct children of the group, so a non-button child before
                // a button shifts it; a cleared group gives NO_ID, for which findViewById returns
                // null and the index is -1.
                RadioButtonDialogFragment.this.onCheckedChanged(group, checkedId,
                        group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        return view;
    }
}
