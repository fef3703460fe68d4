package com.selnedor.ui.customviews;

import java.io.File;
import java.io.IOException;

import android.media.MediaRecorder;

import com.selnedor.util.NoticeLogger;

/**
 * Records a voice note from the microphone to an AMR file and reports the loudness while it runs.
 */
public class VoiceRecorder {

	/** getMaxAmplitude (0..32767) over this gives the 0..12 volume levels of the chat screen. */
	private static final double AMPLITUDE_PER_LEVEL = 2700.0;

	private MediaRecorder mRecorder;

	/** Starts recording into dir + name; dir ends with "/". */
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
			NoticeLogger.info("voice recording failed: " + e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was taken; the file is empty
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** Loudness since the last call, as a level from 0 to 12. */
	public double getVolume() {
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude() / AMPLITUDE_PER_LEVEL;
	}
}
