/*
 * Shows either a spinning progress or a result image, with a message below. Each show and hide
 * call first cancels any hide still waiting, so a delayed hide from an earlier result cannot hide
 * a newer message.
 */
package com.fendetia.facesdk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;

/**
 * A progress with a text under it. showLoadingNext swaps the progress for a success or failure
 * image.
 */
public class LoadingView extends LinearLayout {

    /**
     * Drawable ids are looked up by name in the constructor. Callers pass them to showLoadingNext.
     */
    public int mResAlertSuccessImg;
    public int mResAlertFailImg;

    private ProgressBar progress;
    private ImageView image;
    private TextView text;

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel a pending delayed hide.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResAlertSuccessImg = MResource.getDrawableId(context, "superid_alert_success");
        mResAlertFailImg = MResource.getDrawableId(context, "superid_alert_fail");
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        image = new ImageView(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        // The order the children are added fixes their indexes: progress 0, image 1, text 2.
        addView(progress);
        addView(image);
        addView(text);
    }

    public void showLoading(String msg) {
        removeCallbacks(hide);
        progress.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        text.setText(msg);
        setVisibility(View.VISIBLE);
    }

    /**
     * imageRes is mResAlertSuccessImg or mResAlertFailImg.
     */
    public void showLoadingNext(String msg, int imageRes) {
        removeCallbacks(hide);
        progress.setVisibility(View.GONE);
        image.setImageResource(imageRes);
        image.setVisibility(View.VISIBLE);
        text.setText(msg);
        setVisibility(View.VISIBLE);
    }

    /**
     * With showNext the result shown by showLoadingNext stays a moment before the view hides;
     * otherwise it hides at once.
     */
    public void hideLoading(Activity activity, boolean showNext) {
        removeCallbacks(hide);
        if (showNext) {
            // The result stays on screen for 400 ms before the view is hidden.
            postDelayed(hide, 400);
        } else {
            // Without showNext the view becomes GONE at once, on the calling thread.
            hide.run();
        }
    }
}
