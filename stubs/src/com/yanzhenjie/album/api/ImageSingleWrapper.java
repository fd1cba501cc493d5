// Stand-in for the unserved library com.yanzhenjie:album: the single-choice pick request. The camera and
// column settings and the widget belong to the library's gallery screen, which the system picker
// replaces, so they do not change the pick.
package com.yanzhenjie.album.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.api.widget.Widget;

import java.util.ArrayList;

public class ImageSingleWrapper {

    private final Context context;
    private Action<ArrayList<AlbumFile>> result;

    ImageSingleWrapper(Context context) {
        this.context = context;
    }

    public ImageSingleWrapper camera(boolean camera) {
        return this;
    }

    public ImageSingleWrapper columnCount(int count) {
        return this;
    }

    public ImageSingleWrapper widget(Widget widget) {
        return this;
    }

    public ImageSingleWrapper onResult(Action<ArrayList<AlbumFile>> result) {
        this.result = result;
        return this;
    }

    /** Opens the system picker from a headless fragment added to the calling activity. */
    public void start() {
        PickImageFragment fragment = new PickImageFragment();
        fragment.result = result;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(fragment, PickImageFragment.TAG)
                .commitAllowingStateLoss();
    }
}
