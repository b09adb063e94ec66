/*
 * Two kinds of activity helper live here. One makes a touch on any view other than an EditText
 * hide the soft keyboard by walking the whole view tree. The other is a pair of overloads that
 * build a full-width dialog pinned to the bottom, from a shared rounded base layout with a title
 * and a close icon. addKeyboardHandler starts the keyboard walk and must run after the content
 * view is set, since it reads the content frame's first child. The dialog overloads differ only in
 * how content enters mainContainer: inflated from a layout id, or added as a finished view with an
 * optional extra view that also dismisses.
 */
package com.drarolia.consumer.store

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R

class UiUtils {
    companion object {

        fun setupUI(view: View, activity: Activity) { // Set up touch listener for non-text box views to hide keyboard.
            // EditText views are skipped so that touching a text box still brings up the keyboard;
            // every other view, containers included, gets a listener that replaces any touch
            // listener it had.
            if (view !is EditText) {
                view.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        hideSoftKeyboard(activity)
                        // Returning false leaves the touch unconsumed, so the view's own click and
                        // scroll handling still runs.
                        return false
                    }
                })
            }
            //If a layout container, iterate over children and seed recursion.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val innerView: View = view.getChildAt(i)
                    setupUI(innerView, activity)
                }
            }
        }

        fun hideSoftKeyboard(activity: Activity) {
            val inputMethodManager: InputMethodManager =
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
        }

        fun addKeyboardHandler(activity: Activity) {
            // Set up touch listener for non-text box views to hide keyboard.
            val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
            // This throws if no content has been set yet or if the first child is not a ViewGroup.
            val contentViewChild = contentView.getChildAt(0) as ViewGroup
            setupUI(contentViewChild, activity)
        }

        fun showBottomDialogWithContent(
            contentLayoutId: Int,
            title: String,
            activity: Activity
        ) {
            val parent =
                activity.layoutInflater.inflate(R.layout.dialog_custom_base_round, null) as ViewGroup
            parent.findViewById<TextView>(R.id.title).apply {
                text = title
            }

            // Because a parent is given, the inflated content is attached straight into
            // mainContainer, and the returned view is not needed.
            activity.layoutInflater.inflate(
                contentLayoutId,
                parent.findViewById<LinearLayout>(R.id.mainContainer)
            )

            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            dialog.setContentView(parent)
            // Full width with wrapped height, plus bottom gravity, gives a sheet along the bottom
            // edge; both calls are skipped if the dialog has no window.
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setGravity(Gravity.BOTTOM)

            parent.findViewById<View>(R.id.cancelIcon).apply {
                setOnClickListener { dialog.dismiss() }
            }

            dialog.show()
        }

        fun showBottomDialogWithContent(
            contentView: View,
            title: String,
            activity: Activity,
            okButtonId: Int? = null,
        ) {
            val parent =
                activity.layoutInflater.inflate(R.layout.dialog_custom_base_round, null) as ViewGroup
            parent.findViewById<TextView>(R.id.title).apply {
                text = title
            }

            // The view must not have a parent yet, since addView throws for a view that is already
            // attached elsewhere.
            parent.findViewById<LinearLayout>(R.id.mainContainer).addView(contentView)

            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            dialog.setContentView(parent)
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setGravity(Gravity.BOTTOM)

            parent.findViewById<View>(R.id.cancelIcon).apply {
                setOnClickListener { dialog.dismiss() }
            }

            // The id is searched in the whole dialog tree, so it can name a view inside
            // contentView; it must exist there, and this listener replaces any click listener set
            // on it before.
            okButtonId?.let {
                parent.findViewById<View>(it).apply {
                    setOnClickListener { dialog.dismiss() }
                }
            }

            dialog.show()

        }

    }
}
