/*
 * A RatingBar that applies the rating only when a finger lifts from the visible bar and then shows
 * a thank-you toast, with a warmer message for ratings above 3.5.
 */
package com.pelromex.receipts.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

public class FeedbackRatingBar extends RatingBar {

    public FeedbackRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Falls back to the platform rating bar style attribute as the default style.
     */
    public FeedbackRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ratingBarStyle);
    }

    public FeedbackRatingBar(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = true;
        // Down and move events are consumed without reaching RatingBar, so the rating changes only
        // on lift. For example, 4.0 gets the longer message, while exactly 3.5 gets the plain one.
        if ((this.getVisibility() == View.VISIBLE) && (event.getAction() == MotionEvent.ACTION_UP)) {
            super.onTouchEvent(event);
            float ratingValue = getRating();

            String feedbackMessage = "Thank you for providing your feedback";
            if (ratingValue > 3.5) {
                feedbackMessage = "Glad to hear you had a good experience! Thanks for providing your feedback.";
            }

            Toast toast = Toast.makeText(getContext(), feedbackMessage, Toast.LENGTH_LONG);
            toast.show();
            // After a lift it returns false; any other event, or any event on a hidden bar,
            // returns true.
            retval = false;
        }
        return retval;
    }

}
