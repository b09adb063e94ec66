/*
 * A horizontal row of tappable segments, built once during the first onMeasure, with each cell
 * taking an equal share of the measured width. Tapping a cell restyles every cell, records
 * selectedIndex and reports the index to onItemSelected, and for real taps also to
 * onItemSelectedAfterInit. The segment count, labels and initial selection come from XML
 * attributes read in init. An initial selection is replayed as a click during that first measure
 * with the init flag set. Cells exist only after that pass, so selectIndex works only once the
 * control has been measured.
 */
package com.drarolia.consumer.membership

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.drarolia.consumer.R

class SegmentedControl : LinearLayout {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    var viewWidth = -1
    var viewHeight = -1

    /**
     * Cells in index order; the styling uses its size to decide which cell is last.
     */
    var cells = mutableListOf<View>()
    /**
     * Divides the width in onMeasure, so it must be at least 1.
     */
    var nSegs = 1
    lateinit var entries: Array<CharSequence>
    /**
     * Set after the first measure so the cells are built only once.
     */
    var added = false
    /**
     * -1 means no segment is selected.
     */
    var selectedIndex = -1
    /**
     * Fires for every accepted click, including the replayed initial selection.
     */
    var onItemSelected: (Int) -> Unit = {}
    /**
     * Skipped for the replayed initial selection, so it fires only for taps and selectIndex calls.
     */
    var onItemSelectedAfterInit: (Int) -> Unit = {}

    fun setOnItemSelectedListener(listener: (Int) -> Unit) {
        onItemSelected = listener
    }

    /**
     * True only while onMeasure replays the initial selection.
     */
    var init = false
    /**
     * When false, clicks are ignored. This includes selectIndex and the initial replay, so no
     * callback fires for them.
     */
    var isControlEnabled = true

    fun init(context: Context, attrs: AttributeSet? = null) {
        LayoutInflater.from(context).inflate(R.layout.segmented_control, this)

        setWillNotDraw(false)

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.SegmentedControl)
            // Index 1 is read as the segment count and index 2 as the initial selection; these
            // positions must match the attribute order in R.styleable.SegmentedControl.
            nSegs = typedArray.getInt(1, 1)
            if (typedArray.hasValue(R.styleable.SegmentedControl_android_entries))
                entries = typedArray.getTextArray(R.styleable.SegmentedControl_android_entries)
            if (typedArray.hasValue(2))
                selectedIndex = typedArray.getInt(2, -1)

            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Integer division drops the remainder: 301 px over 3 segments gives 100 px each, leaving
        // 1 px unused. It is recomputed on every measure but only applied on the first pass, so a
        // later size change does not resize the cells.
        val segWidth = (viewWidth) / nSegs

        if (added) return

        if (!added) {
            for (idx in 0 until nSegs) {
                val view = inflate(context, R.layout.segmented_control_cell, null)
                view.layoutParams = LayoutParams(segWidth, LayoutParams.MATCH_PARENT)

                view.setOnClickListener {

                    if (!isControlEnabled) return@setOnClickListener

                    cells.forEachIndexed { i, cell ->
                        setBackgroundForCell(this, i, cell, i == idx)
                    }
                    selectedIndex = idx

                    // The cell left of the selection gets a different background: tapping index 2
                    // gives cell 1 middle_right_empty, and tapping index 1 gives cell 0
                    // left_right_empty.
                    if (selectedIndex > 0) {
                        cells[selectedIndex - 1].setBackgroundResource(
                            if (selectedIndex > 1) R.drawable.segment_cell_background_middle_right_empty
                            else R.drawable.round_background_2dp_corner_left_right_empty
                        )
                    }

                    onItemSelected(selectedIndex)
                    if (!init)
                        onItemSelectedAfterInit(selectedIndex)
                }

                view.findViewById<TextView>(R.id.text1).setText(getLabel(idx))
                findViewById<LinearLayout>(R.id.container).addView(view)
                cells.add(view)
            }
        }

        // Styles every cell for the starting selection, then replays that selection as a click
        // with init set.
        cells.forEachIndexed { i, v ->
            setBackgroundForCell(this, i, v, i == selectedIndex)
        }

        if (selectedIndex != -1) {
            init = true
            cells[selectedIndex].callOnClick()
            init = false
        }
        added = true
    }

    /**
     * Shape follows position: index 0 is the left end, the last index is the right end and the
     * rest are middle cells. With one segment, index 0 matches the first branch and gets the left
     * shape.
     */
    private fun setBackgroundForCell(
        control: SegmentedControl,
        i: Int,
        v: View,
        isSelected: Boolean
    ) {

        val cell = control.cells[i]

        when (i) {
            0 -> {
                cell.setBackgroundResource(
                    if (isSelected) R.drawable.round_background_2dp_corner_left_lush
                    else R.drawable.round_background_2dp_corner_left
                )
            }
            control.cells.size - 1 -> {
                cell.setBackgroundResource(
                    if (isSelected) R.drawable.round_background_2dp_corner_right_lush
                    else R.drawable.round_background_2dp_corner_right
                )
            }
            else -> {
                cell.setBackgroundResource(
                    if (isSelected) R.drawable.segment_cell_background_middle_selected
                    else R.drawable.segment_cell_background_middle
                )
            }
        }

        // A typeface is created from assets on every call, so each restyle loads the font again.
        cell.findViewById<TextView>(R.id.text1).typeface = Typeface.createFromAsset(
            control.resources.assets,
            "fonts/" + if (isSelected) "hhgrotesk_bold.otf" else "hkgrotesk_regular.otf"
        )
        cell.findViewById<TextView>(R.id.text1).setTextColor(
            control.resources.getColor(
                if (isSelected) R.color.lush else R.color.midnight
            )
        )
        // unselected cells of a disabled control get a fixed text size
        if (!control.isControlEnabled && !isSelected)
            cell.findViewById<TextView>(R.id.text1).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    /**
     * Goes through the click listener, so it restyles, updates the index and fires both callbacks.
     * It needs the cells to exist.
     */
    fun selectIndex(index: Int) {
        cells[index].callOnClick()
    }

    /**
     * Only affects later clicks and styling; current cells are not restyled.
     */
    fun setIsControlEnabled(enabled: Boolean) {
        isControlEnabled = enabled
    }

    /**
     * Changes the index without restyling or callbacks. Set before the first measure, it becomes
     * the selection replayed there.
     */
    fun setSelectedIndexVal(index: Int) {
        selectedIndex = index
    }

    fun getSelectedItemIndex() = selectedIndex

    /**
     * Without an entries attribute the label is "button" plus the index. When entries are given,
     * they need at least nSegs items.
     */
    fun getLabel(index: Int) =
        if (!::entries.isInitialized) ("button" + index) else entries[index].toString()
}
