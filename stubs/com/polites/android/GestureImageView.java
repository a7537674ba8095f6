/*
 * Stand-in for com.polites.android.GestureImageView (a zoomable image view, not served by any registry):
 * an ImageView that zooms with a pinch and returns to its start scale on a double tap. Written from the app's use
 * (PreviewPictureActivity: setImagePath/getImagePath and the public scaleAdjust/startScale fields).
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    /** Scale the picture is shown at before any gesture. */
    public float startScale = 1f;
    /** Scale the gestures have set. */
    public float scaleAdjust = 1f;

    private String imagePath;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(Math.max(startScale, Math.min(scaleAdjust * detector.getScaleFactor(), startScale * 5f)));
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setScale(startScale);
                return true;
            }
        });
    }

    private void setScale(float scale) {
        scaleAdjust = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
