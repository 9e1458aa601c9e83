/*
 * Stands in for IPlayerManager (com.shuyu.gsyvideoplayer.player, GSYVideoPlayer), which the registry
 * does not serve: the playback engine a StandardGSYVideoPlayer drives.
 */
package com.shuyu.gsyvideoplayer.player;

import android.content.Context;
import android.view.SurfaceHolder;

public interface IPlayerManager {

    interface Listener {
        void onPrepared();

        void onCompletion();

        void onError(int what, int extra);

        void onVideoSizeChanged(int width, int height);
    }

    /** Opens url and prepares it asynchronously; the outcome goes to listener. */
    void prepare(Context context, String url, Listener listener);

    void setDisplay(SurfaceHolder holder);

    void start();

    void pause();

    boolean isPlaying();

    void seekTo(long ms);

    long getCurrentPosition();

    long getDuration();

    void release();
}
