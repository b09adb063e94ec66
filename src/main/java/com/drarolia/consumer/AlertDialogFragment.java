/*
 * Base for alert dialogs whose body is a layout supplied by a subclass. onCreateDialog inflates it
 * through createView and builds a MaterialDialog with the title upper-cased and centred and a
 * Cancel button. It then lets additionalDialogBuilderFn add to the builder before build.
 */
package com.drarolia.consumer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public abstract class AlertDialogFragment extends DialogFragment {

    private final String title;

    protected abstract int getLayoutRes ();

    public AlertDialogFragment(String title) {
        super();

        this.title = title;
    }

    @Override
    public Dialog onCreateDialog ( Bundle savedInstanceState ) {
        final LayoutInflater inflater = LayoutInflater.from ( getActivity () );

        View view = createView ( inflater );

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(title.toUpperCase())
                .titleGravity(GravityEnum.CENTER)
                .customView(view, false)
                .negativeText("Cancel");

        // Called before build, so anything a subclass sets on the builder reaches the dialog.
        additionalDialogBuilderFn(builder);

        return builder.build();
    }

    protected View createView ( LayoutInflater inflater ) {
        // Inflated with no parent, since the dialog places the view itself.
        return inflater.inflate ( getLayoutRes(), null );
    }

    public void additionalDialogBuilderFn(MaterialDialog.Builder builder) {};

}
