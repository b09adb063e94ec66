/*
 * Activity base that routes setContentView(int) through ViewUtils.setContentViewWithIndicator for
 * every subclass.
 */
package com.drarolia.consumer;

import androidx.appcompat.app.AppCompatActivity;

public class IndicatorActivity extends AppCompatActivity {
    @Override
    public void setContentView(int layoutResID) {
        ViewUtils.setContentViewWithIndicator(this,layoutResID);
    }
}
