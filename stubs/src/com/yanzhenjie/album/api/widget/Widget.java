// Stand-in for the unserved library com.yanzhenjie:album: the look of the library's gallery screen, which
// the system picker replaces; only the dark builder the app asks for is kept.
package com.yanzhenjie.album.api.widget;

import android.content.Context;

public class Widget {

    private Widget() {
    }

    public static Builder newDarkBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Widget build() {
            return new Widget();
        }
    }
}
