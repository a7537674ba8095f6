/*
 * Runs the photo capture screen. The camera is opened in onResume and released in onPause, and the
 * preview starts only once both the camera and the SurfaceHolder exist, whichever arrives last.
 * Each shutter tap writes the JPEG bytes to a new file and opens QPIPicturePreviewActivity with
 * it. When that activity returns, the page either finishes with all collected paths or resumes the
 * preview. The paths live in one preference string under PHOTOS_KEY, joined by
 * QPIPicturePreviewActivity.FILE_PATH_SEPARATOR; this fragment only resets, counts, splits and
 * clears that string. mCamera, mHolder, startPreview and onShutter are protected, so VideoFragment
 * reuses them.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.OnInitializeListener;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Photo page of QPIMediaActivity: camera preview and shutter. Each photo goes to QPIPicturePreviewActivity for
 * drawing; the kept photos collect in the "PHOTOS_KEY" preference and are handed back to the caller as fileType 274
 * with the "PHOTOS_KEY" list.
 */
public class QPICameraFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Request code for the preview activity; onActivityResult ignores every other code.
     */
    private static final int REQUEST_PREVIEW = 280;

    private OnInitializeListener mOnInitializeListener;
    /**
     * Non-null only between a successful open in onResume and onPause; null makes startPreview,
     * onShutter and both gesture handlers do nothing.
     */
    protected Camera mCamera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so it is non-null only while the
     * preview surface exists.
     */
    protected SurfaceHolder mHolder;
    private View mUse;
    private TextView mUseCount;
    /**
     * True from a shutter tap until the preview activity returns or the file write fails; blocks a
     * second takePicture during that time.
     */
    private boolean isTaking;

    public void setOnInitializeListener(OnInitializeListener listener) {
        mOnInitializeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new capture session starts with no photos; a restored one keeps the photos taken.
        if (savedInstanceState == null) {
            SPManager.getInstance(getActivity()).put(SPConstants.PHOTOS_KEY, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ebei_fragment_camera, container, false);
        ((SurfaceView) view.findViewById(R.id.surface)).getHolder().addCallback(this);
        view.findViewById(R.id.start).setOnClickListener(this);
        view.findViewById(R.id.exit).setOnClickListener(this);
        mUse = view.findViewById(R.id.view_use);
        mUse.setOnClickListener(this);
        mUseCount = (TextView) view.findViewById(R.id.use_count);
        // Shows the count from the stored paths at once, so a restored session shows the photos it
        // already has.
        showPhotoCount();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none; startPreview then returns early.
            mCamera = Camera.open();
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // If opening throws, for example because the camera is in use, the page stays without
            // a camera, and the listener below is still told.
            Toast.makeText(getActivity(), R.string.ebei_camera_error_happen, Toast.LENGTH_LONG).show();
        }
        if (mOnInitializeListener != null) {
            mOnInitializeListener.onFinished();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here frees the camera while this page is hidden; onResume opens it again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    protected void startPreview() {
        // Called from onResume, surfaceCreated and onActivityResult; this check turns the call
        // into a no-op until both camera and surface are ready.
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            // Rotates the preview 90 degrees clockwise; VideoFragment uses the same 90 as its
            // orientation hint.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps later startPreview calls from binding a destroyed surface.
        mHolder = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                onShutter();
                break;
            case R.id.view_use:
                finishWithPhotos();
                break;
            case R.id.exit:
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    protected void onShutter() {
        // Ignored when there is no camera or a capture is already under way.
        if (mCamera == null || isTaking) {
            return;
        }
        isTaking = true;
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Each photo gets a new millisecond-stamped file in the app folder, as
                // IMG_<millis>.jpg.
                File file = new File(PublicUtil.getAppFile(getActivity()), "IMG_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the flag lets the user tap the shutter again after a failed write.
                    isTaking = false;
                    Toast.makeText(getActivity(), R.string.ebei_camera_error_happen, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), QPIPicturePreviewActivity.class);
                intent.putExtra("bitmap path extra", file.getAbsolutePath());
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with REQUEST_PREVIEW.
                startActivityForResult(intent, REQUEST_PREVIEW);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PREVIEW) {
            return;
        }
        // The capture cycle ends here whatever the result, so the shutter works again.
        isTaking = false;
        if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK hands back every path collected so far.
            finishWithPhotos();
        } else {
            // Another photo (RESULT_NEXT) or this one dropped: back to the preview.
            showPhotoCount();
            // If onPause already released the camera, mCamera is null here and onResume restarts
            // the preview instead.
            startPreview();
        }
    }

    private void finishWithPhotos() {
        // An empty stored list means there is nothing to return, so the page stays open;
        // showPhotoCount already hides the use button in that case.
        String picPaths = SPManager.getInstance(getActivity()).get(SPConstants.PHOTOS_KEY, "");
        if (StringUtil.isStringNullOrEmpty(picPaths)) {
            return;
        }
        // Cleared before finishing, so the stored list does not carry these paths past this
        // result.
        SPManager.getInstance(getActivity()).put(SPConstants.PHOTOS_KEY, "");
        Intent result = new Intent();
        result.putExtra(SPConstants.FILE_TYPE, SPConstants.REQUEST_CAMERA);
        result.putStringArrayListExtra(SPConstants.PHOTOS_KEY,
                new ArrayList<String>(Arrays.asList(picPaths.split(QPIPicturePreviewActivity.FILE_PATH_SEPARATOR))));
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private void showPhotoCount() {
        String picPaths = SPManager.getInstance(getActivity()).get(SPConstants.PHOTOS_KEY, "");
        // The empty check matters: splitting an empty string yields one empty element, which would
        // count as 1. Two paths joined by the separator count as 2.
        int count = StringUtil.isStringNullOrEmpty(picPaths) ? 0
                : picPaths.split(QPIPicturePreviewActivity.FILE_PATH_SEPARATOR).length;
        mUseCount.setText(String.valueOf(count));
        // The use button shows only when there is at least one photo to return.
        mUse.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** Tap to focus. */
    public void onSingleTapUp(MotionEvent e) {
        if (mCamera != null) {
            try {
                // A null callback starts focusing without waiting for the outcome; a failure
                // throws and is only logged.
                mCamera.autoFocus(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Pinch to zoom, one zoom step per scale event. */
    public void onScale(ScaleGestureDetector detector) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        // Example: zoom 5 with scale factor 1.2 gives 6. Zoom 0 with factor 0.8 gives -1, which
        // the next line clamps to 0. A step past getMaxZoom is clamped to the maximum.
        int zoom = parameters.getZoom() + (detector.getScaleFactor() > 1f ? 1 : -1);
        parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        // getParameters returns a copy, so the new zoom takes effect only when written back here.
        mCamera.setParameters(parameters);
    }
}
