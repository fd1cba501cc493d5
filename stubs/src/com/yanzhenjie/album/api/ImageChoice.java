// Stand-in for the unserved library com.yanzhenjie:album: the builder returned by Album.image.
package com.yanzhenjie.album.api;

import android.content.Context;

public class ImageChoice {

    private final Context context;

    public ImageChoice(Context context) {
        this.context = context;
    }

    public ImageSingleWrapper singleChoice() {
        return new ImageSingleWrapper(context);
    }
}
