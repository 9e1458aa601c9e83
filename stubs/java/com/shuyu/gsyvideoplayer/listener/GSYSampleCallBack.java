/*
 * Stands in for GSYSampleCallBack (com.shuyu.gsyvideoplayer.listener, GSYVideoPlayer), which the
 * registry does not serve: the playback callback; only the end of playback is reported.
 */
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {

    /** Playback of url ran to its end. */
    public void onAutoComplete(String url, Object... objects) {
    }
}
