/*
 * Callbacks for a page change given by selected name, and for a hide toggle with its switch mode.
 */
package acti.tool.listener;

import acti.mobile.client.channel.preview.ChannelPreviewActivity;

public interface PageChangeListener
{
	public void onPageChangeListener(String selectedName);
	public void onHide20SwitchListener(boolean isHide, ChannelPreviewActivity.SwitchMode switchMode);
}
