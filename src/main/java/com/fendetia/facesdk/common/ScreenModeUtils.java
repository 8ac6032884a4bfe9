package com.fendetia.facesdk.common;

import android.content.Context;
import android.provider.Settings;

/** 
* @ClassName: ScreenModeUtils 
* @Description: 屏幕亮度修改
*/
public class ScreenModeUtils {
	// saved states
    private int savedBrightnessMode;
    private int savedBrightness;
    private boolean saved;

    // context
    private Context context;

	public ScreenModeUtils(Context context) {
		this.context = context;
	}
	
	/**
	* @Title: setOnNightMode 
	* @Description: 开启拍照时模式
	* @return void 返回类型
	 */
	public void setOnNightMode() {
        // save current states, unless they are saved already: a second call would save 255 and
        // manual mode
        if (!saved) {
            readBrightnessMode();
            readBrightness();
        }
        saved = true;
        // set new states
        writeBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        writeBrightness(255);
    }

	   /**
	 * @Title: setOffNightMode 
	* @Description: 关闭夜间模式，恢复到默认模式
	* @return void 返回类型
	 */
	public void setOffNightMode() {
        // Without a prior setOnNightMode there is nothing saved to restore.
        if (!saved) return;
        saved = false;
        // set old states
        writeBrightnessMode(savedBrightnessMode);
        writeBrightness(savedBrightness);
    }

    /**
	* @Title: readBrightnessMode 
	* @Description: 读取亮度模式
	* @return int 返回类型
	 */
	private int readBrightnessMode() {
        // Falls back to 0, the manual mode value, if the setting cannot be read.
        int brightnessMode = 0;
        try {
            brightnessMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            // nothing
        }
        savedBrightnessMode = brightnessMode;
        return brightnessMode;
    }

    /**
	* @Title: readBrightness 
	* @Description: 读取亮度值 
	* @return int 返回类型
	 */
	private int readBrightness() {
        // Falls back to 255 if the setting cannot be read.
        int brightness = 255;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            // nothing
        }
        savedBrightness = brightness;
        return brightness;
    }

    /**
	* @Title: writeBrightnessMode 
	* @Description: 设置当前亮度模式
	* @param mode 模式
	* @return void 返回类型
	 */
	private void writeBrightnessMode(int mode) {
        // Writing system settings needs the WRITE_SETTINGS permission; a refusal is only printed,
        // so callers get no signal.
        try {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	* @Title: writeBrightness 
	* @Description: 设置当前亮度值
	* @param brightness 亮度值
	* @return void 返回类型
	 */
	private void writeBrightness(int brightness) {
        try {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
