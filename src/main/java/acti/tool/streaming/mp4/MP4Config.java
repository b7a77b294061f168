package acti.tool.streaming.mp4;

import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The H.264 decoder configuration of an MP4 file (its avcC box): the profile-level-id as six hex
 * digits, and the first SPS and PPS in Base64.
 */
public class MP4Config {

	private String mProfileLevel;
	private String mB64SPS;
	private String mB64PPS;

	public MP4Config(String profileLevel, String b64SPS, String b64PPS) {
		mProfileLevel = profileLevel;
		mB64SPS = b64SPS;
		mB64PPS = b64PPS;
	}

	/**
	 * Reads the configuration from the MP4 file at path.
	 *
	 * @throws IOException when the file cannot be read or holds no avcC box
	 */
	public MP4Config(String path) throws IOException, FileNotFoundException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			long[] avcC = findBox(file, 0, file.length(), new String[] { "moov", "trak", "mdia", "minf", "stbl", "stsd", "avc1", "avcC" }, 0);
			if (avcC == null) {
				throw new IOException("no avcC box in " + path);
			}
			parseAvcC(file, avcC[0], avcC[1]);
		} finally {
			file.close();
		}
	}

	public String getProfileLevel() {
		return mProfileLevel;
	}

	public String getB64SPS() {
		return mB64SPS;
	}

	public String getB64PPS() {
		return mB64PPS;
	}

	/**
	 * Finds the box at the end of the path inside [start, end) and returns its payload {offset, size}.
	 */
	private static long[] findBox(RandomAccessFile file, long start, long end, String[] path, int depth) throws IOException {
		long position = start;
		while (position + 8 <= end) {
			file.seek(position);
			long size = file.readInt() & 0xFFFFFFFFL;
			byte[] type = new byte[4];
			file.readFully(type);
			long header = 8;
			if (size == 1) {
				size = file.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - position;
			}
			if (size < header || position + size > end) {
				return null;
			}
			String name = new String(type, "ISO-8859-1");
			if (name.equals(path[depth])) {
				long payload = position + header;
				long payloadSize = size - header;
				if (depth == path.length - 1) {
					return new long[] { payload, payloadSize };
				}
				long childStart = payload;
				if (name.equals("stsd")) {
					childStart += 8;
				} else if (name.equals("avc1")) {
					childStart += 78;
				}
				long[] found = findBox(file, childStart, payload + payloadSize, path, depth + 1);
				if (found != null) {
					return found;
				}
			}
			position += size;
		}
		return null;
	}

	private void parseAvcC(RandomAccessFile file, long offset, long size) throws IOException {
		if (size < 7) {
			throw new IOException("avcC box too short");
		}
		file.seek(offset);
		byte[] data = new byte[(int) size];
		file.readFully(data);
		mProfileLevel = String.format("%02x%02x%02x", data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF);
		int index = 5;
		int spsCount = data[index++] & 0x1F;
		byte[] sps = null;
		for (int i = 0; i < spsCount; i++) {
			int length = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
			index += 2;
			if (sps == null) {
				sps = new byte[length];
				System.arraycopy(data, index, sps, 0, length);
			}
			index += length;
		}
		int ppsCount = data[index++] & 0xFF;
		byte[] pps = null;
		for (int i = 0; i < ppsCount; i++) {
			int length = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
			index += 2;
			if (pps == null) {
				pps = new byte[length];
				System.arraycopy(data, index, pps, 0, length);
			}
			index += length;
		}
		if (sps == null || pps == null) {
			throw new IOException("avcC box without SPS or PPS");
		}
		mB64SPS = Base64.encodeToString(sps, Base64.NO_WRAP);
		mB64PPS = Base64.encodeToString(pps, Base64.NO_WRAP);
	}
}
