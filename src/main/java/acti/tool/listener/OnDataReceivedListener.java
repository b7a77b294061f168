/*
 * Callbacks for received images: raw bytes with a source id, or Bitmaps tagged by on-screen flag,
 * source id or stream id.
 */
package acti.tool.listener;

import android.graphics.Bitmap;

public interface OnDataReceivedListener {
	public void onImageDataReceived(byte[] imageData, String sourceId);
	public void onBitmapReceived(Bitmap bitmap, boolean onScreen, byte rotation);
	public void onBitmapReceived(Bitmap bitmap, String sourceId);
	public void onBitmapReceived(Bitmap bitmap, byte streamId, byte rotation);
}
