/*
 * Base view for element triggers that float over the screen, each tied to one anchor view.
 * Construction sets wrap-content params, attaches the click listener and records whether the
 * anchor sits under a toolbar, a navigation bar or neither. On every layout pass, updatePosition
 * recomputes visibility and coordinates from the anchor through the positionX and getPositionY
 * hooks that subclasses override.
 */
package com.quarorix.quarorix.trigger.element

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import com.google.android.material.navigation.NavigationBarView
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.trigger.ui.TriggerView
import com.quarorix.quarorix.utils.ext.getAbsoluteLeft
import com.quarorix.quarorix.utils.ext.getAbsoluteTop
import com.quarorix.quarorix.utils.ext.hasTypeOfParent
import com.quarorix.quarorix.utils.ext.toColor
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

@SuppressLint("ViewConstructor")
internal abstract class NextToElementView(
    context: Context,
    trigger: TypeTrigger.ElementTrigger,
    private val anchorView: View,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : TriggerView(context, trigger, triggerActionListener, interactor) {

    protected val imageView = AppCompatImageView(context)

    var position: TriggerContainerPosition = TriggerContainerPosition.MIDDLE
        private set

    /**
     * Default x offset is the anchor's width plus the converted horizontal shift, so an anchor 100
     * wide with a shift that converts to 8 gives 108.
     */
    protected open val positionX: Int
        get() = anchorView.width + trigger.designSettings.horizontalShift.toDp(
            context
        )

    /**
     * updatePosition subtracts this value from the anchor top, so a larger value moves the view
     * up.
     */
    protected open fun getPositionY(): Int
            = trigger.designSettings.verticalShift.toDp(context)


    init {
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
        ).also {
            updateLayoutParams<ConstraintLayout.LayoutParams> {
                translationZ = 0F
            }
        }
        x = 0F
        y = 0F
        setOnClickListener(clickListener)
        setContainerPosition()
    }

    private fun setContainerPosition() {
        // Toolbar is tested first, so an anchor under both a toolbar and a navigation bar counts
        // as HEADER.
        position = when {
            anchorView.hasTypeOfParent(Toolbar::class) -> TriggerContainerPosition.HEADER
            anchorView.hasTypeOfParent(NavigationBarView::class) -> TriggerContainerPosition.FOOTER
            else -> TriggerContainerPosition.MIDDLE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updatePosition()
    }

    protected fun setImageDrawable() {
        // A null size leaves both the container and the icon at WRAP_CONTENT.
        val dp = trigger.designSettings.size?.toDp(context) ?: LayoutParams.WRAP_CONTENT
        layoutParams.let {
            it.width = dp
            it.height = dp
            // The params are reassigned because changing their fields alone does not request a new
            // layout.
            layoutParams = it
        }

        imageView.layoutParams = ConstraintLayout.LayoutParams(dp, dp)
        imageView.setImageDrawable(ContextCompat.getDrawable(context, trigger.designSettings.icon.toDrawable()))
        imageView.setColorFilter((trigger as TypeTrigger.ElementTrigger).designSettings.color.toColor())
        addView(imageView)
    }

    /**
     * Returns whether the view ended up visible. For example, anchor left 40 plus positionX 108
     * gives x 148. An anchor top of 500, a getPositionY of 20 and a parent top of 100 give y 380,
     * with 0 used when there is no parent.
     */
    fun updatePosition(): Boolean {
        visibility = if (anchorView.isVisible()) View.VISIBLE else View.GONE
        x = anchorView.getAbsoluteLeft() + positionX
        val parentScrollY = (parent as View?)?.getAbsoluteTop() ?: 0F
        y = anchorView.getAbsoluteTop() - getPositionY() - parentScrollY
        return visibility == View.VISIBLE
    }

    private fun View.isVisible(): Boolean {
        // The checks run in order: rule activation, screen size, whether the anchor is shown, and
        // screen overlap; if any of them fails, the view is hidden.
        if (!interactor.isActivated(trigger.triggerDisplayRuleSetting)) return false
        val screenWidth: Int
        val screenHeight: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the context must be an Activity, or this cast throws.
            val windowMetrics = (this@NextToElementView.context as Activity).windowManager.currentWindowMetrics
            screenWidth = windowMetrics.bounds.width()
            screenHeight = windowMetrics.bounds.height()
        } else {
            (this@NextToElementView.display ?: return false).let {
                screenWidth = it.width
                screenHeight = it.height
            }
        }
        val activityRect = Rect(0, 0, screenWidth, screenHeight)

        return this?.let {
            when {
                !isShown -> false
                else -> {
                    val actualPosition = Rect()
                    it.getGlobalVisibleRect(actualPosition)

                    // Rect.intersect returns true only when the anchor's visible rectangle
                    // overlaps the screen bounds.
                    actualPosition.intersect(activityRect)
                }
            }
        } ?: return false
    }

    override fun openWidget(widget: TriggerWidget, triggerDisplayRuleSetting: TriggerDisplayRuleSetting) {
        listener.openWidget(anchorView, widget, triggerDisplayRuleSetting)
    }
}
