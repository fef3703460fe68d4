package device;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's microphone (a Robolectric shadow of android.media.MediaRecorder): from start to stop it records silence
 * into the output file the app set (a path, File or descriptor), in the output format the app asked for: AMR-NB
 * ({@code #!AMR}, 12.2 kbit/s frames), AMR-WB ({@code #!AMR-WB}, 23.85 kbit/s frames), 20 ms a frame, AAC in ADTS
 * frames of 1024 samples at the sampling rate set (8000 Hz unless set), or a 3GP/MP4 file of one sound track of these
 * (AMR-NB unless the encoder set says otherwise). It records no video. No app logic.
 */
@Implements(MediaRecorder.class)
public class PhoneMicrophone extends ShadowMediaRecorder {

	/** A silent AAC-LC mono raw data block: an empty single channel element (global gain 160, no bands), then END. */
	private static final byte[] AAC_SILENCE = {0x01, 0x40, 0x20, 0x07};
	/** The sampling rates of AAC's frequency index (the player reads them too). */
	static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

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
		int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
		switch (getOutputFormat()) {
		case MediaRecorder.OutputFormat.AMR_NB:
			out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
			frames(out, ms / 20, amr(7, 31));
			break;
		case MediaRecorder.OutputFormat.AMR_WB:
			out.write("#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII));
			frames(out, ms / 20, amr(8, 60));
			break;
		case MediaRecorder.OutputFormat.AAC_ADTS:
			int index = aacIndex(rate);
			int length = 7 + AAC_SILENCE.length;
			for (long i = ms * AAC_RATES[index] / 1000 / 1024; i > 0; i--) {
				// ADTS header: sync, MPEG-4, no CRC; AAC LC, the rate's index, mono; the frame's length; buffer fullness VBR
				out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | index << 2), (byte) (0x40 | length >> 11),
						(byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
				out.write(AAC_SILENCE);
			}
			break;
		case MediaRecorder.OutputFormat.DEFAULT:
		case MediaRecorder.OutputFormat.THREE_GPP:
		case MediaRecorder.OutputFormat.MPEG_4:
			if (getVideoSource() != MediaRecorder.VideoSource.DEFAULT) {
				System.out.println("  the phone records no video");
				return;
			}
			movie(out, ms, rate);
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

	/**
	 * A 3GP (MP4) file of one sound track: silent AMR-NB (the default), AMR-WB or AAC samples as the encoder set asks,
	 * after the file type box, then the movie box that times and places them.
	 */
	private void movie(ByteArrayOutputStream out, long ms, int rate) throws IOException {
		int encoder = getAudioEncoder();
		boolean aac = encoder >= MediaRecorder.AudioEncoder.AAC && encoder <= MediaRecorder.AudioEncoder.AAC_ELD;
		boolean wide = encoder == MediaRecorder.AudioEncoder.AMR_WB;
		rate = aac ? AAC_RATES[aacIndex(rate)] : wide ? 16000 : 8000;
		int delta = aac ? 1024 : wide ? 320 : 160;
		byte[] frame = aac ? AAC_SILENCE : wide ? amr(8, 60) : amr(7, 31);
		int count = (int) (ms * rate / 1000 / delta);
		byte[] entry = new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (aac ? 1 : 2), 0, 16, 0, 0, 0, 0,
				(byte) (rate >> 8), (byte) rate, 0, 0};
		byte[] sound = aac
				? box("mp4a", entry, box("esds", 0, (byte) 3, (byte) 25, (short) 1, (byte) 0, (byte) 4, (byte) 17, (byte) 0x40,
						(byte) 0x15, new byte[3], 0, 0, (byte) 5, (byte) 2, (short) (2 << 11 | aacIndex(rate) << 7 | 1 << 3),
						(byte) 6, (byte) 1, (byte) 2))
				: box(wide ? "sawb" : "samr", entry, box("damr", "phon", (byte) 0, (short) (1 << (wide ? 8 : 7)), (byte) 0, (byte) 1));
		String brand = getOutputFormat() == MediaRecorder.OutputFormat.MPEG_4 ? "isom" : "3gp4";
		byte[] type = box("ftyp", brand, 0, brand, "isom");
		byte[] matrix = new byte[36]; // the unit matrix: 1.0, 1.0 (16.16) and 1.0 (2.30) on its diagonal
		matrix[1] = 1;
		matrix[17] = 1;
		matrix[32] = 0x40;
		byte[] moov = box("moov", box("mvhd", 0, 0, 0, 1000, (int) ms, 0x10000, (short) 0x100, new byte[10], matrix, new byte[24], 2),
				box("trak", box("tkhd", 7, 0, 0, 1, 0, (int) ms, new byte[8], 0, (short) 0x100, (short) 0, matrix, 0, 0),
						box("mdia", box("mdhd", 0, 0, 0, rate, count * delta, (short) 0x55C4, (short) 0),
								box("hdlr", 0, 0, "soun", new byte[12], "SoundHandle\0"),
								box("minf", box("smhd", 0, 0), box("dinf", box("dref", 0, 1, box("url ", 1))),
										box("stbl", box("stsd", 0, 1, sound), box("stts", 0, 1, count, delta),
												box("stsc", 0, 1, 1, count, 1), box("stsz", 0, frame.length, count),
												box("stco", 0, 1, type.length + 8))))));
		out.write(type);
		DataOutputStream mdat = new DataOutputStream(out);
		mdat.writeInt(8 + count * frame.length);
		mdat.writeBytes("mdat");
		frames(out, count, frame);
		out.write(moov);
	}

	/** An MP4 box: its size, its type, then the parts (bytes, text, and int, short and byte numbers, big-endian). */
	private static byte[] box(String type, Object... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0);
		d.writeBytes(type);
		for (Object part : parts) {
			if (part instanceof byte[]) {
				d.write((byte[]) part);
			} else if (part instanceof String) {
				d.writeBytes((String) part);
			} else if (part instanceof Short) {
				d.writeShort((Short) part);
			} else if (part instanceof Byte) {
				d.writeByte((Byte) part);
			} else {
				d.writeInt((Integer) part);
			}
		}
		byte[] box = b.toByteArray();
		ByteBuffer.wrap(box).putInt(box.length);
		return box;
	}

	private static int aacIndex(int rate) {
		int index = 0;
		while (index < AAC_RATES.length - 1 && AAC_RATES[index] > rate) {
			index++;
		}
		return index;
	}

	/** An AMR frame of a mode: the frame's header byte, then its payload of zero bits (no signal). */
	private static byte[] amr(int mode, int payload) {
		byte[] frame = new byte[1 + payload];
		frame[0] = (byte) (mode << 3 | 0x04);
		return frame;
	}

	private static void frames(ByteArrayOutputStream out, long count, byte[] frame) {
		for (long i = 0; i < count; i++) {
			out.write(frame, 0, frame.length);
		}
	}
}
