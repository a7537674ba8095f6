/*
 * Draws a circular percentage ring in place of normal TextView text: a gray full ring, a blue arc
 * for mRate out of 100, a title above the centre and the percent value below it. The view's size
 * is captured once by a global layout listener into defaultWidth/defaultHeight, and all drawing
 * uses those fields. Until a non-zero width is measured, everything is drawn around (0,0). setRate
 * and setTitle store values and invalidate to redraw.
 */
package com.talvifen.doorapp.view.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

public class RoundPercentTextView extends TextView {

    private Context mContext;
    private int mBorderThickness = 0;
    /**
     * Opaque ARGB colour used when the XML attribute for border colour is absent.
     */
    private int defaultColor = 0xFFFF0000;
    private int mBorderColor = 0;

    /**
     * Extra inset between the view edge and the ring. init sets it to 2dp when it is still zero.
     */
    private int mOutsideRadiusDelta = 0;
    /**
     * Zero until the first layout with a non-zero measured width. The zero width also tells
     * setVisibility whether the layout listener is still needed.
     */
    private int defaultWidth = 0;
    private int defaultHeight = 0;


    private Float mRate=0f;

    private String mTitle;

    public RoundPercentTextView(Context context) {
        super(context);
        mContext = context;
        init(context);

    }

    public RoundPercentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setCustomAttributes(attrs);
        init(mContext);
    }

    public RoundPercentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomAttributes(attrs);
        init(mContext);
    }

    private void setCustomAttributes(AttributeSet attrs) {
        // Reads index 0 as border colour and index 1 as thickness (default 2dp) from the
        // RoundPercentImage styleable.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RoundPercentImage);
        mBorderThickness = a.getDimensionPixelSize(1, ViewUtil.dp2px(mContext, 2));
        mBorderColor = a.getColor(0, defaultColor);
    }


    private void init(Context context) {

        if (mOutsideRadiusDelta == 0) {
            mOutsideRadiusDelta = ViewUtil.dp2px(mContext, 2);
        }
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Showing the view re-registers the listener only if the size was never captured. Any
        // other visibility removes it.
        if (visibility == VISIBLE) {
            if (defaultWidth == 0) {
                getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
            }
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is not called, so TextView's own text is not drawn. Example: width 100,
        // border 4, delta 2 gives radius 50-2-2=46 and a gray stroke of 4+4=8, spanning 42–50 from
        // the centre. The blue arc, 4 wide at the same radius, sits inside it.
        Paint paint = getCroppedRoundPaint();
        paint.setColor(getResources().getColor(R.color.ebei_divider_gray));
        paint.setStrokeWidth(mBorderThickness + mOutsideRadiusDelta * 2);
        canvas.drawCircle(defaultWidth / 2, defaultWidth / 2, defaultWidth / 2 - mBorderThickness / 2 - mOutsideRadiusDelta, paint);
        drawCircleBorder(canvas);


    }

    public Paint getCroppedRoundPaint() {

        // Each call builds a fresh stroked, anti-aliased paint, so callers may restyle it freely.
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.ebei_blue));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setPathEffect(null);
        paint.setStrokeWidth(mBorderThickness);
        return paint;
    }

    private int radius;

    private void drawCircleBorder(Canvas canvas) {

        Paint paint = getCroppedRoundPaint();

        radius = defaultWidth / 2 - mBorderThickness / 2 - mOutsideRadiusDelta;

        // The sweep starts at 270° (top) and runs clockwise over mRate*360/100 degrees, truncated
        // to int. For example, 25 gives 90°, and 33.3 gives 119.88, which becomes 119.
        if (mRate>=0 && mRate <=100) {
            RectF oval = new RectF(defaultWidth/2-radius,defaultHeight/2-radius,defaultWidth/2+radius,defaultHeight/2+radius);
            canvas.drawArc(oval, 270, (int) (mRate * 360 / 100), false, paint);

        }

        // The same paint is switched to fill mode for text.
        paint.setTextSize(getResources().getDimension(R.dimen.ebei_common_text_size));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.ebei_text_common));
        // The text box width is the radius minus 10dp. The title box height is the text height
        // plus 10 px, ending at the vertical centre.
        int textMarking = radius - ViewUtil.dp2px(mContext, 10);
        int height = (int) ViewUtil.getTextHeight(paint)+10;

        RectF rect = new RectF((defaultWidth - textMarking) / 2, defaultHeight / 2 - height, (defaultWidth + textMarking) / 2, defaultHeight / 2);
        if(!StringUtil.isStringNullOrEmpty(mTitle)) {
            Point p = ViewUtil.getCenterTextPonit(rect, paint, mTitle);
            canvas.drawText(mTitle, p.x, p.y, paint);
        }

        // Accepts values from just above -1 to just below 101, a wider range than the arc check
        // above.
        if (mRate > -1 && mRate < 101) {
            // The label is mRate + "%", so Float formatting applies: 25f shows as "25.0%".
            int textMarkingRate = ViewUtil.dp2px(mContext, 5);
            paint.setColor(getResources().getColor(R.color.ebei_blue));
            paint.setTextSize(getResources().getDimension(R.dimen.ebei_common_small_text_size));
            int rateHeight = (int) ViewUtil.getTextHeight(paint) + textMarkingRate;
            // With no title, the percent box is centred vertically. Otherwise it starts 5dp below
            // the centre, under the title.
            if (StringUtil.isStringNullOrEmpty(mTitle)) {
                rect = new RectF((defaultWidth - textMarking) / 2, (defaultHeight - rateHeight) / 2, (defaultWidth + textMarking) / 2, (defaultHeight + rateHeight) / 2);
                Point ratePoint = ViewUtil.getCenterTextPonit(rect, paint, mRate + "%");
                canvas.drawText(mRate + "%", ratePoint.x, ratePoint.y, paint);
            } else {
                rect = new RectF((defaultWidth - textMarking) / 2, (defaultHeight) / 2 + textMarkingRate, (defaultWidth + textMarking) / 2, defaultHeight / 2 + rateHeight + textMarkingRate);
                Point ratePoint = ViewUtil.getCenterTextPonit(rect, paint, mRate + "%");
                canvas.drawText(mRate + "%", ratePoint.x, ratePoint.y, paint);
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // A zero width means layout has not happened yet, so the listener stays registered.
            // The defaultWidth guard makes the size capture happen once, followed by a redraw.
            int width = getMeasuredWidth();
            if (width != 0) {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            if (defaultWidth == 0 && width !=0) {
                defaultWidth = width;
                defaultHeight =getMeasuredHeight();
                invalidate();
            }
        }

    };

    /**
     * Expected range is 0–100. Values outside it skip the arc, and those beyond -1/101 also skip
     * the label.
     */
    public void setRate(Float rate) {

        mRate=rate;
        invalidate();
    }
    public void setTitle(String s){
        mTitle=s;
        invalidate();
    }
}
