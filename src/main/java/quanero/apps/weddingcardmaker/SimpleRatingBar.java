/*
 * Draws a five-star rating itself: one star path, rebuilt whenever the size changes, is stamped
 * into five equal cells, filled below the rating and outlined in every cell. The rating comes from
 * setRating, from touches or from RatingAnimationBuilder's animator, and all three go through
 * applyRating, which rounds and clamps the value and reports it with a fromUser flag. Each of
 * those entry points first cancels any running animator, so only one source drives the rating at a
 * time.
 */
package quanero.apps.weddingcardmaker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Five stars, filled up to the rating (whole stars, 0..5) and outlined beyond it.
 */
public class SimpleRatingBar extends View {

    private static final int NUM_STARS = 5;

    public interface OnRatingChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private final float density;
    /**
     * Always a whole number from 0 to 5 once applyRating has run; it starts at 0.
     */
    private float rating;
    /**
     * Set in onSizeChanged; onDraw centres star i in the middle of cell i.
     */
    private float cellWidth;
    private OnRatingChangeListener listener;
    /**
     * The running fill animation, or null once cancelAnimation has cleared it.
     */
    private ValueAnimator animator;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        fillPaint.setColor(0xFFFFB300);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0xFFFFB300);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnRatingBarChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    public void setRating(float rating) {
        // A rating set from code wins over an animation still running.
        cancelAnimation();
        applyRating(rating, false);
    }

    private void applyRating(float newRating, boolean fromUser) {
        // Math.round sends halves up, so 2.5 gives 3 and 2.4 gives 2; values outside 0..5 are
        // clamped, so 7 gives 5. The listener hears every call, even when the value stays the
        // same.
        rating = Math.max(0, Math.min(NUM_STARS, Math.round(newRating)));
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public RatingAnimationBuilder getAnimationBuilder() {
        return new RatingAnimationBuilder();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each star asks for a 40 dp square, e.g. at density 2 a preferred width of 400 px plus
        // padding, which resolveSize then fits to the parent's measure spec.
        int star = Math.round(40 * density);
        int width = resolveSize(NUM_STARS * star + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(star + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Builds one star path, centred on the origin, that fits a cell of the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cellWidth = (float) (w - getPaddingLeft() - getPaddingRight()) / NUM_STARS;
        float cellHeight = h - getPaddingTop() - getPaddingBottom();
        // Leave room for the outline and a small gap between stars.
        float outer = Math.min(cellWidth, cellHeight) / 2 - 2 * density;
        // Inner corners at 40% of the outer radius set how deep the notches between the points
        // are.
        float inner = outer * 0.4f;
        starPath.reset();
        for (int i = 0; i < 10; i++) {
            // Ten corners, 36 degrees apart, alternate outer and inner; starting at -90 degrees
            // puts the first point straight up, since y grows downward on a canvas.
            double angle = Math.toRadians(-90 + 36 * i);
            float radius = i % 2 == 0 ? outer : inner;
            float x = (float) (radius * Math.cos(angle));
            float y = (float) (radius * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < NUM_STARS; i++) {
            canvas.save();
            canvas.translate(getPaddingLeft() + cellWidth * (i + 0.5f), centerY);
            // With a whole rating of 3, stars 0, 1 and 2 are filled.
            if (i < rating) {
                canvas.drawPath(starPath, fillPaint);
            }
            // The outline is drawn after the fill so it sits on top in every cell.
            canvas.drawPath(starPath, strokePaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                cancelAnimation();
                float width = getWidth() - getPaddingLeft() - getPaddingRight();
                if (width > 0) {
                    // A touch anywhere on a star selects it, e.g. 30% of the way across gives 2.
                    float fraction = (event.getX() - getPaddingLeft()) / width;
                    // A touch left of the stars gives a negative fraction and one right of them
                    // gives more than 5; applyRating clamps both, to 0 and 5.
                    applyRating((float) Math.ceil(fraction * NUM_STARS), true);
                }
                return true;
        }
        // Other actions, such as cancel, get View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Fills the stars one after another from none up to the target, from code.
     */
    public class RatingAnimationBuilder {
        /**
         * 0 by default, which makes ValueAnimator play the run once.
         */
        private int repeatCount;
        private Interpolator interpolator;
        /**
         * Defaults to all five stars, so a plain start() fills the whole bar.
         */
        private float ratingTarget = NUM_STARS;

        public RatingAnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public RatingAnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public RatingAnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public void start() {
            cancelAnimation();
            // The animation starts at 0, so each run first empties the bar before filling it.
            animator = ValueAnimator.ofFloat(0, ratingTarget);
            // Under a second, so the fifth star shows before ExitActivity's hand resets the bar at
            // 800 ms.
            animator.setDuration(700);
            animator.setRepeatCount(repeatCount);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // applyRating rounds each animated value, so the stars fill one whole star at a time,
            // reported with fromUser false; the listener is called on every frame, not only when a
            // star is added.
            animator.addUpdateListener(animation -> applyRating((float) animation.getAnimatedValue(), false));
            animator.start();
        }
    }
}
