/*
 * Extends the photo page so the same shutter button toggles video recording when isVideo is set
 * and takes photos otherwise. It borrows the parent's open camera and preview surface. Recording
 * unlocks the camera and hands it to a MediaRecorder, and releaseRecorder locks it again. A
 * non-null mRecorder marks recording in progress. onPause discards an unfinished file before the
 * parent releases the camera.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.Toast;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.constant.SPConstants;

import java.io.File;

/**
 * Video page of QPIMediaActivity: the camera page whose shutter, once setIsVideo(true), starts and stops a
 * recording (.mp4 in the app's file folder), handed back to the caller as fileType 275 with "mediapath".
 */
public class VideoFragment extends QPICameraFragment {

    /**
     * Read on each shutter tap and once in onCreateView for the chronometer, so set it before the
     * view is created.
     */
    private boolean isVideo;
    private MediaRecorder mRecorder;
    private String mVideoPath;
    private Chronometer mChronometer;

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        // The timer is shown only in video mode.
        mChronometer.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    protected void onShutter() {
        if (!isVideo) {
            super.onShutter();
        } else if (mRecorder == null) {
            // With nothing recording, this tap starts; a failed start leaves mRecorder null, so
            // the next tap retries.
            startRecording();
        } else {
            stopRecording();
            Intent result = new Intent();
            result.putExtra(SPConstants.FILE_TYPE, SPConstants.REQUEST_VIDEO);
            result.putExtra("mediapath", mVideoPath);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    private void startRecording() {
        // With no open camera there is nothing to record from, and the tap does nothing.
        if (mCamera == null) {
            return;
        }
        mVideoPath = new File(PublicUtil.getAppFile(getActivity()), "VID_" + System.currentTimeMillis() + ".mp4")
                .getAbsolutePath();
        try {
            // The camera must be unlocked before setCamera so MediaRecorder can take it over;
            // releaseRecorder locks it again.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            // Sources come before setOutputFormat, and encoders, orientation hint and output file
            // come after it, then prepare and start; MediaRecorder throws on another order.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Matches the parent's 90-degree preview rotation.
            mRecorder.setOrientationHint(90);
            mRecorder.setOutputFile(mVideoPath);
            if (mHolder != null) {
                // Keeps the live picture on the existing surface while recording; skipped when the
                // surface is gone.
                mRecorder.setPreviewDisplay(mHolder.getSurface());
            }
            mRecorder.prepare();
            mRecorder.start();
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Release also relocks the camera, which covers an unlock that succeeded before a
            // later step threw.
            releaseRecorder();
            Toast.makeText(getActivity(), R.string.ebei_camera_error_happen, Toast.LENGTH_LONG).show();
        }
    }

    private void stopRecording() {
        try {
            // stop() can throw when no data was captured yet; the catch lets the timer stop and
            // the camera be relocked.
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mChronometer.stop();
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        // Relocks whenever a camera is open, even if no recorder existed.
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    @Override
    public void onPause() {
        if (mRecorder != null) {
            // Must run before super.onPause: the recorder has to stop and return the camera before
            // the parent releases it, and the partial file is deleted.
            stopRecording();
            new File(mVideoPath).delete();
        }
        super.onPause();
    }
}
