/*
 * Nudges a SeekBar to the right of a target, then to the left of it, then back onto it, as three
 * chained animations. Each leg starts only when the one before it ends, and each lasts speed
 * milliseconds. All three legs read and write the same seekBar field.
 */
package com.ixreno.chargie.misc;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.widget.SeekBar;

public class DoTheSeekBarDance {
	private SeekBar seekBar;
	private int targetProgress;
	private int speed;

	public DoTheSeekBarDance(SeekBar seekBar, int targetProgress, int speed) {
		this.seekBar = seekBar;
		this.targetProgress = targetProgress;
		this.speed = speed;
	}

	/**
	 * Example: with target 50, the bar moves to 65, then to 35, then settles at 50, so the whole
	 * dance takes three times speed.
	 */
	public void startDance() {
		// Движение вправо
		animateSeekBar(targetProgress + 15, speed, new Runnable() {
			@Override
			public void run() {
				// Движение влево до позиции -15
				animateSeekBar(targetProgress - 15, speed, new Runnable() {
					@Override
					public void run() {
						// Возврат в целевую позицию
						animateSeekBar(targetProgress, speed, null);
					}
				});
			}
		});
	}

	private void animateSeekBar(int targetValue, int duration, final Runnable endAction) {
		// Each leg starts from the bar's current progress, not from the previous target, so the
		// legs chain smoothly. SeekBar clamps values outside its range, so near either end the
		// overshoot is cut short.
		ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), targetValue);
		animator.setDuration(duration);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				seekBar.setProgress(value);
			}
		});

		// Only the last leg passes null, which ends the chain.
		if (endAction != null) {
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
		}

		animator.start();
	}

}
