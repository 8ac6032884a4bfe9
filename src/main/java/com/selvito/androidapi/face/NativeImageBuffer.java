package com.selvito.androidapi.face;

/**
 * The frame as the native tracker prepared it, handed out by getPreprocessesBuffer.
 */
public class NativeImageBuffer {
}
