/*
 * Computes a file's MD5 as hex text and gives the app's external video folder. init must run
 * first, because getVideoPath uses the application context it stores.
 */
package com.zenvaro.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 文件工具：文件的 MD5 和视频目录
 */
public class FileUtils {
    private static Context context;

    public static void init(Context context) {
        FileUtils.context = context.getApplicationContext();
    }

    /**
     * 文件的 MD5（32 位小写），读取失败时为 null
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so a large file is never loaded into memory whole.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            // Sign 1 makes BigInteger treat the digest as positive; %032x pads leading zeros, so
            // the text is always 32 characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 视频目录
     */
    public static String getVideoPath() {
        return context.getExternalFilesDir("video").getAbsolutePath();
    }
}
