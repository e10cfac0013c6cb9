/*
 * Bridges the native etmediadec library and the player. Static native methods create, start and
 * destroy a decoder and queue sections for it. Static callbacks for progress, key, can-prepare and
 * error wrap their data in messages and post them to the one registered Handler. Only one handler
 * is held at a time, so the last caller of setPlayerHandler receives every callback, and callbacks
 * that arrive while it is null are dropped. The message codes match the switch in EtMediaPlayer's
 * handler, which acts on the first three.
 */
package com.valvitec.etfilestream;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenvaro.utils.AppLog;

public class EtMediaDecoder {

    public static final int MSG_KEY_AVAILABLE = 0;
    public static final int MSG_CAN_PREPARE = 1;
    public static final int MSG_ERROR_COMES = 2;
    public static final int MSG_DOWNLOAD_PROGRESS = 3;
    /**
     * Shared across all instances; EtMediaPlayer sets it in initHandler and clears it in release.
     */
    static Handler playerHandler;

    public static void setPlayerHandler(Handler videoPlayerHandler) {
        playerHandler = videoPlayerHandler;
    }

    public static void progressAvailable(Context context, String sectionId, int downloaded, int total, int progress) {
        // Percentage of progress over total, computed in float and truncated: progress 37 of total
        // 200 gives 18. With a total of 0 the float result is infinite or NaN, which the int cast
        // turns into Integer.MAX_VALUE or 0.
        int state = (int) (progress * 1.0f / total * 100);
        AppLog.e("EtMediaDecoder----progressAvailable:-- " + downloaded + "-------" + state);
        if (playerHandler != null) {
            // obtainMessage targets this handler, so sendMessage delivers the message on that
            // handler's looper thread rather than on the calling thread.
            Message msg = playerHandler.obtainMessage();
            msg.what = MSG_DOWNLOAD_PROGRESS;
            msg.arg1 = downloaded;
            msg.arg2 = state;
            playerHandler.sendMessage(msg);
        }
    }

    public static void keyAvailable(Context context, String key) {
        AppLog.e("EtMediaDecoder----keyAvailable: ");
        if (playerHandler != null) {
            Message msg = playerHandler.obtainMessage();
            msg.what = MSG_KEY_AVAILABLE;
            // The key travels in obj; the player's handler looks only at the message type and then
            // calls prepareDecode.
            msg.obj = key;
            playerHandler.sendMessage(msg);
        }
    }

    public static void canPrepared(Context context, String sid, String sectionId) {
        AppLog.e("EtMediaDecoder----canPrepared: ");
        if (playerHandler != null) {
            Message msg = playerHandler.obtainMessage();
            msg.what = MSG_CAN_PREPARE;
            // The receiving player compares this sectionId with its own and ignores a mismatch.
            msg.obj = sectionId;
            playerHandler.sendMessage(msg);
        }
    }

    public static void errorComes(Context context, int code, String message) {
        AppLog.e("EtMediaDecoder----errorComes: " + code + message);
        if (playerHandler != null) {
            Message msg = playerHandler.obtainMessage();
            msg.what = MSG_ERROR_COMES;
            msg.arg1 = code;
            // Code in arg1, text in obj. The receiver substitutes a default text when the message
            // is empty and then releases the player.
            msg.obj = message;
            playerHandler.sendMessage(msg);
        }
    }

    public native static int create_decoder(Context context, String uid, String share);

    public native static int start_decoder();

    public native static int pause_decoder();

    public native static int stop_decoder();

    public native static int destroy_decoder();

    public native static int add_decode_items(String section_id, String section_key, String section_path,
                                              String course_id, String course_key, String package_name,
                                              int items, String[] other_info_lists);

    /**
     * Takes an array of section ids where add_decode_items takes one; EtMediaPlayer passes the
     * '|'-separated parts of the section path here.
     */
    public native static int add_decode_itemsEx(String[] section_id, String section_key, String section_path,
                                                String course_id, String course_key, String package_name,
                                                int items, String[] other_info_lists);

    public native static int remove_decode_item(String section_id);

    public native static int prepare_to_decode(EtIjkMediaPlayer videoPlayer, String courseId, String sectionId);

    public native static int prepare_to_decode_v(EtIjkMediaPlayer videoPlayer, String courseId, String sectionId);

    public native static int want_to_seek();

    public native static int init_data(Context context);

    public native static int init_data_by_dev_type(Context context, int dev_type);

    public native static int set_request_other_info(String key, String value);

    public native static String get_encrypted_string(int type, String data);

    public native static String GetEncryptData(int length, String data);

    static {
        // Loads the native library when the class is first initialised, before any native method
        // can run. A missing library fails here with UnsatisfiedLinkError.
        System.loadLibrary("etmediadec");
    }
}
