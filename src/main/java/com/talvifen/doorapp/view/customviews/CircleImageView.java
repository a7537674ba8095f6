/*
 * Draws its image as a center-cropped disc, with an optional fill color behind it and an optional
 * ring around it. The constructor reads the border width, the overlay flag and the colors from the
 * CircleImageView styleable attributes. onDraw works out the radius from the size inside the
 * padding and paints the background, the image and the border in that order.
 */
package com.talvifen.doorapp.view.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talvifen.doorapp.R;

/**
 * 圆形头像
 */
public class CircleImageView extends ImageView {

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * Border width in pixels, from civ_border_width, defaulting to 0, which means no ring.
     */
    private int mBorderWidth;
    /**
     * When true, the image fills the whole circle and the ring is drawn over its edge; when false,
     * the image shrinks by the border width.
     */
    private boolean mBorderOverlay;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        mBorderOverlay = a.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK));
        int background = a.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT);
        // civ_circle_background_color wins; failing that, civ_fill_color is used, and failing both
        // the fill is transparent.
        mBackgroundPaint.setColor(a.getColor(R.styleable.CircleImageView_civ_circle_background_color, background));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is set by the shorter side inside the padding, while the center stays at the
        // middle of the full view.
        float outer = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // For a 100x80 view with no padding and a 4px border, outer is 40, so the radius is 36, or
        // 40 with overlay.
        float radius = mBorderOverlay ? outer : outer - mBorderWidth;
        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);
        Bitmap bitmap = getBitmap(getDrawable());
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Scales the shorter side of the bitmap to the diameter (center crop). A 200x100
            // bitmap with a radius of 36 gets a scale of 0.72, becoming 144x72.
            float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
            mShaderMatrix.setScale(scale, scale);
            // The offset puts the middle of the scaled bitmap on the view's center, cutting off
            // the longer side equally at both ends.
            mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(mShaderMatrix);
            mBitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, mBitmapPaint);
        }
        if (mBorderWidth > 0) {
            // The stroke is centered half a width inside outer, so it covers the band from outer
            // minus the width up to outer: 36 to 40 in the example above.
            canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable hands back its own bitmap; any other drawable is drawn into a new
        // bitmap on every call.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, which report -1, get at least 2x2 pixels, so the
        // bitmap has a valid size.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
