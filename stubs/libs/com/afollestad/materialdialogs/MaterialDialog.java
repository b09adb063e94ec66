// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs): the real one is built on the old support library (android.support.*), which this build (androidx, no jetifier) doesn't have.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An AlertDialog with a title view (shown when a title is given), the custom view, and the
 * positive and negative buttons that were given text. Either button closes the dialog; the
 * positive one calls onPositive first.
 */
public class MaterialDialog extends AlertDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final TextView titleView;

    /**
     * Built on the platform AlertDialog, unlike the library's MaterialDialog, which extends Dialog
     * and lays out its own title, content and buttons; here either button always closes the
     * dialog, as AlertDialog buttons do, with no autoDismiss setting.
     */
    protected MaterialDialog(final Builder builder) {
        super(builder.context);
        int padding = (int) (24 * builder.context.getResources().getDisplayMetrics().density);
        titleView = new TextView(builder.context);
        titleView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        titleView.setPadding(padding, padding, padding, 0);
        titleView.setGravity(builder.titleGravity == null ? Gravity.START : builder.titleGravity.gravity);
        titleView.setText(builder.title);
        if (builder.title != null) {
            setCustomTitle(titleView);
        }
        if (builder.customView != null) {
            View content = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(builder.context);
                scroll.addView(content);
                content = scroll;
            }
            setView(content);
        }
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, (dialog, which) -> {
                if (builder.onPositive != null) {
                    builder.onPositive.onClick(MaterialDialog.this, DialogAction.POSITIVE);
                }
            });
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (dialog, which) -> { });
        }
    }

    public final TextView getTitleView() {
        return titleView;
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected GravityEnum titleGravity;
        protected View customView;
        protected boolean wrapInScrollView;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected SingleButtonCallback onPositive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleGravity(GravityEnum gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
