/*
 * Stand-in for libetmediadec, the maker's native decoder that EtMediaDecoder loads, which cannot
 * be had: a Robolectric shadow of EtMediaDecoder's native calls (robolectric.properties names it),
 * so it loads the same on Arm and x86. It writes no decoder and keeps the encrypted-course gate in
 * force: every encrypted item is refused through EtMediaDecoder.errorComes; the other calls answer 0.
 */
package com.valvitec.etfilestream;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EtMediaDecoder.class)
public class ShadowEtMediaDecoder {
    public static final int ERROR_NO_DECODER = 9001;
    public static final String REFUSAL = "encrypted course refused: the decoder here is a stand-in";

    private static Context context;

    /** Loads no library: there is none. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int create_decoder(Context context, String uid, String share) {
        ShadowEtMediaDecoder.context = context;
        return 0;
    }

    @Implementation
    protected static int start_decoder() {
        return 0;
    }

    @Implementation
    protected static int destroy_decoder() {
        return 0;
    }

    @Implementation
    protected static int add_decode_itemsEx(String[] section_id, String section_key, String section_path,
                                            String course_id, String course_key, String package_name,
                                            int items, String[] other_info_lists) {
        EtMediaDecoder.errorComes(context, ERROR_NO_DECODER, REFUSAL);
        return ERROR_NO_DECODER;
    }

    @Implementation
    protected static int prepare_to_decode_v(EtIjkMediaPlayer videoPlayer, String courseId, String sectionId) {
        return 0;
    }
}
