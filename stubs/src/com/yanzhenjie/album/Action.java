// Stand-in for the unserved library com.yanzhenjie:album: the result callback of a pick.
package com.yanzhenjie.album;

public interface Action<T> {
    void onAction(T result);
}
