/*
 * Flashes a view's background between white and a light red to flag an error, then puts back the
 * view's original background drawable. Each animation frame replaces the background with a solid
 * color, so the drawable saved at the start is the only way back to the original look.
 */
package com.drarolia.consumer.util;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.drarolia.consumer.R;

public class ColorErrorAnimation {

  public static void highlight(final View row) {
    // Saved before any update runs, since each frame overwrites the background.
    final Drawable background = row.getBackground();

    Resources resources = row.getContext().getResources();
    Integer colorWhite = resources.getColor(android.R.color.white);
    Integer colorRed = resources.getColor(R.color.red_20_percent);

    // Five keyframes make two white→red→white cycles; with the linear interpolator and 900 ms each
    // of the four legs takes about 225 ms.
    ValueAnimator colorAnimation = ValueAnimator.ofObject(
        new ArgbEvaluator(), colorWhite, colorRed, colorWhite, colorRed, colorWhite
    );
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        row.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
      }
    });

    colorAnimation.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        row.setBackgroundDrawable(background);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        // Restoring on cancel too keeps the view from being left tinted when the animation stops
        // early.
        row.setBackgroundDrawable(background);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });

    colorAnimation.setInterpolator(new LinearInterpolator());
    colorAnimation.setDuration(900);
    colorAnimation.start();
  }

}
