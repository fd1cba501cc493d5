// Stand-in for the unserved library xyz.hanks:small-bang: a frame around one child (the heart)
// whose likeAnimation() draws an expanding, fading ring and pops the child back to full size.
package xyz.hanks.library.bang;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SmallBangView extends FrameLayout {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress = -1f;

    public SmallBangView(Context context) {
        this(context, null);
    }

    public SmallBangView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallBangView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring colour is fixed here and no attributes are read from attrs, whereas the
        // published small-bang view takes its circle and dot colours from XML attributes.
        ringPaint.setColor(Color.parseColor("#E53935"));
    }

    public void likeAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            float scale = 0.3f + 0.7f * Math.min(1f, progress * 2f);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            if (progress >= 1f) {
                progress = -1f;
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (progress < 0f) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        ringPaint.setStrokeWidth(Math.max(1f, maxRadius * 0.25f * (1f - progress)));
        ringPaint.setAlpha((int) (255 * (1f - progress)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * progress, ringPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
