/*
 * Callback through which each request thread reports its action name, status code and result.
 */
package acti.tool.onvif;

public interface OnvifRequestListener {
    void onOnvifRequestFinishListener(String action, int code, Object result);
}
