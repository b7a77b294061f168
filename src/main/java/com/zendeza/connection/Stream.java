package com.zendeza.connection;

import acti.data.struct.ListenerGroup;

import java.io.Serializable;

/**
 * Base of the live, playback, message and export streams. The detail screen keeps its streams
 * across a pause (it parcels them) and hands them a new set of listeners on resume.
 */
public abstract class Stream implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract void start();

	public abstract void stop();

	public abstract void pause();

	public abstract void resume(ListenerGroup listenerGroup);

	public abstract void setMute(boolean mute);
}
