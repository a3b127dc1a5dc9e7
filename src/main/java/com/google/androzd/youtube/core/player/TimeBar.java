/*
 * Draws a seek bar with buffered and played fills, a draggable scrubber bitmap and time labels on
 * both sides, over a translucent background. onLayout derives the track rectangle from the view
 * size, and each setter stores state and calls update, which sizes the fills and places the
 * scrubber from the times before invalidating. A drag starts only when the scrubber is shown and
 * the press lands near it; during the drag update leaves the scrubber alone and currentTime
 * follows the finger. The listener hears the start and, on release or cancel, the chosen time in
 * milliseconds.
 */
package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.utils.Preconditions;

/**
 * Represents the time bar slider and the time label below.
 */
public class TimeBar extends View {

    private final Listener listener;

    /**
     * Background area; it starts scrubberPadding below the top so the upper half of the scrubber
     * bitmap overhangs it.
     */
    private final Rect bgBar;
    private final Paint bgPaint;
    /**
     * Full track, 4 px tall; bufferedBar and playedBar are copies of it with a shorter right edge.
     */
    private final Rect progressBar;
    private final Paint progressPaint;
    private final Rect bufferedBar;
    private final Paint bufferedPaint;
    private final Rect playedBar;
    private final Paint playedPaint;
    private final Bitmap scrubber;
    private final Paint timeTextPaint;
    /**
     * Size of one sample label, used as the reserved width and height of both time labels.
     */
    private final Rect timeBounds;

    /**
     * Half the scrubber width; serves as the background's top offset, the extra hit margin around
     * the scrubber and the extra height in getPreferredHeight.
     */
    private final int scrubberPadding;

    private long totalTime;
    private long currentTime;
    private int bufferedPercent;
    private boolean showScrubber;
    private boolean showBuffered;

    /**
     * True from an accepted press on the scrubber until up or cancel.
     */
    private boolean scrubbing;
    private int scrubberLeft;
    private int scrubberTop;
    /**
     * Offset from the scrubber's left edge to the press point, so the bitmap does not jump under
     * the finger when dragging starts.
     */
    private int scrubberCorrection;

    public TimeBar(Context context, Listener listener) {
        super(context);

        this.listener = Preconditions.checkNotNull(listener);

        bgBar = new Rect();
        progressBar = new Rect();
        bufferedBar = new Rect();
        playedBar = new Rect();

        progressPaint = new Paint();
        progressPaint.setColor(0xFF808080);

        bufferedPaint = new Paint();
        bufferedPaint.setColor(0xFFFFFFFF);

        playedPaint = new Paint();

        bgPaint = new Paint();
        bgPaint.setColor(0x88000000);

        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(0xFFCECECE);
        timeTextPaint.setTextSize(18);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);

        timeBounds = new Rect();
        // Measures a sample hours-format string once; its width sets the label columns and its
        // height the bar height.
        timeTextPaint.getTextBounds("0:00:00", 0, 7, timeBounds);

        scrubber = BitmapFactory.decodeResource(getResources(), R.drawable.scrubber_depressed_application);
        scrubberPadding = scrubber.getWidth() / 2;
    }

    /**
     * Derives the fills from progressBar, so results are empty until onLayout has set the track.
     */
    private void update() {
        bufferedBar.set(progressBar);
        playedBar.set(progressBar);

        if (totalTime > 0) {
            // Example: a 400 px track with bufferedPercent 50 ends the buffered fill 200 px from
            // the left; currentTime 30000 of totalTime 120000 ends the played fill 100 px from the
            // left.
            bufferedBar.right = bufferedBar.left + progressBar.width() * bufferedPercent / 100;
            playedBar.right = (int) (playedBar.left + progressBar.width() * currentTime / totalTime);
        } else {
            // With no known total both fills collapse to zero width, which also keeps the division
            // above from running.
            bufferedBar.right = progressBar.left;
            playedBar.right = progressBar.left;
        }

        // While dragging, the finger owns the scrubber, so time updates from the player do not
        // pull it back.
        if (!scrubbing) {
            // Centers the scrubber bitmap on the end of the played fill.
            scrubberLeft = playedBar.right - scrubber.getWidth() / 2;
        }

        invalidate();
    }

    /** Preferred bar height */
    public int getPreferredHeight() {
        // Adds the half-scrubber overhang above the background.
        return getBarHeight() + scrubberPadding;
    }

    /** Bar height including time label height*/
    public int getBarHeight() {
        // Label height plus 36 px of fixed spacing.
        return timeBounds.height() + 9 * 4;
    }

    public void setProgressColor(int argb) {
        playedPaint.setColor(argb);
        update();
    }

    public void setTime(int currentTime, int totalTime, int bufferedPercent) {
        this.currentTime = currentTime;
        this.totalTime = totalTime;
        this.bufferedPercent = bufferedPercent;

        update();
    }

    public void resetTime() {
        // A zero total makes update draw both fills empty.
        setTime(0, 0, 0);
    }

    public void setBufferedPercent(int bufferedPercent) {
        this.bufferedPercent = bufferedPercent;
        update();
    }

    // Visibility

    public void setShowScrubber(boolean drawScrubber) {
        this.showScrubber = drawScrubber;
        update();
    }

    public void setShowBuffered(boolean showBuffered) {
        this.showBuffered = showBuffered;
        update();
    }

    // Scrubbing

    public boolean isScrubbing() {
        return scrubbing;
    }

    private boolean inScrubber(float eventX, float eventY) {
        final int scRight = scrubberLeft + scrubber.getWidth();
        final int scBottom = scrubberTop + scrubber.getHeight();
        // The hit area is the bitmap rectangle grown by half its width on every side; comparisons
        // are strict, so a press exactly on that edge misses.
        return scrubberLeft - scrubberPadding < eventX && eventX < scRight + scrubberPadding
                && scrubberTop - scrubberPadding < eventY && eventY < scBottom + scrubberPadding;
    }

    private void clampScrubber() {
        final int sw = scrubber.getWidth() / 2;
        final int right = progressBar.right - sw;
        final int left = progressBar.left - sw;
        // Keeps the scrubber's center between the ends of the track: the left bound puts the
        // center on progressBar.left, the right bound on progressBar.right.
        scrubberLeft = Math.min(right, Math.max(left, scrubberLeft));
    }

    private long getScrubberTime() {
        // Maps the scrubber center back to a time: a center 100 px into a 400 px track with
        // totalTime 120000 gives 30000. Needs a laid-out track of non-zero width.
        return (scrubberLeft + scrubber.getWidth() / 2 - progressBar.left)
                * totalTime / progressBar.width();
    }

    // Rendering

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        L.t();
        final int w = right - left;
        final int h = bottom - top;
        // Each side of the track is inset by one label width plus a third of the scrubber width,
        // leaving room for the labels drawn there.
        int barPadding = timeBounds.width() + scrubber.getWidth() / 3;
        bgBar.set(0, scrubberPadding, w, h);
        // The track sits midway between the background's top and the view's bottom.
        int barY = (scrubberPadding + h) / 2;
        progressBar.set(getPaddingLeft() + barPadding, barY, w - getPaddingRight() - barPadding, barY + 4);
        scrubberTop = barY - scrubber.getHeight() / 2 + 1;
        // The rectangles change with the size, so the fills and scrubber are recomputed here.
        update();
    }

    @Override
    public void draw(Canvas canvas) {
        L.t();
        super.draw(canvas);

        // Drawing order matters: background, full track, buffered fill, played fill and scrubber,
        // each painted over the previous.
        canvas.drawRect(bgBar, bgPaint);
        
        canvas.drawRect(progressBar, progressPaint);
        if (showBuffered) {
            canvas.drawRect(bufferedBar, bufferedPaint);
        }
        canvas.drawRect(playedBar, playedPaint);
        if (showScrubber) {
            canvas.drawBitmap(scrubber, scrubberLeft, scrubberTop, null);
        }

        // Both labels share a baseline label height plus 19 px below the background top; the left
        // shows currentTime, which follows the finger while scrubbing, and the right shows
        // totalTime.
        canvas.drawText(stringForTime(currentTime), timeBounds.width() / 2 + getPaddingLeft(),
                timeBounds.height() + 9 * 2 + scrubberPadding + 1, timeTextPaint);
        canvas.drawText(stringForTime(totalTime), bgBar.width() - getPaddingRight()
                - timeBounds.width() / 2, timeBounds.height() + 9 * 2 + scrubberPadding + 1,
                timeTextPaint);
    }

    // Touch events

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int ex = (int) event.getX();
        final int ey = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true only for an accepted press keeps the following move and up events
                // coming to this view.
                if (showScrubber && inScrubber(ex, ey)) {
                    scrubbing = true;
                    scrubberCorrection = ex - scrubberLeft;
                    listener.onScrubbingStart();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrubbing) {
                    scrubberLeft = ex - scrubberCorrection;
                    clampScrubber();
                    // Only the scrubber and label change here; playedBar is not recomputed, so the
                    // played fill stays where it was until the next update.
                    currentTime = getScrubberTime();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrubbing) {
                    // Cancel is handled like up, so the listener always gets an end time after a
                    // start.
                    listener.onScrubbingEnd(getScrubberTime());
                    scrubbing = false;
                    return true;
                }
                break;
        }

        return false;
    }

    // Utility

    private String stringForTime(long timeMs) {
        // Example: 3725000 ms is 3725 s, shown as 1:02:05; 65000 ms gives 01:05 with no hour
        // field.
        int totalSeconds = (int) timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    // Inner types

    interface Listener {

        /**
         * Called from onTouchEvent when an accepted press starts a drag.
         */
        public void onScrubbingStart();

        /**
         * Receives the time under the scrubber center, on the same scale as totalTime.
         */
        public void onScrubbingEnd(long time);
    }
}
