/*
 * Decodes a GIF resource into a Movie and draws one frame per onDraw, stretched to the view's
 * width and height. play and pause only flip the playing flag and request a redraw. While playing,
 * each draw schedules the next animation frame, so frames keep coming until pause. Frame time is
 * measured from movieStart, which play clears and the next draw sets to the current uptime.
 */
package com.synovex.locationlibrary.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF resource, such as the loading ring, scaled to the view.
 */
public class GifView extends View {

    private Movie movie = null;
    private long movieStart = 0;
    private boolean playing = false;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGifResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        invalidate();
    }

    public void play() {
        playing = true;
        movieStart = 0;
        invalidate();
    }

    public void pause() {
        playing = false;
        invalidate();
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before a resource is set, or when the decoded size is zero, because the
        // scale below divides by it.
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A GIF that reports no duration loops as if it were one second long, which also keeps the
        // modulo from dividing by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // Paused draws show time 0. While playing, 2500 ms after the start on a 1000 ms GIF gives
        // time 500.
        movie.setTime(playing ? (int) ((now - movieStart) % duration) : 0);
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
