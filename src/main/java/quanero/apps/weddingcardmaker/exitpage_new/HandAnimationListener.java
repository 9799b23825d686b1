/*
 * Loops the rating demo in the exit activity's rate dialog. When the hand animation ends and the
 * user has not rated, it fills the bar to five stars, hides the hand, and 800 ms later resets the
 * bar and replays the hand, which ends again and repeats the cycle. It works through the
 * activity's package-private rating, ratingBar, handImage, handAnimation and handAnimHandler
 * fields.
 */
package quanero.apps.weddingcardmaker.exitpage_new;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import quanero.apps.weddingcardmaker.SimpleRatingBar;

class HandAnimationListener implements Animation.AnimationListener {
    final ExitActivity activity;

    HandAnimationListener(ExitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Once onRatingChanged stores a non-zero rating, the next end of the hand animation
            // stops the cycle.
            if (this.activity.rating == 0) {
                SimpleRatingBar.RatingAnimationBuilder builder = this.activity.ratingBar.getAnimationBuilder();
                builder.setRepeatCount(0);
                builder.setInterpolator(new LinearInterpolator());
                builder.setRatingTarget(5);
                builder.start();
                this.activity.handImage.setVisibility(View.INVISIBLE);
                // Posted on the activity's handler so resetHandAnimation or onDestroy can cancel
                // this restart.
                this.activity.handAnimHandler.postDelayed(() -> {
                    this.activity.ratingBar.setRating(0);
                    this.activity.handImage.startAnimation(this.activity.handAnimation);
                    this.activity.handImage.setVisibility(View.VISIBLE);
                }, 800);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
