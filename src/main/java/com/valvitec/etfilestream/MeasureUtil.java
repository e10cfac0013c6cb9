/*
 * Scales a video's size to fit inside a view's area while keeping its aspect ratio.
 */
package com.valvitec.etfilestream;

import android.util.Size;

public class MeasureUtil {
    /**
     * 计算视频在控件内的显示大小：保持视频宽高比，完整放入 viewLong x viewShort 的区域。
     * mode 1 为适应模式，也是唯一使用的模式。
     */
    public static Size measure(int mode, int viewLong, int viewShort, int videoWidth, int videoHeight) {
        // A 1920x1080 view and a 640x480 video give min(3, 2.25) = 2.25, so 1440x1080; mode is not
        // read.
        float scale = Math.min(viewLong * 1f / videoWidth, viewShort * 1f / videoHeight);
        return new Size(Math.round(videoWidth * scale), Math.round(videoHeight * scale));
    }
}
