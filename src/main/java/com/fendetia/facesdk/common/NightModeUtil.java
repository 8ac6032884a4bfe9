package com.fendetia.facesdk.common;

import com.fendetia.facesdk.view.FaceRegistView.NightModeChangeListener;

public class NightModeUtil {
    private int threshold = 40;
    private boolean nightMode;
    private int counter = 0;
    private int count;
    private static NightModeUtil INSTANCE = new NightModeUtil();

    public static NightModeUtil getInstance() {
        return INSTANCE;
    }

    private NightModeUtil() {

    }

    /**
     * The first 5 frames are ignored. Entering night mode takes a net count below -3, which is 4
     * dark frames from 0, and raises the threshold to 60 so the mode does not flicker. Leaving
     * needs counter above 40, which from -4 takes 45 bright frames. Leaving resets counter to 0,
     * so entering again takes 4 dark frames.
     */
    public void checkChange(byte[] data, NightModeChangeListener callback) {
        count++;
        double bright = com.fendetia.facesdk.common.Utils.getBright(data, 640, 480);
        if (count > 5) {
            if (bright < threshold && !nightMode) {
                counter--;
                if (counter < -3) {
                    if (callback != null) {
                        callback.onChange(true);
                    }
                    threshold += 20;
                    nightMode = true;
                }
            } else if (bright >= threshold && nightMode) {
                counter++;
                if (counter > 40) {
                    nightMode = false;
                    threshold = 40;
                    counter = 0;
                    if (callback != null) {
                        callback.onChange(false);
                    }
                }
            }
        }
    }

    /**
     * Changes only the flag; threshold and counter stay as they are.
     */
    public void setNightMode(boolean nightMode){
        this.nightMode = nightMode;
    }

}
