/*
 * A horizontal strip of five equal square cells, each showing a massage type image and label, with
 * a translucent overlay over the selected cell. The constructor inflates the cells and the overlay
 * once. On the first measure with a positive width, onMeasure positions the cells, sizes the
 * overlay and fits the label text. Selection, by a tap or by setSelectedIndex, only updates
 * selectedIndex and slides the overlay by translation, so it depends on cellW already being
 * measured. draw adds grey dividers and an outer border over the children.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MassageTypeSelector extends FrameLayout {
    /**
     * Makes the cell layout in onMeasure run only on the first measure with a positive width;
     * later width changes do not re-lay out the cells.
     */
    boolean added = false;
    int fontSize;
    int viewW;
    int cellH;
    int cellW;
    int selectedIndex = 0;
    final int borderColor = Color.LTGRAY;
    final Paint borderPaint = new Paint() {{
        setColor(borderColor);
        setStyle(Style.STROKE);
    }};
    /**
     * Black with a low alpha (0x15 out of 0xFF), so the overlay only slightly darkens the selected
     * cell.
     */
    final int selectorBackgroundColor = 0x15000000;
    ViewGroup[] items = new ViewGroup[5];
    View selector;

    public MassageTypeSelector(Context c) {
        this(c, null);
    }

    public MassageTypeSelector(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public MassageTypeSelector(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);

        int[] images = new int[]{R.drawable.swedish_transparent, R.drawable.deeptissue_transparent, R.drawable.prenatal_transparent, R.drawable.sports_transparent, R.drawable.sleep_transparent};
        String[] labels = new String[]{"Swedish", "Deep Tissue", "Prenatal", "Sports", "Sleep"};

        for (int i = 0; i < 5; i++) {
            // Placeholder 100x100 params, replaced by the measured cell size in onMeasure.
            items[i] = (ViewGroup) inflate(getContext(), R.layout.type_seletor_item, null);
            items[i].setLayoutParams(new ViewGroup.LayoutParams(100,100));
            ((ImageView) items[i].findViewById(R.id.image)).setImageResource(images[i]);
            ((TextView) items[i].findViewById(R.id.label)).setText(labels[i]);
            final int itemIndex = i;
            items[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    selectedIndex = itemIndex;
                    setBackgroundColors();
                }
            });
            addView(items[i]);
        }
        // FrameLayout skips drawing by default; clearing this flag lets draw run so the borders
        // appear.
        setWillNotDraw(false);

        selector = new View(getContext());
        selector.setBackgroundColor(selectorBackgroundColor);
        // Added after the cells, so it is drawn on top of them.
        addView(selector);
    }

    /**
     * Index of the selected column
     */
    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Select column by index ( 0 - 4 )
     */
    public void setSelectedIndex(int index) {
        // Stores the index and moves the overlay under the selected cell.
        selectedIndex = index;
        setBackgroundColors();
    }

    void setBackgroundColors() {
        // The overlay offset is index times cell width; for example, cellW 144 and index 2 give
        // 288 px. Before the first measure cellW is 0, so the overlay stays at the left until
        // onMeasure calls this again.
        selector.setTranslationX(selectedIndex * cellW);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewW = MeasureSpec.getSize(widthMeasureSpec);
        // Each cell is a fifth of the width and square: a 720 px view gives 144 px cells and a 144
        // px tall strip. Integer division drops the remainder, so up to 4 px at the right are left
        // uncovered.
        cellW = viewW / 5;
        cellH = cellW;
        setMeasuredDimension(viewW, cellW);

        if (cellW > 0 && !added) {
            // "Deep Tissue" is the longest label, so a font that fits it in 90% of a cell fits all
            // five; every label gets the same size.
            fontSize = (int) GfxUtils.getFontSizeForTargetWidth(cellW * 0.9f, "Deep Tissue");
            for (int i = 0; i < 5; i++) {
                ViewGroup item = items[i];
                item.setX(cellW * i);
                ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
                layoutParams.width = cellW;
                layoutParams.height = cellH;
                item.setLayoutParams(layoutParams);
                ((TextView) item.findViewById(R.id.label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }

            ViewGroup.LayoutParams layoutParams = selector.getLayoutParams();
            layoutParams.width = cellW;
            layoutParams.height = cellH;
            selector.setLayoutParams(layoutParams);
            setBackgroundColors();

            added = true;
        }

        // FrameLayout's own measurement then runs over the children with the updated params and
        // sets the final measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);

        for (int i = 0; i < 5; i++) {
            // Dividers at each cell's left edge for i = 0 to 4; the right edge of the last cell
            // comes from the outer rectangle below.
            canvas.drawLine((int) (cellW * i), 0, (int) (cellW * i), cellH, borderPaint);
        }
        // Uses getHeight() rather than cellH, so the border follows the height the view was
        // finally laid out with.
        canvas.drawRect(0, 0, viewW, getHeight(), borderPaint);
    }
}
