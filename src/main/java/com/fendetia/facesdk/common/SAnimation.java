/*
 * Builds view animations: a slide in from one view-height above, a slide back up, and 300 ms
 * fades. animAlpha makes a view blink, and when the blinking ends it fades out and hides the image
 * and the text.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class SAnimation {

	public static Animation animShow(Context context,
			int mTimeDuration) {
		/*
		 * 从上方滑入的动画
		 */
		Animation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		// The start offset equals the duration, so the slide waits one duration and the animation
		// takes twice the duration in total.
		translateAnimation.setStartOffset(mTimeDuration);
		translateAnimation.setDuration(mTimeDuration);
		translateAnimation.setInterpolator(
				context,
				android.R.anim.overshoot_interpolator);
		return translateAnimation;
	}

	public static Animation animHide(Context context, int mTimeDuration) {
		/*
		 * 向上方滑出的动画
		 * 
		 */
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(mTimeDuration);
		animation.setInterpolator(
				context,
				android.R.anim.anticipate_interpolator);
		return animation;

	}

	public static Animation animAlpha(final ImageView imageView,
			View topPanel, final TextView bottomText) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(300);// 设置动画持续时间
		// With 6 repeats in REVERSE mode there are 7 runs of 300 ms, 2100 ms in all; the seventh
		// run goes forward, so the view ends fully opaque before it is hidden.
		alphaAnimation.setRepeatCount(6);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The fade is attached and the view is set to GONE straight away in the same
				// callback.
				imageView.setAnimation(alphaHide());
				imageView.setVisibility(View.GONE);
				bottomText.setAnimation(alphaHide());
				bottomText.setVisibility(View.GONE);
			}
		});
		return alphaAnimation;
	}

	/**
	 * Fades from 10% to full opacity over 300 ms; alphaHide below is the reverse.
	 */
	public static Animation alphaShow() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(300);// 设置动画持续时间
		return alphaAnimation;

	}

	public static Animation alphaHide() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
		alphaAnimation.setDuration(300);// 设置动画持续时间
		return alphaAnimation;
	}

}
