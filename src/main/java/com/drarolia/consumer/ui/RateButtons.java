/*
 * A five-star rating row inflated from a layout. After inflation it collects the five child image
 * buttons and resets the rating to 0. A touch-down on a star sets the rating to that star's
 * 1-based position. setRating is the one place that stores mRating, repaints every star and
 * notifies the listener.
 */
package com.drarolia.consumer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drarolia.consumer.R;

import java.util.List;

public class RateButtons extends LinearLayout implements View.OnTouchListener {

  private List<ImageButton> mImageButtons = Lists.newArrayList();
  private int mRating;
  private OnValueChangeListener mListener;

  // this constructor is needed for inflation from a layout
  public RateButtons(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The layout must contain children with all five ids, in star order, because the list position
    // of each button becomes its rating.
    for (int id : ImmutableList.of(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5)) {
      ImageButton imageButton = (ImageButton) findViewById(id);
      imageButton.setOnTouchListener(this);
      mImageButtons.add(imageButton);
    }

    setRating(0);
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      // indexOf gives 0–4 for the owned buttons, so touching the third star sets rating 3;
      // returning false lets the button still handle the touch itself.
      int position = mImageButtons.indexOf(view);
      if (position == -1) {
        return false;
      }
      setRating(position + 1);
    }
    return false;
  }

  public interface OnValueChangeListener {
    public void onValueChange(int newValue);
  }

  public void setOnValueChangedListener(OnValueChangeListener listener) {
    mListener = listener;
  }

  private void setRating(int position) {
    mRating = position;

    // subList(0, position) covers the stars up to the rating; with 0 this loop is empty and every
    // star takes the grey branch below.
    for (ImageButton imageButton : mImageButtons.subList(0, position)) {
      imageButton.setImageResource(R.drawable.star_filled);
      imageButton.setColorFilter(getResources().getColor(R.color.zeel_orange));
    }

    for (ImageButton imageButton : mImageButtons.subList(position, mImageButtons.size())) {
      imageButton.setImageResource(R.drawable.star);
      imageButton.setColorFilter(getResources().getColor(R.color.grey6));
    }

    // onFinishInflate also passes through here with 0, but a listener is only notified if one was
    // set before that.
    if (mListener != null) {
      mListener.onValueChange(position);
    }
  }

}
