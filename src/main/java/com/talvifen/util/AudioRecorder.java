package com.talvifen.util;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice note (AMR) into a file and reports the input level while recording.
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private MediaRecorder mRecorder = null;

    /** Starts recording into dir + name; the directory is created when missing. */
    public void start(String dir, String name) {
        if (mRecorder != null) {
            return;
        }
        new File(dir).mkdirs();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(dir + name);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot record " + dir + name, e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "stop without data", e);
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** Input level 0..~15 (the last peak amplitude scaled down), 0 when not recording. */
    public double getAmplitude() {
        return mRecorder == null ? 0 : mRecorder.getMaxAmplitude() / 2700.0;
    }
}
