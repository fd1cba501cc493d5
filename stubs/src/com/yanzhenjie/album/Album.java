// Stand-in for the unserved library com.yanzhenjie:album: the entry point. Pictures are picked through the
// system's content picker (ACTION_GET_CONTENT) instead of the library's own gallery screen.
package com.yanzhenjie.album;

import android.content.Context;

import com.yanzhenjie.album.api.ImageChoice;

public final class Album {

    private static AlbumConfig albumConfig;

    private Album() {
    }

    public static void initialize(AlbumConfig config) {
        albumConfig = config;
    }

    public static ImageChoice image(Context context) {
        return new ImageChoice(context);
    }
}
