/*
 * Keeps a bounded queue of frames for a connected stream and reports connection state to a
 * TransferStatusListener. push adds frames only while connected, caps the queue at 60 except for
 * special frames, and counts overflows to choose between a stable and an unstable level.
 * startTransfer resets state and starts a thread on run, while callbackConnect and
 * callbackDisconnect report status changes. stopTransfer, exit, pauseTransfer and resumeTransfer
 * detach or reattach the listener and replay the current state. push holds the mFrameQueue lock
 * and takes mListenerLock inside it.
 */
package com.zendeza.connection;

import acti.data.struct.Frame;
import acti.data.struct.ListenerGroup;
import acti.tool.listener.TransferStatusListener;
import acti.tool.stream.ActiStream;

import java.util.LinkedList;
import java.util.Queue;

public class Transfer implements Runnable
{
	protected Thread mThread;
	protected boolean mIsRunning;
	protected ActiStream mStream;
	protected Queue<Frame> mFrameQueue;
	// 0: initial, 1: disconnected, 2: connected
	protected byte mConnectStatus;

	protected Object mListenerLock;
	protected TransferStatusListener mTransferStatusListener;

	public static final int Connection_Stable = 0;
	public static final int Connection_Unstable = 1;
	protected int iConnectionLevel;

	/**
	 * Set after any accepted frame and cleared when a non-special frame overflows the queue; while
	 * false, push with waitGroup drops frames until a special frame arrives.
	 */
	protected boolean bIsCompleteGroup;

	private final int Frame_Count_Limit = 60;
	/**
	 * The level turns unstable at more than 10 overflow pushes, that is 11 or more, since the last
	 * frame accepted under the cap.
	 */
	private final int Connection_Unstable_Limit = 10;

	protected int iConnectionUnstableTimes;

	public Transfer()
	{
		mStream = new ActiStream();
		mFrameQueue = new LinkedList<Frame>();
		mListenerLock = new Object();
	}

	public void setTransferStatusListener(TransferStatusListener l)
	{
		synchronized (mListenerLock)
		{
			mTransferStatusListener = l;
		}
	}

	/**
	 * Returns Connection_Unstable whenever the counter is over the limit, even if the listener was
	 * already told. The listener is notified only on a level change and only while one is
	 * attached, because iConnectionLevel is left unchanged otherwise.
	 */
	public int push(Frame frame, boolean waitGroup)
	{
		int iResult = Connection_Stable;
		synchronized (mFrameQueue)
		{
			if (mConnectStatus == 2)
			{
				if (mFrameQueue.size() < Frame_Count_Limit)
				{
					if (waitGroup)
					{
						if (bIsCompleteGroup || frame.isSpecialFrame)
						{
							mFrameQueue.add(frame);
							iConnectionUnstableTimes = 0;
							bIsCompleteGroup = true;
						}
					}
					else
					{
						mFrameQueue.add(frame);
						iConnectionUnstableTimes = 0;
						bIsCompleteGroup = true;
					}
				}
				else
				{
					// Special frames still enter a full queue, so it can grow past 60, yet each
					// such push also counts toward instability.
					if ((mFrameQueue.size() >= Frame_Count_Limit) && frame.isSpecialFrame)
					{
						mFrameQueue.add(frame);
						iConnectionUnstableTimes++;
						bIsCompleteGroup = true;
					}
					else
					{
						iConnectionUnstableTimes++;
						bIsCompleteGroup = false;
					}
				}
			}
			else
			{
				// Frames pushed while not connected are discarded along with anything already
				// queued.
				if (mFrameQueue.size() > 0)
				{
					mFrameQueue.clear();
				}
				iConnectionUnstableTimes = 0;
			}

			synchronized (mListenerLock)
			{
				int iNewConnectionLevel = (iConnectionUnstableTimes > Connection_Unstable_Limit) ? Connection_Unstable : Connection_Stable;

				if (iNewConnectionLevel == Connection_Unstable)
				{
					iResult = Connection_Unstable;
				}

				if ( (mTransferStatusListener != null) && (iNewConnectionLevel != iConnectionLevel) )
				{
					iConnectionLevel = iNewConnectionLevel;
					mTransferStatusListener.onTransferConnectionStatus(iNewConnectionLevel);
				}
			}
		}

		return iResult;
	}

	public void startTransfer()
	{
		mIsRunning = true;
		bIsCompleteGroup = false;
		mConnectStatus = 0;
		// Starting at unstable means the first push that computes a stable level notifies the
		// listener of Connection_Stable.
		iConnectionLevel = Connection_Unstable;
		iConnectionUnstableTimes = 0;
		mThread = new Thread(this);
		mThread.start();
	}

	public void stopTransfer()
	{
		// Setting status 1 first makes a later callbackDisconnect see no change and stay silent;
		// the listener is told Stable whatever the current level is.
		mConnectStatus = 1;

		synchronized (mListenerLock)
		{
			if (mTransferStatusListener != null)
			{
				mTransferStatusListener.onTransferConnectionStatus(Connection_Stable);
			}
		}

		mIsRunning = false;

		synchronized (mFrameQueue)
		{
			mFrameQueue.clear();
		}
	}
	
	public void exit()
	{
		// The listener is cleared before stopTransfer, so exiting sends no status callback;
		// nothing happens if the transfer is not running.
		if (mIsRunning)
		{
			synchronized (mListenerLock)
			{
				mTransferStatusListener = null;
			}
			stopTransfer();
		}
	}

	protected void callbackConnect()
	{
		// trigger TransferStatusListener.onTransferConnect() only when the connection status changes to connected.
		if (mConnectStatus != 2)
		{
			synchronized (mListenerLock)
			{
				if (mTransferStatusListener != null)
				{
					mTransferStatusListener.onTransferConnect();
				}
			}
			mConnectStatus = 2;
		}
	}

	protected void callbackDisconnect()
	{
		// if connection status is changed, trigger TransferStatusListener.onTransferDisconnect()
		if (mConnectStatus != 1)
		{
			synchronized (mListenerLock)
			{
				if (mTransferStatusListener != null)
				{
					mTransferStatusListener.onTransferDisconnect();
				}
			}
			mConnectStatus = 1;
		}
	}
	

	public void run() 
	{
	}
	
	/**
	 * Only detaches the listener; frames and state keep changing, and push stops updating
	 * iConnectionLevel while no listener is attached.
	 */
	public void pauseTransfer()
	{
		synchronized (mListenerLock)
		{
			mTransferStatusListener = null;
		}
	}

	/**
	 * Replays connect or disconnect from mConnectStatus, with nothing for the initial 0, and then
	 * the last recorded level, so a reattached listener catches up without waiting for a change.
	 */
	public void resumeTransfer(ListenerGroup l)
	{
		synchronized (mListenerLock)
		{
			mTransferStatusListener = l.TransferStatusListener;

			if(mIsRunning)
			{
				if (mConnectStatus == 2)
				{
					mTransferStatusListener.onTransferConnect();
				}
				else if (mConnectStatus == 1)
				{
					mTransferStatusListener.onTransferDisconnect();
				}
				mTransferStatusListener.onTransferConnectionStatus(iConnectionLevel);
			}
		}
	}

    public boolean isRunning()
    {
        return mIsRunning;
    }

}
