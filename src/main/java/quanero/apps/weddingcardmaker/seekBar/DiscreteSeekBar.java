/*
 * A horizontal slider whose value is an int from 0 to 100, drawn as three shape drawables whose
 * bounds are recomputed in every onDraw from the view's size, padding and value. Touches map the
 * finger's x onto the track to set the value. The pressed state flows from setPressed through
 * drawableStateChanged to the shapes, so they switch colour. Every change, from code or touch,
 * goes through setValue, which clamps it and tells the listener; the start and end of a touch are
 * reported separately.
 */
package quanero.apps.weddingcardmaker.seekBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import quanero.apps.weddingcardmaker.shapes.LoadingCircle;
import quanero.apps.weddingcardmaker.shapes.RectangleShape;

/**
 * A slider from 0 to 100 (tenths of a pixel of shadow offset), drawn with the shapes package:
 * a grey track, a coloured progress bar and a round thumb, each darker while pressed.
 */
public class DiscreteSeekBar extends View {

    private static final int MAX = 100;

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final RectangleShape track;
    private final RectangleShape progress;
    private final LoadingCircle thumb;
    private final int trackHeight;
    private final int progressHeight;
    private final int thumbSize;
    /**
     * Always within 0..MAX once setValue has run; it starts at 0, with the thumb at the left end.
     */
    private int value;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackHeight = Math.round(2 * density);
        progressHeight = Math.round(4 * density);
        thumbSize = Math.round(16 * density);
        track = new RectangleShape(stateColors(0xFF9E9E9E, 0xFFBDBDBD));
        progress = new RectangleShape(stateColors(0xFFC51162, 0xFFFF4081));
        thumb = new LoadingCircle(stateColors(0xFFC51162, 0xFFFF4081), thumbSize);
        // The callback lets a drawable's colour change redraw this view.
        track.setCallback(this);
        progress.setCallback(this);
        thumb.setCallback(this);
    }

    /**
     * Pressed colour first, since a ColorStateList takes the first state set that matches.
     */
    private static ColorStateList stateColors(int pressed, int normal) {
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressed, normal});
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int value) {
        setValue(value, false);
    }

    private void setValue(int newValue, boolean fromUser) {
        // Clamping pins a drag past either end at 0 or 100. The listener is still called when the
        // value does not change, e.g. on each move while pinned.
        value = Math.max(0, Math.min(MAX, newValue));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value, fromUser);
        }
    }

    // The track runs between the thumb's centre at either end, so the thumb never leaves the view.
    private int trackLeft() {
        return getPaddingLeft() + thumbSize / 2;
    }

    private int trackRight() {
        // Depends on getWidth(), so it only makes sense after layout; in a view narrower than one
        // thumb it can fall below trackLeft, which onDraw and setValueFromX both guard against.
        return getWidth() - getPaddingRight() - thumbSize / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size for both AT_MOST and EXACTLY, so the bar fills the
        // width it is offered.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Twice the thumb so it is easy to touch.
        int height = resolveSize(2 * thumbSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = trackLeft();
        // Math.max keeps right at or beyond left, so the bounds never turn inside out in a very
        // narrow view.
        int right = Math.max(left, trackRight());
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        // Multiplying before dividing keeps integer precision, e.g. a 200 px track at value 37
        // puts the thumb 200 * 37 / 100 = 74 px from the left.
        int thumbX = left + (right - left) * value / MAX;
        // Halving is integer division, so an odd height such as 3 px draws only 2 px tall.
        track.setBounds(left, centerY - trackHeight / 2, right, centerY + trackHeight / 2);
        track.draw(canvas);
        progress.setBounds(left, centerY - progressHeight / 2, thumbX, centerY + progressHeight / 2);
        progress.draw(canvas);
        thumb.setBounds(thumbX - thumbSize / 2, centerY - thumbSize / 2, thumbX + thumbSize / 2, centerY + thumbSize / 2);
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a scrolling parent from taking the drag away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The down point already sets the value, so a tap jumps the thumb straight there.
                setValueFromX(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                setValueFromX(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up sets no value; the last down or move already did.
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setValueFromX(float x) {
        int width = trackRight() - trackLeft();
        if (width > 0) {
            // The sum runs in float, e.g. x 150 with trackLeft 16 and a 268 px track gives 134 *
            // 100 / 268 = 50; a finger left of the track gives a negative value that setValue
            // clamps to 0.
            setValue(Math.round((x - trackLeft()) * MAX / width), true);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes the pressed state on to the shapes, which pick their colour from it.
        int[] state = getDrawableState();
        track.setState(state);
        progress.setState(state);
        thumb.setState(state);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this check, invalidations from the three shapes would not redraw the view; any
        // other drawable is left to View's own check.
        return who == track || who == progress || who == thumb || super.verifyDrawable(who);
    }
}
