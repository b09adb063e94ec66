/*
 * Draws a segmented tab bar. XML attributes set the segment count, optional labels and an initial
 * selection, and the first measure pass inflates one equal-width cell per segment into the
 * container. Clicking a cell restyles every cell, stores the index and calls onItemSelected;
 * selectIndex reuses that same click path. The added flag stops cells from being created twice,
 * and while isControlEnabled is false, clicks do nothing.
 */
package com.drarolia.consumer.membership

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R

class CustomTabs : LinearLayout {

    var viewWidth: Int = -1
    var viewHeight: Int = -1
    var cells: MutableList<View> = ArrayList()
    /**
     * Stays 1 when no attribute set is given or the attribute is absent.
     */
    var nSegs: Int = 1
    /**
     * -1 means no segment is selected.
     */
    var selectedIndex = -1
    var onItemSelected: ((Int) -> Unit) = {}
    lateinit var entries: Array<CharSequence>
    /**
     * Applied only once cells exist on the first measure, and preselected stops it from being
     * applied again.
     */
    var preselectIndex = -1
    var preselected = false
    var isControlEnabled = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        init(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, i: Int) : super(
        context,
        attributeSet,
        i
    ) {
        init(context, attributeSet)
    }

    fun setOnItemSelectedListener(onSelected: ((Int) -> Unit)) {
        onItemSelected = onSelected
    }

    fun init(context: Context, attributeSet: AttributeSet? = null) {
        // The cells are added to the LinearLayout with id container inside the custom_tabs layout.
        inflate(context, R.layout.custom_tabs, this)
        setWillNotDraw(false)

        // With the one-argument constructor there are no attributes, so nSegs stays 1 and entries
        // stays uninitialized, which makes labels fall back to "button0" and so on.
        attributeSet?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CustomTabs)
            // styleable index 1: number of segments
            nSegs = typedArray.getInt(1, 1)

            if (typedArray.hasValue(R.styleable.CustomTabs_android_entries)) {
                val resource: Array<CharSequence> =
                    typedArray.getTextArray(R.styleable.CustomTabs_android_entries)
                entries = resource
            }

            // styleable index 2: initially selected index
            if (typedArray.hasValue(2)) {
                val resource: Int =
                    typedArray.getInt(2, -1)
                selectedIndex = resource
            }

            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec1: Int, heightMeasureSpec1: Int) {
        super.onMeasure(widthMeasureSpec1, heightMeasureSpec1)

        viewWidth = MeasureSpec.getSize(widthMeasureSpec1)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec1)

        // The width is split evenly: a 300 px view with 3 segments gives 100 px cells, and any
        // remainder is left unused.
        val cellWidth = viewWidth / nSegs

        // Everything below runs only on the first measure, so the restyle and click replay near
        // the end also happen once.
        if (added) {
            return
        }

        if (!added) {
            for (i in 0 until nSegs) {
                val cell = inflate(context, R.layout.custom_tab_cell, null)
                cell.layoutParams = LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                // Each listener captures its own loop index i, so every cell reports its own
                // position.
                cell.setOnClickListener {
                    if (!isControlEnabled)
                        return@setOnClickListener

                    for (value in cells.withIndex()) {
                        val idx = value.index
                        val view = value.value
                        // Restyles every cell, passing true only for the clicked one.
                        view.apply { setBackgroundForCell(idx, view, idx == i) }
                    }

                    selectedIndex = i
                    onItemSelected(i)
                }
                cell.findViewById<TextView>(R.id.label).text = getLabel(i)
                this.findViewById<LinearLayout>(R.id.container).addView(cell)
                cells.add(cell)
            }

            if (!preselected)
                if (preselectIndex > -1) {
                    // Goes through the click listener, which sets selectedIndex and fires
                    // onItemSelected.
                    selectIndex(preselectIndex)
                    preselected = true
                }
        }

        // Shows the initial selection from XML or from setSelectedIndexVal before any click
        // happens.
        cells.withIndex().forEach { (i, it) -> it.apply { setBackgroundForCell(i, it, i == selectedIndex) } }

        if (selectedIndex != -1) {
            // Replaying the click fires onItemSelected for the initial selection, unless controls
            // are disabled, in which case the handler returns early.
            cells[selectedIndex].callOnClick()
        }

        added = true
    }

    /**
     * Initialized with the object, so it is false before the first measure pass even though it is
     * declared after onMeasure.
     */
    var added = false

    /**
     * A selected cell shows the selector with a bold font in lush colour. An unselected cell shows
     * the bottom line with a regular font in midnight.
     */
    private fun setBackgroundForCell(i: Int, view: View, b: Boolean) {
        cells[i].apply {
            findViewById<View>(R.id.selector).visibility = if (b) View.VISIBLE else View.GONE
            findViewById<View>(R.id.unselectedBottom).visibility = if (b) View.GONE else View.VISIBLE

            val typeface = Typeface.createFromAsset(
                resources.assets,
                "fonts/" + if (b) "hhgrotesk_bold.otf" else "hkgrotesk_regular.otf"
            )

            findViewById<TextView>(R.id.label).typeface = typeface
            findViewById<TextView>(R.id.label).setTextColor(resources.getColor(if (b) R.color.lush else R.color.midnight))

            // Unselected labels are shrunk to 14sp only when a restyle runs while controls are
            // disabled; changing the flag alone changes nothing.
            if(!isControlEnabled && !b) {
                findViewById<TextView>(R.id.label).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            }
        }
    }

    fun refreshLabels() {
        cells.withIndex().forEach { (i, cell) ->
            cell.findViewById<TextView>(R.id.label).text = getLabel(i)
        }
    }

    fun selectIndex(idx: Int) {
        // Goes through the click handler, so it does nothing while controls are disabled. It needs
        // cells to exist, which happens only after the first measure.
        cells[idx].callOnClick()
    }

    fun setIsControlEnabled(flag: Boolean) {
        this.isControlEnabled = flag
    }

    fun setSelectedIndexVal(idx: Int) {
        // Unlike selectIndex, this only stores the index: there is no restyle and no callback.
        selectedIndex = idx
    }

    fun getSelectedItemIndex(): Int {
        return selectedIndex
    }

    /**
     * Falls back to "button" plus the index when no entries attribute was given.
     */
    fun getLabel(i: Int): String =
        if (!this::entries.isInitialized) "button$i" else entries[i].toString()
}
