package com.fendetia.facesdk.view.iml;

/**
 * Told when the camera frames turn dark (true) or bright again (false), see NightModeUtil.
 */
public interface NightModeChangeListener {
    void onChange(boolean isNight);
}
