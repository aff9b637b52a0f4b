/*
 * Extends Android's CountDownTimer to show the remaining whole seconds in an optional TextView on
 * each tick and to call an optional ITickFinish callback when the countdown ends. setTextView and
 * setmITickFinish should be called before start(), because ticks and the finish are ignored while
 * those fields are null.
 */
package com.minovex.learnings;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class LearningsCountDownTimer extends CountDownTimer {

    private ITickFinish mITickFinish;
    private TextView textView;

    public LearningsCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * Styles the view at once with a translucent dark background and translucent white, bold,
     * centred 12dip text; a null argument throws NullPointerException on the first call.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
        this.textView.setBackgroundColor(Color.parseColor("#3f000000"));
        this.textView.setTextColor(Color.parseColor("#b2ffffff"));
        this.textView.setTypeface(Typeface.DEFAULT_BOLD);
        this.textView.setGravity(Gravity.CENTER);

        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }

    public void setmITickFinish(ITickFinish mITickFinish) {
        this.mITickFinish = mITickFinish;
    }

    @Override
    public void onFinish() {
        // Without a callback, the end of the countdown has no visible effect.
        if (mITickFinish != null) {
            mITickFinish.onTickFinish();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onTick(long millisUntilFinished) {
        if (textView != null) {
            // Integer division truncates, so 4999 ms left shows "4" and anything under 1000 ms
            // shows "0".
            String text = millisUntilFinished / 1000 + "";
            textView.setText(text);
            // Raised on every tick so the number stays above its sibling views.
            textView.bringToFront();
        }
    }

    public interface ITickFinish {
        void onTickFinish();
    }
}
