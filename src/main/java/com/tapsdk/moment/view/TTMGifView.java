/*
 * setMovieResource decodes a raw resource into a Movie and restarts the clock. Each onDraw picks
 * the frame for the time since the first draw, modulo the movie's length, and scales it to the
 * view's width and height. It then invalidates again while the view is visible, so frames keep
 * coming without a timer.
 */
package com.tapsdk.moment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource, stretched to the view's size, over and over.
 */
public class TTMGifView extends View {
    private Movie movie;
    private long movieStart;

    public TTMGifView(Context context) {
        super(context);
    }

    public TTMGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        // Movie draws only on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A resource that fails to decode, or a movie with no width or height, draws nothing. This
        // also keeps the scale factors below from dividing by zero.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // 0 means not started, so the clock starts at the first draw, not at setMovieResource.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A zero duration falls back to 1000 ms so the modulo never divides by zero. For example,
        // 2500 ms elapsed in a 1000 ms movie shows time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
