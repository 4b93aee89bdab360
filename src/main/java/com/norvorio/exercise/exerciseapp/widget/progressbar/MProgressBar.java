package com.norvorio.exercise.exerciseapp.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal timer bar of the exercise screen: a background bar, the progress (0..100 percent of
 * the width) in the primary colour and, when text drawing is on, the sentence and the remaining
 * time centred on it.
 */
public class MProgressBar extends View {

    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFE0E0E0;
    private static final int DEFAULT_PRIMARY_PROGRESS_COLOR = 0xFF4CAF50;
    private static final int TEXT_COLOR = 0xFF333333;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPrimaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mDrawText = false;
    private int mProgress = 0;
    private String mTimerSentence = "";
    private int mRemainTime = 0;

    public MProgressBar(Context context) {
        super(context);
        init();
    }

    public MProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(DEFAULT_BACKGROUND_COLOR);
        mPrimaryPaint.setStyle(Paint.Style.FILL);
        mPrimaryPaint.setColor(DEFAULT_PRIMARY_PROGRESS_COLOR);
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getWidth() - getPaddingRight();
        final int bottom = getHeight() - getPaddingBottom();
        // Nothing is drawn when padding leaves no room, for example at zero size before layout.
        if (right <= left || bottom <= top) {
            return;
        }

        canvas.drawRect(left, top, right, bottom, mBackgroundPaint);

        // Example: a 200 px inner width at 45 percent ends the bar 90 px past left.
        final float progressRight = left + (right - left) * mProgress / 100f;
        canvas.drawRect(left, top, progressRight, bottom, mPrimaryPaint);

        if (mDrawText) {
            String text = mTimerSentence;
            // A remaining time of 0 (finished, or no timer) is not shown.
            if (mRemainTime > 0) {
                // Example: sentence "Rest" and 12 give "Rest  12"; an empty sentence shows only
                // "12".
                text = text.isEmpty() ? String.valueOf(mRemainTime) : text + "  " + mRemainTime;
            }
            if (!text.isEmpty()) {
                // The text height follows the bar: half of its inner height.
                mTextPaint.setTextSize((bottom - top) * 0.5f);
                final float x = (left + right) / 2f;
                // Shifting the baseline by half of ascent plus descent centres the glyphs
                // vertically.
                final float y = (top + bottom) / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
                canvas.drawText(text, x, y, mTextPaint);
            }
        }
    }

    public void setDrawText(boolean drawText) {
        mDrawText = drawText;
        invalidate();
    }

    /**
     * Clamped to 0..100.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setTimerSentence(String timerSentence) {
        // Null is stored as empty so onDraw can call isEmpty without a check.
        mTimerSentence = timerSentence != null ? timerSentence : "";
        invalidate();
    }

    public void setPrimaryProgressColor(int color) {
        mPrimaryPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the colour of the bar behind the progress (the exercise screen calls this); the view's
     * own background is left as the layout gives it.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setRemainTime(int remainTime) {
        // Negative values are kept but drawn like 0.
        mRemainTime = remainTime;
        invalidate();
    }
}
