/*
 * Draws a red rounded badge holding a count at the top-right corner of a target view. bindTarget
 * wraps the target in a BadgeContainer, or reuses the one already around it, and adds the badge on
 * top as a full-size sibling, so onDraw can place the badge from its own width. setBadgeNumber
 * turns the count into text, where null means nothing is drawn. setGravityOffset moves the badge
 * in from the corner, and both setters redraw at once.
 */
package com.talvifen.library.ui.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * 红色数字角标。bindTarget 把目标 View 换成一个 FrameLayout，目标和角标都放在里面，角标画在右上角。
 */
public class QBadgeView extends View implements Badge {

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();
    private String mBadgeText;
    private float mOffsetX;
    private float mOffsetY;
    /**
     * Padding is 5 dp, converted once here. It widens the text box on each side and is added to
     * the height.
     */
    private final float mPadding;
    private View mTargetView;

    public QBadgeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mPadding = 5 * density;
        mBadgePaint.setColor(Color.parseColor("#E53935"));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(11 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Matching the parent makes this view cover the whole container, so getWidth in onDraw is
        // the container's width.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public Badge bindTarget(View target) {
        if (target == null) {
            return this;
        }
        // Detach first, since a view can have only one parent. Binding again moves the badge to
        // the new target.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewParent parent = target.getParent();
        // A target already wrapped by an earlier bind keeps its container, so wrappers are not
        // nested.
        if (parent instanceof BadgeContainer) {
            ((BadgeContainer) parent).addView(this);
        } else if (parent instanceof ViewGroup) {
            ViewGroup targetParent = (ViewGroup) parent;
            // The container takes the target's index and layout params, so the surrounding layout
            // is unchanged.
            int index = targetParent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            targetParent.removeView(target);
            BadgeContainer container = new BadgeContainer(getContext());
            targetParent.addView(container, index, targetParams);
            container.addView(target);
            container.addView(this);
        }
        mTargetView = target;
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1;
        mOffsetX = offsetX * scale;
        mOffsetY = offsetY * scale;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        if (badgeNum <= 0) {
            mBadgeText = null;
        } else if (badgeNum > 99) {
            mBadgeText = "99+";
        } else {
            mBadgeText = String.valueOf(badgeNum);
        }
        invalidate();
        return this;
    }

    /** 角标宽度（px），不显示时为 0 */
    public float getBadgeViewWidth() {
        if (mBadgeText == null) {
            return 0;
        }
        float height = getBadgeViewHeight();
        // The badge is at least as wide as it is tall, so one digit gives a circle and longer text
        // gives a pill.
        return Math.max(height, mTextPaint.measureText(mBadgeText) + mPadding * 2);
    }

    private float getBadgeViewHeight() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return fm.descent - fm.ascent + mPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBadgeText == null) {
            return;
        }
        float width = getBadgeViewWidth();
        float height = getBadgeViewHeight();
        // The right edge moves left by mOffsetX and the top moves down by mOffsetY.
        float right = getWidth() - mOffsetX;
        float top = mOffsetY;
        mBadgeRect.set(right - width, top, right, top + height);
        canvas.drawRoundRect(mBadgeRect, height / 2, height / 2, mBadgePaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The baseline is the centre minus half of ascent plus descent, which centres the glyphs
        // vertically in the rect.
        canvas.drawText(mBadgeText, mBadgeRect.centerX(),
                mBadgeRect.centerY() - (fm.ascent + fm.descent) / 2, mTextPaint);
    }

    /** 放目标 View 和角标的容器 */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
            // Turning off clipping lets the badge draw past its bounds, for example with negative
            // offsets.
            setClipChildren(false);
        }
    }
}
