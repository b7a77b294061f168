/*
 * Callback that receives export progress as an integer value.
 */
package acti.tool.listener;

public interface ExportFileProgressListener {
	public void onProgressReceived(int progress);
}
