/*
 * Extracts H.264 video and AAC audio samples from an MP4 file and pushes them as frames to a
 * Transfer on a background thread. A first pass scans the file byte by byte for box type codes,
 * collecting the AVC parameter sets, picture size, AAC rate and channel count, audio sample sizes
 * and chunk offsets, until it meets the characters "free"; hitting the end of file first throws
 * and ends the run with only the end frame. The offsets are then sorted, and a second pass walks
 * the file from the first chunk, framing each sample. stopDemux sets a volatile flag that both
 * passes and pushFrame check.
 */
package acti.tool.demuxer;

import acti.data.struct.Frame;
import acti.tool.listener.OnUploadProgressChangedListener;
import acti.tool.listener.UploadFinishedListener;

import com.zendeza.connection.Transfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class H264_AAC_MP4_Demuxer implements Serializable, UploadFinishedListener
{
	private static final long				serialVersionUID		= 9107072458243854482L;
	private String							mFileName;
	/**
	 * Records whether the last media header seen was video or sound, so the next stsz, stco or
	 * co64 box is filed under that track.
	 */
	private Status							mStatus;
	private ArrayList<Integer>				mVideoSampleSizeList;
	private ArrayList<Integer>				mAudioSampleSizeList;
	private ArrayList<Chunk>				mChunkList;
	private Transfer						mTransfer;
	private volatile boolean				mIsStop;
	private DemuxThread						mDemuxThread;
	/**
	 * In the second pass, the absolute file position of the last byte consumed.
	 */
	private long							mOffset;
	private OnUploadProgressChangedListener	mListener;
	private long							mFileSize;

	private enum Status
	{
		None, vmhd, smhd
	}

	private class Chunk
	{
		public long	offset;
		/**
		 * 0 for a video chunk, 1 for an audio chunk.
		 */
		public byte	type;
	}

	private class DemuxThread extends Thread
	{
		public void run()
		{
			demux();
		}
	}

	public H264_AAC_MP4_Demuxer(String fileName, Transfer transfer)
	{
		mFileName = fileName;
		mStatus = Status.None;
		mVideoSampleSizeList = new ArrayList<Integer>();
		mAudioSampleSizeList = new ArrayList<Integer>();
		mChunkList = new ArrayList<Chunk>();
		mTransfer = transfer;

		File file = new File(mFileName);
		// File.length() gives 0 for a missing file, which makes the count bounds in demux reject
		// any nonzero count.
		mFileSize = file.length();
	}

	public void setOnUploadProgressChangedListener(OnUploadProgressChangedListener listener)
	{
		mListener = listener;
	}

	public void startDemux()
	{
		mIsStop = false;
		// The transfer is started before the thread so it can take the first pushed frames.
		mTransfer.startTransfer();
		mDemuxThread = new DemuxThread();
		mDemuxThread.start();
	}

	public void stopDemux()
	{
		// The demux thread sees the flag at its next loop check or inside pushFrame; frames
		// waiting to be pushed are dropped.
		mIsStop = true;
		mTransfer.stopTransfer();
	}

	private void demux()
	{
		DataInputStream dis = null;
		try
		{
			File file = new File(mFileName);
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			boolean flag = false;
			int videoWidth = 0;
			int videoHeight = 0;
			byte[] sps = null;
			byte[] pps = null;
			int samplingRate = 0;
			int channels = 0;
			while (!flag && !mIsStop)
			{
				switch (dis.readByte())
				{
					case 'a':
						// A limit of 3 covers the at most three bytes read before reset, which
						// rewinds to just after the matched first letter.
						dis.mark(3);
						if (dis.readByte() == 'v' && dis.readByte() == 'c')
						{
							byte tmp = dis.readByte();
							// AVC decoder configuration record
							if (tmp == 'C')
							{
								// Skips the six header bytes of the avcC record and the high byte
								// of the SPS length; only the low byte is read, so an SPS longer
								// than 255 bytes would be cut short.
								dis.skipBytes(7);
								int spsSize = dis.readByte() & 0xFF;
								sps = new byte[spsSize];
								dis.read(sps, 0, spsSize);
								// Skips the PPS count and the high byte of the PPS length.
								dis.skipBytes(2);
								int ppsSize = dis.read() & 0xFF;
								pps = new byte[ppsSize];
								dis.read(pps, 0, ppsSize);
							}
							// visual sample entry
							else if (tmp == '1')
							{
								// Skips the reserved, data reference and predefined fields of the
								// sample entry to reach width and height.
								dis.skipBytes(24);
								videoWidth = dis.readUnsignedShort();
								videoHeight = dis.readUnsignedShort();
							}
							else
							{
								dis.reset();
								break;
							}
						}
						else
						{
							dis.reset();
							break;
						}
						break;

					case 'f':
						dis.mark(3);
						if (dis.readByte() == 'r')
						{
							if (dis.readByte() == 'e' && dis.readByte() == 'e')
							{
								// Stops the first pass; everything the demuxer needs must come
								// before this point in the file.
								flag = true;
							}
							else
							{
								dis.reset();
								break;
							}
						}
						else
						{
							dis.reset();
							break;
						}
						break;

					case 's':
						dis.mark(3);
						byte tmp1 = dis.readByte();
						byte tmp2 = dis.readByte();
						// sound media header
						if (tmp1 == 'm' && tmp2 == 'h')
						{
							if (dis.readByte() == 'd')
							{
								mStatus = Status.smhd;
							}
							else
							{
								dis.reset();
								break;
							}
							// sample size box
						}
						else if (tmp1 == 't' && tmp2 == 's')
						{
							if (dis.readByte() == 'z')
							{
								if (mStatus == Status.smhd)
								{
									// skip version/flags and sample size, then read the sample count
									dis.skipBytes(8);
									int sampleCount = dis.readInt();
									// Each entry takes 4 bytes, so a count above a quarter of the
									// file size cannot fit.
									if (sampleCount < 0 || sampleCount > mFileSize / 4)
										throw new IOException("Invalid sample count: " + sampleCount);
									for (int i = 0; i < sampleCount; i++)
										mAudioSampleSizeList.add(dis.readInt());
								}
							}
							else
							{
								dis.reset();
								break;
							}
							// chunk offset box
						}
						else if (tmp1 == 't' && tmp2 == 'c')
						{
							if (dis.readByte() == 'o')
							{
								// skip version/flags, then read the entry count
								dis.skipBytes(4);
								int entryCount = dis.readInt();
								if (entryCount < 0 || entryCount > mFileSize / 4)
									throw new IOException("Invalid entry count: " + entryCount);
								if (mStatus == Status.vmhd)
								{
									for (int i = 0; i < entryCount; i++)
									{
										Chunk chunk = new Chunk();
										chunk.type = 0;
										chunk.offset = dis.readInt();
										mChunkList.add(chunk);
									}
								}
								else if (mStatus == Status.smhd)
								{
									for (int i = 0; i < entryCount; i++)
									{
										Chunk chunk = new Chunk();
										chunk.type = 1;
										chunk.offset = dis.readInt();
										mChunkList.add(chunk);
									}
								}
								// Resetting here means a later chunk offset box is only kept if a
								// new vmhd or smhd precedes it.
								mStatus = Status.None;
							}
							else
							{
								dis.reset();
								break;
							}
						}
						else
						{
							dis.reset();
						}
						break;

					case 'v':
						dis.mark(3);
						// video media header
						if (dis.readByte() == 'm' && dis.readByte() == 'h' && dis.readByte() == 'd')
						{
							mStatus = Status.vmhd;
						}
						else
						{
							dis.reset();
							break;
						}
						break;

					case 'm':
						dis.mark(3);
						if (dis.readByte() == 'p' && dis.readByte() == '4' && dis.readByte() == 'a')
						{
							// AAC audio sample entry
							dis.skipBytes(16);
							int channelCount = dis.readUnsignedShort();
							dis.skipBytes(6);
							int samplingRateTmp = dis.readUnsignedShort();
							// map the sample rate to its ADTS frequency index
							int[] samplingRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,
									7350 };
							// For example 44100 stops the loop at index 4; an unlisted rate leaves
							// 13 and becomes 15.
							for (samplingRate = 0; samplingRate < 13; samplingRate++)
								if (samplingRates[samplingRate] == samplingRateTmp)
									break;
							if (samplingRate >= 13)
							{
								samplingRate = 15;
							}
							int[] channelOptions = { 0, 1, 2, 3, 4, 5, 6, 8 };
							// Maps the channel count to its configuration number, so 8 channels
							// gives 7; an unlisted count gives 0 and leaves the switch.
							for (channels = 0; channels < 8; channels++)
								if (channelOptions[channels] == channelCount)
									break;
							if (channels >= 8)
							{
								channels = 0;
								break;
							}
						}
						else
						{
							dis.reset();
							break;
						}
						break;

					case 'c':
						dis.mark(3);
						if (dis.readByte() == 'o' && dis.readByte() == '6' && dis.readByte() == '4')
						{
							// skip version/flags, then read the entry count
							dis.skipBytes(4);
							int entryCount = dis.readInt();
							if (entryCount < 0 || entryCount > mFileSize / 8)
								throw new IOException("Invalid entry count: " + entryCount);
							if (mStatus == Status.vmhd)
							{
								for (int i = 0; i < entryCount; i++)
								{
									Chunk chunk = new Chunk();
									chunk.type = 0;
									chunk.offset = dis.readLong();
									mChunkList.add(chunk);
								}
							}
							else if (mStatus == Status.smhd)
							{
								for (int i = 0; i < entryCount; i++)
								{
									Chunk chunk = new Chunk();
									chunk.type = 1;
									chunk.offset = dis.readLong();
									mChunkList.add(chunk);
								}
							}
							mStatus = Status.None;
						}
						else
						{
							dis.reset();
							break;
						}
						break;

					default:
						break;
				}
			}

			sortChunkList(mChunkList, 0, mChunkList.size() - 1);

			int cusum = 0;
			byte channel = -1;
			int chunkCount = 0;
			int videoFrameLength = 0;
			byte[] nal = { 0x0, 0x0, 0x0, 0x1 };
			// Each video frame buffer is width times height bytes, which also caps a video
			// sample's length.
			int bufferSize = videoHeight * videoWidth;

			if (sps != null && pps != null)
			{
				Frame frame = new Frame();
				// Type 1 marks video, 101 audio and 201 the end of the stream.
				frame.type = 1;
				frame.data = new byte[bufferSize];
				System.arraycopy(nal, 0, frame.data, 0, 4);
				System.arraycopy(sps, 0, frame.data, 4, sps.length);
				frame.length = 4 + sps.length;
				frame.index = 0;
				pushFrame(frame);

				frame = new Frame();
				frame.data = new byte[bufferSize];
				frame.type = 1;
				System.arraycopy(nal, 0, frame.data, 0, 4);
				System.arraycopy(pps, 0, frame.data, 4, pps.length);
				frame.length = 4 + pps.length;
				frame.index = 0;
				pushFrame(frame);
			}

			dis.close();
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			dis.skip(mChunkList.get(0).offset);
			// Starting one below the offset makes the first read byte land exactly on the first
			// chunk's offset.
			mOffset = mChunkList.get(0).offset - 1;
			while (true)
			{
				int tmp = dis.read();
				if (tmp == -1 || mIsStop)
					break;
				mOffset++;
				if (chunkCount < mChunkList.size())
				{
					// A chunk start switches the channel; bytes between samples of the same chunk
					// keep the current channel.
					if (mOffset == mChunkList.get(chunkCount).offset)
					{
						channel = mChunkList.get(chunkCount).type;
						chunkCount++;
					}
				}

				if (channel == 0)
				{
					// The byte already read is the top byte of a 4-byte big-endian NAL length;
					// bytes 00 00 01 F4 give 500, so the frame is 504 bytes with the start code.
					videoFrameLength = readInt(dis, tmp) + 4;
					if (videoFrameLength < 4 || videoFrameLength > bufferSize)
						throw new IOException("Invalid video frame length: " + videoFrameLength);
					Frame frame = new Frame();
					frame.data = new byte[bufferSize];
					frame.type = 1;
					frame.length = videoFrameLength;
					frame.index = chunkCount - 1;
					System.arraycopy(nal, 0, frame.data, 0, 4);
					for (int i = 4; i < videoFrameLength;)
					{
						int blockSize = videoFrameLength - i;
						int read;
						if (1024 < blockSize)
							read = dis.read(frame.data, i, 1024);
						else
							read = dis.read(frame.data, i, blockSize);
						if (read < 0)
							throw new EOFException();
						i += read;
						mOffset += read;
					}
					pushFrame(frame);
				}
				else if (channel == 1)
				{
					if (cusum < mAudioSampleSizeList.size())
					{
						Frame frame = new Frame();
						frame.data = new byte[16383];
						frame.type = 101;
						frame.index = chunkCount - 1;
						// Audio sizes are taken in stsz order across all audio chunks; a sample of
						// 371 bytes becomes a 378-byte frame with its 7-byte header.
						int audioFrameLength = mAudioSampleSizeList.get(cusum++) + 7;
						if (audioFrameLength < 7 || audioFrameLength > frame.data.length)
							throw new IOException("Invalid audio frame length: " + audioFrameLength);
						frame.length = audioFrameLength;
						addADTStoPacket(frame.data, audioFrameLength, samplingRate, channels);
						// The first payload byte was consumed by the loop's read, so it is placed
						// directly after the header.
						frame.data[7] = (byte)tmp;
						for (int i = 8; i < audioFrameLength;)
						{
							int blockSize = audioFrameLength - i;
							int read;
							if (1024 < blockSize)
								read = dis.read(frame.data, i, 1024);
							else
								read = dis.read(frame.data, i, blockSize);
							if (read < 0)
								throw new EOFException();
							i += read;
							mOffset += read;
						}
						pushFrame(frame);
					}
				}
			}

			Frame frame = new Frame();
			frame.type = 201;
			// The end frame's index equals the number of chunks, one past the last chunk index
			// used.
			frame.index = mChunkList.size();
			pushFrame(frame);

			dis.close();
		}
		catch (Exception e)
		{
			System.out.println("error");
			// The transfer side learns of the early end through the same end frame.
			Frame frame = new Frame();
			frame.type = 201;
			frame.index = mChunkList.size();
			pushFrame(frame);
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Writes a 7-byte ADTS header for AAC LC with no CRC. For 378 bytes, rate index 4 and 2
	 * channels, the bytes after FF F1 are 50 80 2F 5F FC: the 13-bit length spans bytes 3 to 5 and
	 * buffer fullness is all ones.
	 */
	private void addADTStoPacket(byte[] head, int packetLen, int samplingRate, int channels)
	{
		int profile = 2; // audio object type
		int freqIdx = samplingRate; // sampling frequency index
		int chanCfg = channels; // channel Configuration

		// fill in ADTS data
		byte[] adtsData = { (byte)0xFF, (byte)0xF1, (byte)(((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2)),
				(byte)(((chanCfg & 3) << 6) + (packetLen >> 11)), (byte)((packetLen & 0x7FF) >> 3),
				(byte)(((packetLen & 7) << 5) + 0x1F), (byte)0xFC };

		System.arraycopy(adtsData, 0, head, 0, 7);
	}

	private void pushFrame(Frame frame)
	{
		// A result of 1 makes the push yield and retry; any other result, or a stop, ends the
		// attempt.
		while (true)
		{
			if (mIsStop)
				break;
			int result = mTransfer.push(frame, true);
			if (result != 1)
				break;
			Thread.yield();
		}
	}

	/**
	 * Builds an int from an already-read first byte and three more bytes, advancing the file
	 * position by those three.
	 */
	private int readInt(DataInputStream dis, int offset) throws IOException
	{
		int value = (offset << 24);
		value |= dis.read() << 16;
		value |= dis.read() << 8;
		value |= dis.read();
		mOffset += 3;
		return value;
	}

	/**
	 * Orders chunks by file offset so the second pass can meet them in the order they lie in the
	 * file. It parks the middle element at the end, moves entries whose offset is at most that
	 * pivot to the front, then recurses on the ranges around the split point.
	 */
	private void sortChunkList(ArrayList<Chunk> array, int start, int end)
	{
		if (end <= start)
			return;

		long pivot = array.get((start + end) / 2).offset;
		chunkSwap(array, (start + end) / 2, end);

		int l = start;
		int r = start;
		while (r < end)
		{
			if (array.get(r).offset <= pivot)
			{
				chunkSwap(array, r, l);
				l++;
			}
			r++;
		}

		sortChunkList(array, l, end);
		sortChunkList(array, start, l - 1);
		sortChunkList(array, l + 1, end);
	}

	private void chunkSwap(ArrayList<Chunk> array, int a, int b)
	{
		Chunk tmp = array.get(a);
		array.set(a, array.get(b));
		array.set(b, tmp);
	}

	@Override
	public void onUploadFinished(int which)
	{
		if (mListener != null)
		{
			mListener.OnUploadProgressChanged(which, mChunkList.size(), mFileSize);
		}
	}
}
