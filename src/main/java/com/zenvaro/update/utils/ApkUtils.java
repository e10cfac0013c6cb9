/*
 * Finds the app's external folder for package files and opens the system installer for a
 * downloaded package. From Android 7.0 (API 24) the file is shared as a content URI from the
 * FileProvider whose authority is the package name plus ".fileprovider", with read permission
 * granted to the installer. Earlier versions pass a plain file URI.
 */
package com.zenvaro.update.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkUtils {
    /**
     * 安装包所在的目录，以分隔符结尾
     */
    public static String getApkPath(Context context, String dirName) {
        return context.getExternalFilesDir(dirName).getAbsolutePath() + File.separator;
    }

    /**
     * 打开系统安装界面；7.0 起通过 FileProvider 授权读取
     */
    public static void installApk(Context context, String filePath) {
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed when the context is not an activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
