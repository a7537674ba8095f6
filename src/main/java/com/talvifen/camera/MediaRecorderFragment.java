/*
 * Drives a two-tap voice recorder. The first tap on the start button creates a MediaRecorder that
 * writes AMR narrowband microphone audio to a new file. The next tap stops it and finishes the
 * activity with that file's path. A non-null mRecorder is the one flag for "recording in
 * progress", and onClick, cancelRecording and onKeyDown all read it. Exit, back while recording
 * and onPause all go through cancelRecording, which stops and releases the recorder and deletes
 * the partial file.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.OnInitializeListener;
import com.talvifen.library.constant.SPConstants;

import java.io.File;

/**
 * Voice page of QPIMediaActivity (and MediaRecorderActivity): records from the microphone (.amr in the app's file
 * folder) and hands the recording back to the caller as fileType 276 with "mediapath".
 */
public class MediaRecorderFragment extends Fragment implements View.OnClickListener {

    /**
     * Told onFinished on each onResume; a listener set after onResume hears nothing until the next
     * resume.
     */
    private OnInitializeListener mOnInitializeListener;
    private MediaRecorder mRecorder;
    /**
     * Absolute path of the current or last recording, set at each start and read when the result
     * is built or the partial file is deleted.
     */
    private String mVoicePath;
    private Chronometer mChronometer;
    private Button mStart;

    public void setOnInitializeListener(OnInitializeListener listener) {
        mOnInitializeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ebei_fragment_recorder, container, false);
        mChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        mStart = (Button) view.findViewById(R.id.start);
        mStart.setOnClickListener(this);
        view.findViewById(R.id.exit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOnInitializeListener != null) {
            mOnInitializeListener.onFinished();
        }
    }

    @Override
    public void onClick(View v) {
        // Exit cancels first, so a recording in progress is stopped and its file deleted before
        // RESULT_CANCELED is set.
        if (v.getId() == R.id.exit) {
            cancelRecording();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        } else if (mRecorder == null) {
            startRecording();
        } else {
            stopRecording();
            Intent result = new Intent();
            result.putExtra(SPConstants.FILE_TYPE, SPConstants.REQUEST_VOICE);
            result.putExtra("mediapath", mVoicePath);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    private void startRecording() {
        // Names the file by the current time in milliseconds, as VOC_<millis>.amr, inside the
        // folder PublicUtil.getAppFile returns.
        mVoicePath = new File(PublicUtil.getAppFile(getActivity()), "VOC_" + System.currentTimeMillis() + ".amr")
                .getAbsolutePath();
        try {
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and output
            // file, then prepare before start; a call out of order throws and lands in the catch.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mVoicePath);
            mRecorder.prepare();
            mRecorder.start();
            // Rebasing to now makes the chronometer count from zero for this recording.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
            mStart.setText(R.string.ebei_recording_stop);
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing and nulling the recorder on any failure lets the next tap try a fresh
            // start.
            releaseRecorder();
            Toast.makeText(getActivity(), R.string.ebei_camera_error_happen, Toast.LENGTH_LONG).show();
        }
    }

    private void stopRecording() {
        try {
            // stop() can throw a RuntimeException, for example when no audio was captured yet; the
            // catch lets the chronometer stop and the recorder be released anyway.
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mChronometer.stop();
        releaseRecorder();
    }

    private void releaseRecorder() {
        // The null check lets this run when nothing is recording; nulling the field marks the page
        // idle again.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** A recording in progress is dropped. */
    private void cancelRecording() {
        if (mRecorder != null) {
            stopRecording();
            // The partial file is removed and the button label goes back to its idle text.
            new File(mVoicePath).delete();
            mStart.setText(R.string.ebei_recording);
        }
    }

    /** Back while recording drops the recording; back otherwise leaves the screen. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; returning false reports any other key as not handled.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (mRecorder != null) {
            cancelRecording();
        } else {
            getActivity().finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Leaving the page while recording discards the recording instead of keeping a
        // half-written file.
        cancelRecording();
        super.onPause();
    }
}
