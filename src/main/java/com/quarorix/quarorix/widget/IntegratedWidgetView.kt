/*
 * Activity that shows a BaseWidgetView handed over through companion fields. onCreate inflates a
 * container and moves the widget into it at full size, hiding its toggles and arrow. It sets the
 * background from dark mode and picks a close button or up navigation from the placement. The
 * close button, the home item and back all finish the activity, and onDestroy dismisses the
 * factory.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import com.quarorix.quarorix.R
import com.quarorix.quarorix.utils.helper.ConfigurationUtils
import com.quarorix.quarorix.utils.model.WidgetPlacement

class IntegratedWidgetView : Activity() {

    companion object {
        /**
         * Both must be set before launch; with no baseWidgetView, onCreate shows only the empty
         * container.
         */
        var baseWidgetView: BaseWidgetView? = null
        var widgetFactory: WidgetFactory? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity: Activity = this
        val view = layoutInflater.inflate(R.layout.quarorix_integrated_widget, null)
            .findViewById<ConstraintLayout>(R.id.container_integrated)
        setContentView(view)
        baseWidgetView?.let { baseWidgetView ->
            baseWidgetView.visibility = View.VISIBLE
            baseWidgetView.sheetToggleHorizontal.visibility = View.GONE
            baseWidgetView.sheetToggleVertical.visibility = View.GONE
            baseWidgetView.hideArrow()
            baseWidgetView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            // The cast requires the container's current params to be ConstraintLayout params.
            baseWidgetView.container.apply {
                val params = layoutParams as LayoutParams
                params.width = LayoutParams.MATCH_PARENT
                params.height = LayoutParams.MATCH_PARENT
                params.setMargins(0, 0, 0, 0)

                layoutParams = params
            }
            baseWidgetView.closeButton.setOnClickListener { finish() }
            (baseWidgetView.parent as? ViewGroup)?.removeView(baseWidgetView)
            // addView throws for a child that still has a parent, so the widget is added only once
            // it has been detached.
            if (baseWidgetView.parent == null) {
                view.addView(baseWidgetView)
            }
            if (ConfigurationUtils.isDarkModeEnabled(activity)) {
                baseWidgetView.setBackgroundColor(Color.BLACK)
            } else {
                baseWidgetView.setBackgroundColor(Color.WHITE)
            }
            // Only FULL_SCREEN shows the close button and hides the action bar; other placements
            // rely on the up arrow, which onOptionsItemSelected handles.
            if (baseWidgetView.currentPlacement == WidgetPlacement.FULL_SCREEN) {
                baseWidgetView.updateCloseBouttonVisibility(true)
                actionBar?.hide()
            } else {
                baseWidgetView.updateCloseBouttonVisibility(false)
                actionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onDestroy() {
        widgetFactory?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back dismisses the factory at once; onDestroy calls dismiss again later.
        widgetFactory?.dismiss()
        finish()
    }
}
