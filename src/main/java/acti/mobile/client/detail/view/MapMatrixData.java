package acti.mobile.client.detail.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the e-map's pan and zoom, its image and the events it shows while MapLiveView is away, so
 * the map comes back as it was left.
 */
public class MapMatrixData
{
	private static MapMatrixData instance;

	private Matrix matrix;
	private float centerX;
	private float centerY;
	private HashMap<String, ArrayList<String>> deviceEvent;
	private HashMap<String, String> networkLossEvent;
	private HashMap<String, String> videoLossEvent;
	private Bitmap mapImage;
	private boolean isEmap;
	private boolean isFirstIn = true;

	public static synchronized MapMatrixData getInstance()
	{
		if (instance == null)
		{
			instance = new MapMatrixData();
		}
		return instance;
	}

	private MapMatrixData()
	{
	}

	/**
	 * A copy is kept, so later changes to the caller's matrix do not reach the stored one.
	 */
	public synchronized void setMatrix(Matrix matrix)
	{
		this.matrix = matrix == null ? null : new Matrix(matrix);
	}

	public synchronized Matrix getMatrix()
	{
		return matrix == null ? null : new Matrix(matrix);
	}

	public synchronized void setViewCenter(float centerX, float centerY)
	{
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public synchronized float getCenterX()
	{
		return centerX;
	}

	public synchronized float getCenterY()
	{
		return centerY;
	}

	public synchronized void setDeviceEvent(HashMap<String, ArrayList<String>> deviceEvent)
	{
		this.deviceEvent = deviceEvent;
	}

	public synchronized HashMap<String, ArrayList<String>> getDeviceEvent()
	{
		return deviceEvent;
	}

	public synchronized void setNetworkLossEvent(HashMap<String, String> networkLossEvent)
	{
		this.networkLossEvent = networkLossEvent;
	}

	public synchronized HashMap<String, String> getNetworkLossEvent()
	{
		return networkLossEvent;
	}

	public synchronized void setVideoLossEvent(HashMap<String, String> videoLossEvent)
	{
		this.videoLossEvent = videoLossEvent;
	}

	public synchronized HashMap<String, String> getVideoLossEvent()
	{
		return videoLossEvent;
	}

	public synchronized void setMapImage(Bitmap mapImage)
	{
		this.mapImage = mapImage;
	}

	public synchronized Bitmap getMapImage()
	{
		return mapImage;
	}

	public synchronized void startEMap()
	{
		isEmap = true;
	}

	public synchronized void stopEMap()
	{
		isEmap = false;
	}

	public synchronized boolean getIsEmap()
	{
		return isEmap;
	}

	public synchronized boolean getFirstInMap()
	{
		return isFirstIn;
	}

	public synchronized void setIsFirstIn(boolean isFirstIn)
	{
		this.isFirstIn = isFirstIn;
	}
}
