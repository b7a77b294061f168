/*
 * Pulls a Motion JPEG stream over HTTP and hands each JPEG frame to a listener. start launches one
 * worker thread that repeatedly sends an authenticated GET to the URL built in the constructor. On
 * a 200 response the worker scans the body for start and end markers and delivers each frame as a
 * byte array tagged with streamId. It reconnects whenever a request fails or its stream ends,
 * until stop sets isStop and shuts down the shared client. The motion, DI and connect-status
 * listeners are stored but never called here.
 */
package com.zendeza.connection;

import acti.com.util.JUtil;
import acti.data.struct.ListenerGroup;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;

import com.zendeza.data.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

public class MJPEGStreamTool extends Stream{
	private Thread thread;
	private HttpClient client;
	private String url;
	/**
	 * A Basic authorization header, computed once in the constructor and added to every GET.
	 */
	private Header authorization;
	private OnDataReceivedListener dataReceivedListener;
	private OnMotionChangedListener motionChangedListener;
	private OnDIChangedListener DIChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	
	/**
	 * Volatile because stop writes it from the caller's thread while the worker thread reads it.
	 */
	private volatile boolean isStop;
	private String streamId;
	
	public MJPEGStreamTool(String userId, String password, String connectType, String ip, String port, String streamId, String type, 
			String profileId, OnDataReceivedListener dataReceivedListener, OnDIChangedListener DIChangedListener, 
			OnMotionChangedListener motionChangedListener, OnConnectStatusChangeListener ConnectStatusChangeListener)
	{
		this.streamId = streamId;
		this.dataReceivedListener = dataReceivedListener;
		this.DIChangedListener = DIChangedListener;
		this.motionChangedListener = motionChangedListener;
		this.ConnectStatusChangeListener = ConnectStatusChangeListener;
		client = BaseConnection.getHttpClient(6);
		url = UrlManager.getInstance().getMJPEGUrl(ip, port, connectType, streamId, type, profileId);
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userId, password);
		authorization = BasicScheme.authenticate(creds ,"UTF-8", false);
	}

	@Override
	public void start() {
		isStop = false;

		thread = new Thread(new MJPEGStreamRunnable());
		thread.start();
	}

	/**
	 * Clearing the listener first stops further frame callbacks. Shutting down the connection
	 * manager makes a blocked read fail; the worker swallows that exception, then sees isStop and
	 * exits.
	 */
	@Override
	public void stop() {

		dataReceivedListener = null;
		client.getConnectionManager().shutdown();

		isStop = true;
	}

	/**
	 * pause, setMute and resume do nothing for this stream.
	 */
	@Override
	public void pause() {
	}

	@Override
	public void setMute(boolean mute) {
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		
	}


	private class MJPEGStreamRunnable implements Runnable
	{

		private final int[] B2FrameBegin = { 0x00, 0x00, 0x01, 0xB2 };
		private final int[] JPEG_START = { 0xFF, 0xD8 };
		private final int[] JPEG_END = { 0xFF, 0xD9 };
	
		@Override
		public void run()
		{
			InputStream stream;
			HttpResponse response = null;

			HttpGet get = new HttpGet(url);
			get.addHeader(authorization);
			
			byte[] data;
			// Each pass opens one connection. A failed execute leaves response null, so the block
			// below only sleeps 100 ms before the next attempt.
			while (!isStop) {
				try {
					response = null;
					client.getConnectionManager().closeExpiredConnections();
					response = client.execute(get);
				}
				catch(Exception e) {
				}
				
				try {

					if(response != null && response.getStatusLine().getStatusCode() == 200) {
	
						stream = response.getEntity().getContent();
						
						
						boolean hasNext = true;
						// read one JPEG frame (SOI..EOI) at a time from the multipart stream
						while(!isStop && hasNext) {
							findStartOfMJPEG(stream);

							data = getData(stream);

							if (dataReceivedListener != null) {
								// A frame of two bytes or fewer means getData hit end of stream
								// right after a start marker. A null frame is delivered instead
								// and the inner loop ends, so the outer loop reconnects.
								if (data != null && data.length > 2) {
									dataReceivedListener.onImageDataReceived(data, streamId);
								} else {
									hasNext = false;
									dataReceivedListener.onImageDataReceived(null, streamId);
								}
							}
						}
						stream.close();

					} else {
						Thread.sleep(100);
					}
				}
				catch(Exception e) {
				}

				// A null frame is delivered each time a connection attempt ends, whether it
				// failed, got a non-200 status or ran out of frames.
				if (dataReceivedListener != null) {
					dataReceivedListener.onImageDataReceived(null, streamId);
				}

			}
		}
	
		/**
		 * Slides a four-byte window over the stream looking for B2FrameBegin. On a match it reads
		 * and prints the next 41 bytes, positions 4 to 44, then stops.
		 */
		private void findStartOfB2Frame(InputStream stream) throws IOException {
			int temp[] = new int[4];
		
			temp[0] = (byte) stream.read();
			temp[1] = (byte) stream.read();
			temp[2] = (byte) stream.read();	
		
			int i;
			while ((i = stream.read()) != -1) {
			
				temp[3] = i;
				if (temp[0] == B2FrameBegin[0]
					&& temp[1] == B2FrameBegin[1]
					&& temp[2] == B2FrameBegin[2] 
					&& temp[3] == B2FrameBegin[3] ) {

					for(int i1 = 4 ; i1 < 45 ; i1++) {
						int i2 = stream.read();
						System.out.println("index:" + i1 + " " + JUtil.byteToHex((byte)i2));
					}
					break;
				
				}
			
				temp[0] = temp[1];
				temp[1] = temp[2];
				temp[2] = temp[3];
			}
		
		}

		/**
		 * Slides a two-byte window until it sees FF D8, leaving the stream just past the start
		 * marker, or at end of stream if no marker is found.
		 */
		private void findStartOfMJPEG(InputStream stream) throws IOException {
			int temp[] = new int[2];
			temp[0] = stream.read();
			int i;
			while ((i = stream.read()) != -1) {
				temp[1] = i;
				if (temp[0] == JPEG_START[0] && temp[1] == JPEG_START[1]) {
					break;
				}

				temp[0] = temp[1];
			}
		}
	
	
		/**
		 * Re-emits FF D8, which findStartOfMJPEG already consumed, then copies bytes one step
		 * behind the read until FF D9 and appends that marker. Example: the bytes A B FF D9 after
		 * the start marker yield FF D8 A B FF D9. If nothing follows the start marker, the result
		 * is just FF D8, with length 2.
		 */
		private byte[] getData(InputStream stream) throws IOException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int[] temp = new int[2];
			temp[0] = stream.read();
			output.write(JPEG_START[0]);
			output.write(JPEG_START[1]);
			int i;
			while ((i = stream.read()) != -1) {
				temp[1] = i;
				if (temp[0] == JPEG_END[0] && temp[1] == JPEG_END[1]) {
					output.write(JPEG_END[0]);
					output.write(JPEG_END[1]);
					break;
				}
				output.write(temp[0]);
				temp[0] = temp[1];
			}
			return output.toByteArray();
		}
	
	}
}
