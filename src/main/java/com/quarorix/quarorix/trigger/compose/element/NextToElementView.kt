/*
 * Base for overlay views pinned to a Radiography anchor, which may be an Android view or a Compose
 * node. The constructor installs WRAP_CONTENT ConstraintLayout params, hooks the click listener
 * and classifies the anchor's container once, and subclasses then add an icon or border in their
 * own init. On each layout pass, updatePosition recomputes visibility and x/y from the anchor's
 * screen position plus the overridable getPositionX/getPositionY offsets.
 */
@file:OptIn(radiography.ExperimentalRadiographyComposeApi::class)
package com.quarorix.quarorix.trigger.compose.element

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.navigation.NavigationBarView
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.trigger.ui.TriggerView
import com.quarorix.quarorix.utils.absoluteLeft
import com.quarorix.quarorix.utils.absoluteTop
import com.quarorix.quarorix.utils.width
import com.quarorix.quarorix.utils.ext.absoluteTop
import com.quarorix.quarorix.utils.ext.hasTypeOfParent
import com.quarorix.quarorix.utils.ext.toColor
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger.ElementTrigger
import radiography.ScannableView

internal abstract class NextToElementView(
    context: Context,
    trigger: ElementTrigger,
    val anchorView: ScannableView,
    private val interactorRuleTrigger: TriggerRuleInteractor,
    triggerActionListener: TriggerActionListener
) : TriggerView(context, trigger, triggerActionListener, interactorRuleTrigger) {

    protected val imageView: AppCompatImageView

    var position: TriggerContainerPosition = TriggerContainerPosition.MIDDLE
        private set

    init {
        imageView = AppCompatImageView(context)
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        (this.layoutParams as ConstraintLayout.LayoutParams).also {
            translationZ = 0f
            this.layoutParams = it
        }
        this.layoutParams = layoutParams
        x = 0f
        y = 0f
        setOnClickListener(clickListener)
        setContainerPosition()
    }

    /**
     * Default X offset: an anchor 120 px wide with a horizontal shift converting to 16 px gives
     * 136, placing the view just past the anchor's right edge.
     */
    protected open fun getPositionX(): Int {
        return anchorView.width() + trigger.designSettings.horizontalShift.toDp(context)
    }

    /**
     * Subtracted from the anchor's top in updatePosition, so a positive shift moves the view up.
     */
    protected open fun getPositionY(): Int {
        return trigger.designSettings.verticalShift.toDp(context)
    }

    private fun setContainerPosition() {
        // Only Android view anchors are checked with hasTypeOfParent, and a Toolbar match wins
        // over a NavigationBarView one; Compose anchors always count as MIDDLE.
        position = if (anchorView is ScannableView.AndroidView) {
            if (anchorView.view.hasTypeOfParent(Toolbar::class)) TriggerContainerPosition.HEADER
            else if (anchorView.view.hasTypeOfParent(NavigationBarView::class))  TriggerContainerPosition.FOOTER
            else TriggerContainerPosition.MIDDLE
        }
        else TriggerContainerPosition.MIDDLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after the children are laid out, so subclasses that read imageView.height get the
        // measured size.
        updatePosition()
    }

    protected fun setImageDrawable() {
        // A null size leaves both the container and the icon at WRAP_CONTENT.
        val iconSize = trigger.designSettings.size?.toDp(context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.apply {
            width = iconSize
            height = iconSize
        }.also {
            layoutParams = it
        }
        imageView.layoutParams = ConstraintLayout.LayoutParams(iconSize, iconSize)
        imageView.setImageDrawable(ContextCompat.getDrawable(context, (trigger.designSettings.icon).toDrawable()))
        imageView.setColorFilter((trigger as ElementTrigger).designSettings.color.toColor())
        addView(imageView)
    }

    fun updatePosition(): Boolean {
        when (anchorView) {
            is ScannableView.AndroidView -> {
                visibility = if (isVisible(anchorView.view)) VISIBLE else GONE
            }
            is ScannableView.ComposeView -> {
                visibility = VISIBLE
            }
            else -> {
                visibility = GONE
            }
        }
        // Example: anchor top 500, vertical offset 20 and parent top 80 give y = 500 - 20 - 80 =
        // 400. Subtracting the parent's top makes the anchor's screen coordinate relative to the
        // container.
        x = anchorView.absoluteLeft + getPositionX().toFloat()
        val parentTop = (this.parent as? View)?.absoluteTop ?: 0f
        y = anchorView.absoluteTop - getPositionY().toFloat() - parentTop
        return visibility == VISIBLE
    }

    private fun isVisible(view: View?): Boolean {
        // A display rule that is not activated hides the view before any geometry is checked.
        if (!interactorRuleTrigger.isActivated(trigger.triggerDisplayRuleSetting)) {
            return false
        }
        val screenWidth: Int
        val screenHeight: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above this cast needs the context to be an Activity, whose current
            // window bounds give the screen size.
            val activity = this.context as Activity
            val metrics = activity.windowManager.currentWindowMetrics
            screenWidth = metrics.bounds.width()
            screenHeight = metrics.bounds.height()
        } else {
            // Display metrics where window metrics are unavailable
            val displayMetrics = context.resources.displayMetrics
            screenWidth = displayMetrics.widthPixels
            screenHeight = displayMetrics.heightPixels
        }
        if (view == null) {
            return false
        }
        if (!view.isShown) {
            return false
        }

        val actualPosition = Rect()
        view.getGlobalVisibleRect(actualPosition)
        val screen = Rect(0, 0, screenWidth, screenHeight)
        // intersect is true only when the anchor's visible rectangle overlaps the screen, and it
        // overwrites actualPosition with the overlap.
        return actualPosition.intersect(screen)
    }

}
