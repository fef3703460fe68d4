package device;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's microphone (a Robolectric shadow of android.media.MediaRecorder): from start to stop it records silence
 * into the output file the app set (a path, File or descriptor), in the output format the app asked for: AMR-NB
 * ({@code #!AMR}, 12.2 kbit/s frames), AMR-WB ({@code #!AMR-WB}, 23.85 kbit/s frames), 20 ms a frame, or AAC in ADTS
 * frames of 1024 samples at the sampling rate set (8000 Hz unless set). No app logic.
 */
@Implements(MediaRecorder.class)
public class PhoneMicrophone extends ShadowMediaRecorder {

	/** A silent AAC-LC mono raw data block: an empty single channel element (global gain 160, no bands), then END. */
	private static final byte[] AAC_SILENCE = {0x01, 0x40, 0x20, 0x07};
	private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	@RealObject
	private MediaRecorder recorder;
	private long started = -1;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = System.nanoTime();
	}

	@Implementation
	@Override
	protected void stop() {
		long ms = started < 0 ? 0 : (System.nanoTime() - started) / 1_000_000;
		started = -1;
		super.stop();
		try {
			write(ms);
		} catch (IOException e) {
			throw new IllegalStateException("the recording could not be written", e);
		}
	}

	private void write(long ms) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (getOutputFormat()) {
		case MediaRecorder.OutputFormat.AMR_NB:
			out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
			frames(out, ms / 20, 7, 31);
			break;
		case MediaRecorder.OutputFormat.AMR_WB:
			out.write("#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII));
			frames(out, ms / 20, 8, 60);
			break;
		case MediaRecorder.OutputFormat.AAC_ADTS:
			int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
			int index = 0;
			while (index < AAC_RATES.length - 1 && AAC_RATES[index] > rate) {
				index++;
			}
			int length = 7 + AAC_SILENCE.length;
			for (long i = ms * AAC_RATES[index] / 1000 / 1024; i > 0; i--) {
				// ADTS header: sync, MPEG-4, no CRC; AAC LC, the rate's index, mono; the frame's length; buffer fullness VBR
				out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | index << 2), (byte) (0x40 | length >> 11),
						(byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
				out.write(AAC_SILENCE);
			}
			break;
		default:
			System.out.println("  the phone's microphone records no output format " + getOutputFormat());
			return;
		}
		FileDescriptor fd = ReflectionHelpers.getField(recorder, "mFd");
		File file = ReflectionHelpers.getField(recorder, "mFile");
		try (OutputStream to = fd != null ? new FileOutputStream(fd)
				: new FileOutputStream(file != null ? file : new File(getOutputPath()))) {
			out.writeTo(to);
		}
	}

	/** AMR frames of a mode (the frame's header byte, then its payload of zero bits: no signal). */
	private static void frames(ByteArrayOutputStream out, long count, int mode, int payload) {
		byte[] frame = new byte[1 + payload];
		frame[0] = (byte) (mode << 3 | 0x04);
		for (long i = 0; i < count; i++) {
			out.write(frame, 0, frame.length);
		}
	}
}
