package com.zendeza.connection;

/**
 * Controls of a playback stream, driven by the time track and the playback tool bar.
 */
public interface IPlayback
{
	void setCurrentTime(long currentTime);

	long getLastCurrentTime();

	void setPlay();

	void setPause();

	boolean isPlay();

	void setPlayMode(String playMode, String playRate);

	void setBitmapCallBack(boolean isBitmapCallBack);

	void setBitmapCallBackAndDecode(boolean isBitmapCallBackAndDecode);

	void clearHttpQueue();
}
