package device;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's media player (what Robolectric's MediaPlayer knows of a source): it reads the source the app names (a
 * file, a content or resource URI, an http address) and plays it for its length: an MP4/3GP movie (its movie header), AMR
 * (NB or WB frames, 20 ms each) or AAC in ADTS frames, as {@link PhoneMicrophone} records, and says when it has played a
 * source to its end. A source it can't read or doesn't know fails as on a phone (a VideoView shows "Can't play this
 * video"). No app logic.
 */
public final class PhonePlayer {

	private static final int[] AMR_NB = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
	private static final int[] AMR_WB = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

	private PhonePlayer() {
	}

	public static void fit() {
		ShadowMediaPlayer.setMediaInfoProvider(PhonePlayer::media);
	}

	private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
		String address = ReflectionHelpers.getField(source, "dataSource");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(open(address)))) {
			long ms = length(in);
			if (ms >= 0) {
				System.out.println("  the phone's media player plays " + address + " (" + ms + " ms)");
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ms, 0);
				info.scheduleEventAtOffset((int) ms, (player, shadow) -> System.out.println("  the phone's media player has played " + address + " to its end"));
				return info;
			}
			System.out.println("  the phone's media player does not know the format of " + address);
		} catch (IOException | RuntimeException e) {
			System.out.println("  the phone's media player cannot read " + address + ": " + e);
		}
		return null;
	}

	private static InputStream open(String address) throws IOException {
		Uri uri = Uri.parse(address);
		String scheme = uri.getScheme() == null ? "" : uri.getScheme();
		switch (scheme) {
		case "http":
		case "https":
			return new URL(address).openStream();
		case "content":
		case "android.resource":
			return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
		case "file":
			return new FileInputStream(uri.getPath());
		default:
			return new FileInputStream(address);
		}
	}

	/** The length in milliseconds of the media in the stream, or -1 if it is in no format the player knows. */
	private static long length(DataInputStream in) throws IOException {
		in.mark(16);
		byte[] head = new byte[9];
		String text = new String(head, 0, in.readNBytes(head, 0, 9), StandardCharsets.ISO_8859_1);
		if (text.startsWith("#!AMR\n") || text.equals("#!AMR-WB\n")) {
			int[] sizes = text.startsWith("#!AMR\n") ? AMR_NB : AMR_WB;
			in.reset();
			in.skipNBytes(text.startsWith("#!AMR\n") ? 6 : 9);
			long frames = 0;
			for (int toc; (toc = in.read()) >= 0; frames++) {
				in.skipNBytes(sizes[toc >> 3 & 15]);
			}
			return frames * 20;
		}
		in.reset();
		if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xF6) == 0xF0) {
			long samples = 0;
			int rate = PhoneMicrophone.AAC_RATES[Math.min(head[2] >> 2 & 15, PhoneMicrophone.AAC_RATES.length - 1)];
			byte[] header = new byte[7];
			while (in.readNBytes(header, 0, 7) == 7) {
				int length = (header[3] & 3) << 11 | (header[4] & 0xFF) << 3 | (header[5] & 0xFF) >> 5;
				samples += 1024L * ((header[6] & 3) + 1);
				in.skipNBytes(Math.max(0, length - 7));
			}
			return samples * 1000 / rate;
		}
		return movie(in, Long.MAX_VALUE);
	}

	/** An MP4/3GP file's length from its movie header (moov/mvhd), or -1. */
	private static long movie(DataInputStream in, long end) throws IOException {
		try {
			for (long read = 0; read + 8 <= end;) {
				long size = in.readInt() & 0xFFFFFFFFL;
				String type = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
				long header = 8;
				if (size == 1) {
					size = in.readLong();
					header = 16;
				}
				if (type.equals("moov")) {
					return movie(in, size == 0 ? Long.MAX_VALUE : size - header);
				}
				if (type.equals("mvhd")) {
					boolean wide = in.readInt() >>> 24 == 1;
					in.skipNBytes(wide ? 16 : 8);
					long scale = in.readInt() & 0xFFFFFFFFL;
					long duration = wide ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
					return scale == 0 ? -1 : duration * 1000 / scale;
				}
				if (size == 0 || size < header) {
					return -1;
				}
				in.skipNBytes(size - header);
				read += size;
			}
		} catch (EOFException e) {
			return -1;
		}
		return -1;
	}
}
