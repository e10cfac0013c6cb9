/*
 * Builds a dialog the user cannot dismiss with back or outside taps. It shows a new version's
 * notes and downloads the APK with a DownloadTask while a DownloadingView shows progress. When the
 * download finishes it checks the file's MD5 and then starts installation. Builder.create must run
 * before showing, because it inflates the layout, wires the buttons in findView and creates the
 * task in initDownload. Errors and MD5 mismatches switch the layout to a retry state through
 * showDownloadFail.
 */
package com.zenvaro.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaro.download.DownloadTask;
import com.zenvaro.download.bean.DownloadInfo;
import com.zenvaro.download.bean.VersionInfo;
import com.zenvaro.download.inter.DownloadListener;
import com.zenvaro.download.inter.IDownloadTask;
import com.zenvaro.easyexproom.R;
import com.zenvaro.update.utils.ApkUtils;
import com.zenvaro.utils.FileUtils;
import com.zenvaro.utils.NetWorkUtils;
import com.zenvaro.utils.PixelUtils;

import java.io.File;

public class UpdateDialog extends Dialog{

    /**
     * Uses the DialogWhite style from resources.
     */
    protected UpdateDialog(Context context) {
        super(context, R.style.DialogWhite);
    }

    public static class Builder {
        private Context context;
        private UpdateDialog dialog;
        private VersionInfo versionInfo;
        private TextView cancelTv;
        private TextView versionNameTv;
        private TextView infoTv;
        private TextView updateTv;
        private DownloadingView loadingV;
        private DownloadInfo info;
        private IDownloadTask downloadTask;
        private View btnLl;
        private View.OnClickListener onCancelListener;
        /**
         * Set on the first failure and not cleared afterwards, so every later tap on update needs
         * a network check.
         */
        private boolean isDownloadFail = false;

        public Builder(Context context, VersionInfo versionInfo) {
            this(context, versionInfo, null);
        }

        /**
         * The download target is ApkUtils' directory plus a fixed file name. The URL and MD5 come
         * from versionInfo and form the key of the stored progress row.
         */
        public Builder(Context context, VersionInfo versionInfo, View.OnClickListener listener) {
            dialog = new UpdateDialog(context);
            this.context = context;
            this.versionInfo = versionInfo;
            this.onCancelListener = listener;
            String path = ApkUtils.getApkPath(context, "zenvaro");
            String filePath = path + "jianeryou.apk";
            info = new DownloadInfo(filePath, versionInfo.getApkUrl(), versionInfo.getMd5());
        }

        public UpdateDialog create() {
            if (dialog == null) {
                return null;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_version, null);
            findView(view);
            initDownload();

            // Width is the smaller of 330dp and the screen width minus 40dp: on a 360dp screen
            // that gives 320dp.
            int windowDialogWidth = PixelUtils.dp2px(context, 330);
            int windowWidth = PixelUtils.getScreenWidth(context) - PixelUtils.dp2px(context, 40);
            dialog.setContentView(view, new ViewGroup.LayoutParams(Math.min(windowDialogWidth, windowWidth),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Both back and outside taps are blocked, so the cancel button is the only way out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

        private void findView(View view) {
            btnLl = view.findViewById(R.id.btn_ll);
            cancelTv = view.findViewById(R.id.cancel_tv);
            versionNameTv = view.findViewById(R.id.version_name_tv);
            infoTv = view.findViewById(R.id.info_tv);
            updateTv = view.findViewById(R.id.update_tv);
            loadingV = view.findViewById(R.id.loading_v);
            updateTv.setOnClickListener(v->{
                // After a failure a tap does nothing without network; the first attempt starts
                // without checking.
                if (isDownloadFail) {
                    if (NetWorkUtils.isNetworkAvailable(context.getApplicationContext()))
                        startDownload();
                }else{
                    startDownload();
                }

            });
            cancelTv.setOnClickListener(v->{
                dialog.dismiss();
                // For a forced update, closing the dialog ends the app's own process.
                if (versionInfo.isForcedUpdate()) {
                    // 强制更新
                    Process.killProcess(Process.myPid());
                } else if (null != onCancelListener){
                    onCancelListener.onClick(cancelTv);
                }
            });
            infoTv.setText(versionInfo.getUpdateInfo());
            // Forced updates hide cancel until a failure shows it again.
            cancelTv.setVisibility(versionInfo.isForcedUpdate() ? View.GONE : View.VISIBLE);
            versionNameTv.setText("发现新版本" + versionInfo.getVersionName());
            loadingV.setProgress(0);
        }

        /**
         * The progress view is shown before the task starts, so the first callbacks have a visible
         * bar.
         */
        private void startDownload() {
            showDownloadView();
            downloadTask.startDownload();
        }

        private void initDownload() {
            DownloadListener downloadListener = new DownloadListener() {

                @Override
                public void onProgress(int max, int progress) {
                    // Converts to a percentage through float math: 512 of 2048 gives 25.
                    loadingV.setProgress((int) (progress * 1.0f / max * 100));
                }

                @Override
                public void onError(int type, String msg) {
                    isDownloadFail = true;
                    showDownloadFail(msg);
                }

                @Override
                public void onSuccess(String path) {
                    // If the MD5 check fails, the file is deleted, the bar reset and the task
                    // cancelled before showing the retry state.
                    if(!checkAndInstall(path)) {
                        new File(path).delete();
                        loadingV.setProgress(0);
                        downloadTask.cancelDownload();
                        showDownloadFail("文件损坏，请重新下载");
                    }
                }

                @Override
                public void onPause() {
                }
            };
            // The task gets the application context and reports back through the listener above.
            downloadTask = new DownloadTask(context.getApplicationContext(), info, downloadListener);
            downloadTask.showLog(true);
        }

        /**
         * Installs only if the file exists and is a regular file, and versionInfo's MD5 is
         * non-null and matches the computed one. The comparison ignores case, so hex letter case
         * does not matter. The install uses the path stored in info.
         */
        private boolean checkAndInstall(String filePath) {
            File file = new File(filePath);
            if (file.exists() && file.isFile() &&
                    null != versionInfo.getMd5() &&
                    versionInfo.getMd5().equalsIgnoreCase(FileUtils.getFileMD5(file))) {
                // MD5 校验通过
                ApkUtils.installApk(context, info.getFilePath());
                dialog.dismiss();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Shows cancel even for a forced update and relabels the buttons as exit and retry; with a
         * forced update, exit still kills the process.
         */
        private void showDownloadFail(String msg) {
            isDownloadFail = true;
            cancelTv.setVisibility(View.VISIBLE);
            btnLl.setVisibility(View.VISIBLE);
            loadingV.setVisibility(View.GONE);
            cancelTv.setText("退出");
            updateTv.setText("重试");
            infoTv.setText(msg);
        }

        /**
         * Restores the update notes, replacing any error message left by showDownloadFail.
         */
        private void showDownloadView() {
            infoTv.setText(versionInfo.getUpdateInfo());
            btnLl.setVisibility(View.GONE);
            loadingV.setVisibility(View.VISIBLE);
        }

    }
}
