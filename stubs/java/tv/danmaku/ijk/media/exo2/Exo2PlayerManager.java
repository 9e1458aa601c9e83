/*
 * Stands in for Exo2PlayerManager (tv.danmaku.ijk.media.exo2, GSYVideoPlayer's Exo2 module), which
 * the registry does not serve: the engine behind StandardGSYVideoPlayer.
 *
 * It plays through android.media.MediaPlayer, not ExoPlayer. ExoPlayer extracts real media on a
 * loading thread, decodes through MediaCodec (Robolectric lists no codec unless a test adds one) and
 * times playback on its own playback thread against a clock that Robolectric holds still, so a JVM
 * test would need a real media file plus both real waiting and clock advancing to reach
 * STATE_ENDED (not tried). Robolectric's ShadowMediaPlayer runs prepare, playback and completion on
 * the main looper from the duration a test registers for the URL
 * (ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(ms, 0))), so the end
 * of a clip is reached by advancing the main looper.
 */
package tv.danmaku.ijk.media.exo2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

public class Exo2PlayerManager implements IPlayerManager {

    private MediaPlayer player;
    private boolean prepared;

    @Override
    public void prepare(Context context, String url, final Listener listener) {
        release();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                prepared = true;
                listener.onPrepared();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                listener.onCompletion();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                prepared = false;
                listener.onError(what, extra);
                return true; // handled: no completion follows an error
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer p, int width, int height) {
                listener.onVideoSizeChanged(width, height);
            }
        });
        try {
            mp.setDataSource(context, Uri.parse(url));
            mp.prepareAsync();
        } catch (Exception e) { // unreadable or empty URL
            listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void start() {
        if (prepared) player.start();
    }

    @Override
    public void pause() {
        if (prepared) player.pause();
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public void seekTo(long ms) {
        if (prepared) player.seekTo((int) ms);
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public void release() {
        prepared = false;
        if (player != null) player.release();
        player = null;
    }
}
