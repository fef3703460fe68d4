package com.selnedor.ui.customviews;

import com.talvifen.util.AudioRecorder;

/**
 * Records a voice note from the microphone to an AMR file and reports the loudness while it runs: the app's
 * AudioRecorder, under the name and volume call that the chat screen uses.
 */
public class VoiceRecorder extends AudioRecorder {

	/** Loudness since the last call, as a level from 0 to 12. */
	public double getVolume() {
		return getAmplitude();
	}
}
