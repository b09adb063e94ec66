/*
 * Helpers for activities: setting a layout, and showing the current endpoint's name in the
 * endpointValue text view.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.widget.TextView;

import com.drarolia.preferences.ZeelPreferences;

public class ViewUtils {

    public static void setContentViewWithIndicator(Activity act, int layoutId) {
        act.setContentView(layoutId);
    }

    static void refreshEndpointIndicator(Activity act) {
        TextView tv = (TextView)(act.findViewById(R.id.endpointValue));

        // The activity's layout must contain endpointValue; otherwise tv is null and this call
        // throws.
        tv.setText(ZeelPreferences.getCurrentEndpoint(true).getName());
    }
}
