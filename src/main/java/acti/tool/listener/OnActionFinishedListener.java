package acti.tool.listener;

import acti.xml.action.XmlHandler;

/**
 * Called by an Action when its request is done; the data type depends on the XmlType.
 */
public interface OnActionFinishedListener {
	void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object data);
}
