/*
 * Stands in for StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer.video, GSYVideoPlayer), which the
 * registry does not serve: a FrameLayout with the video surface, a top bar (back button, title) and
 * a bottom bar (play/pause, progress, fullscreen button), playing a URL on the engine PlayerFactory
 * names. Window fullscreen moves this same view into the activity's content frame over everything
 * (the library shows a copy instead), so the caller's listeners and isIfCurrentIsFullscreen() follow
 * it, and its fullscreen button then leaves fullscreen. Not covered: setUp's cache flag (no caching
 * proxy), the fullscreen call's action-bar/status-bar flags (callers pass false), rotation, and
 * volume/brightness gestures (setIsTouchWiget enables swipe-to-seek only).
 */
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

/**
 * Each startPlayLogic builds a new engine from PlayerFactory that this player owns and frees in
 * release, and GSYVideoManager only keeps track of which player is playing. In the library,
 * GSYVideoManager holds the single shared engine instead. Engine callbacks update the state field,
 * and the state is what drives the start button icon and the 500 ms progress ticker.
 */
public class StandardGSYVideoPlayer extends FrameLayout implements IPlayerManager.Listener, SurfaceHolder.Callback {

    private static final int IDLE = 0, PREPARING = 1, PLAYING = 2, PAUSE = 3, COMPLETE = 4, ERROR = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (state == PLAYING) handler.postDelayed(this, 500);
        }
    };
    private SurfaceView surfaceView;
    private TextView titleTextView;
    private ImageView backButton, fullscreenButton, startButton;
    private SeekBar progressBar;

    private IPlayerManager manager;
    private GSYSampleCallBack callBack;
    private String url = "";
    private int state = IDLE, videoWidth, videoHeight;
    private boolean prepared, surfaceReady, touchWiget, fullscreen, dragging;
    private float downX;
    private ViewGroup smallParent;
    private int smallIndex;
    private ViewGroup.LayoutParams smallParams;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) { // keeps the video's aspect ratio
                int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
                if (videoWidth > 0 && videoHeight > 0) {
                    if ((long) videoWidth * h > (long) w * videoHeight) h = w * videoHeight / videoWidth;
                    else w = h * videoWidth / videoHeight;
                }
                setMeasuredDimension(w, h);
            }
        };
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout top = bar(Gravity.TOP);
        backButton = icon(top, android.R.drawable.ic_menu_revert);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        top.addView(titleTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout bottom = bar(Gravity.BOTTOM);
        startButton = icon(bottom, android.R.drawable.ic_media_play);
        progressBar = new SeekBar(context);
        progressBar.setMax(1000);
        bottom.addView(progressBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        fullscreenButton = icon(bottom, android.R.drawable.ic_menu_zoom);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreen) onBackFullscreen();
            }
        });
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == PLAYING) onVideoPause();
                else if (state == PAUSE) onVideoResume();
                else startPlayLogic();
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startWindowFullscreen(getContext(), false, false);
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (prepared) manager.seekTo(manager.getDuration() * seekBar.getProgress() / seekBar.getMax());
            }
        });
    }

    private LinearLayout bar(int gravity) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x66000000);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    private ImageView icon(LinearLayout bar, int drawable) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(drawable);
        bar.addView(view);
        return view;
    }

    /** Sets the URL and title for the next startPlayLogic; cacheWithPlay is accepted and not used. */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url == null ? "" : url;
        titleTextView.setText(title);
        return true;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    /** Lets a horizontal swipe over the video seek outside fullscreen (always so in fullscreen). */
    public void setIsTouchWiget(boolean isTouchWiget) {
        touchWiget = isTouchWiget;
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean isIfCurrentIsFullscreen() {
        return fullscreen;
    }

    /** Opens the URL from the start and plays it once prepared. */
    public void startPlayLogic() {
        GSYVideoManager.setCurrent(this);
        if (manager != null) manager.release();
        manager = PlayerFactory.getPlayManager();
        prepared = false;
        setState(PREPARING);
        manager.prepare(getContext(), url, this);
        if (surfaceReady && manager != null) manager.setDisplay(surfaceView.getHolder());
    }

    /** Pauses playback (or its start, while preparing). */
    public void onVideoPause() {
        if (state == PLAYING) manager.pause();
        if (state == PLAYING || state == PREPARING) setState(PAUSE);
    }

    /** Resumes what onVideoPause paused. */
    public void onVideoResume() {
        if (state != PAUSE) return;
        if (prepared) {
            manager.start();
            setState(PLAYING);
        } else {
            setState(PREPARING);
        }
    }

    /** Stops playback and frees the engine. */
    public void release() {
        if (manager != null) manager.release();
        manager = null;
        prepared = false;
        setState(IDLE);
    }

    /**
     * Moves this view over the whole content of context's activity; called again while fullscreen
     * (as the fullscreen button's listener does), it leaves fullscreen. Returns this player.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (fullscreen) {
            onBackFullscreen();
            return this;
        }
        Activity activity = GSYVideoManager.scanForActivity(context);
        ViewGroup content = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) return this;
        smallParent = (ViewGroup) getParent();
        if (smallParent != null) {
            smallIndex = smallParent.indexOfChild(this);
            smallParams = getLayoutParams();
            smallParent.removeView(this);
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fullscreen = true;
        return this;
    }

    /** Puts this view back where it was before window fullscreen. */
    public void onBackFullscreen() {
        if (!fullscreen) return;
        fullscreen = false;
        ((ViewGroup) getParent()).removeView(this);
        if (smallParent != null) smallParent.addView(this, smallIndex, smallParams);
        smallParent = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(touchWiget || fullscreen) || !prepared) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                long duration = manager.getDuration();
                long to = manager.getCurrentPosition() + (long) (dx / getWidth() * duration);
                manager.seekTo(Math.max(0, Math.min(duration, to)));
                updateProgress();
            }
        }
        return true;
    }

    private void setState(int newState) {
        state = newState;
        startButton.setImageResource(state == PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        handler.removeCallbacks(ticker);
        if (state == PLAYING) handler.post(ticker);
    }

    private void updateProgress() {
        long duration = prepared ? manager.getDuration() : 0;
        if (!dragging && duration > 0) {
            progressBar.setProgress((int) (manager.getCurrentPosition() * progressBar.getMax() / duration));
        }
    }

    @Override
    public void onPrepared() {
        prepared = true;
        if (state == PREPARING) {
            manager.start();
            setState(PLAYING);
        }
    }

    @Override
    public void onCompletion() {
        setState(COMPLETE);
        progressBar.setProgress(progressBar.getMax());
        if (callBack != null) callBack.onAutoComplete(url);
    }

    @Override
    public void onError(int what, int extra) {
        prepared = false;
        setState(ERROR);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        surfaceView.requestLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (manager != null) manager.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (manager != null) manager.setDisplay(null);
    }
}
