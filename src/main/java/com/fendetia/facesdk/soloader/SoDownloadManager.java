package com.fendetia.facesdk.soloader;

import com.fendetia.facesdk.common.SDKConfig;

/**
 * Where the face engine's libfacesdk.so and libface-jni.so are kept when they are not bundled
 * with the app; the face classes load them from here when System.loadLibrary fails.
 */
public class SoDownloadManager {
	public static String mFilePath = SDKConfig.TEMP_PATH + "lib";
}
