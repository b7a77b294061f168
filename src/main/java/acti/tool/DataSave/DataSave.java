/*
 * Saves channel preview pager settings in a private SharedPreferences file named "DeviceInfo". The
 * pager index is kept per server id, and one switch mode is shared by all. getInstance builds a
 * single shared instance from the first Context it gets and returns that instance to every later
 * caller.
 */
package acti.tool.DataSave;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <pre>
 * DataSave can be used to save the data what want to be reserve.
 * </pre>
 *
 */
public class DataSave {
    private static String preferenceName = "DeviceInfo";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static DataSave mDataSave;

    private static String ChannelPreviewPagerIndex = "ChannelPreviewPagerIndex";
    private static String ChannelPreviewPagerSwitchMode = "ChannelPreviewPagerSwitchMode";

    public DataSave(Context context) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // One editor is created here and reused by every setter.
        editor = preferences.edit();
    }

    public static DataSave getInstance(Context context){
        if(mDataSave==null){
            mDataSave = new DataSave(context);
        }
        return mDataSave;
    }

    public void setChannelPreviewPagerIndex(String serverId, int index){
        // Each server gets its own key by appending its id to the prefix, so id "A1" uses
        // "ChannelPreviewPagerIndexA1". commit writes the value out before the method returns.
        editor.putInt(ChannelPreviewPagerIndex+serverId, index);
        editor.commit();
    }

    public void setChannelPreviewPagerSwitchMode(String mode){
        editor.putString(ChannelPreviewPagerSwitchMode, mode);
        editor.commit();
    }
    public int getChannelPreviewPagerIndex(String serverId){
        // Returns -1 when no index was ever saved for this server.
        return preferences.getInt(ChannelPreviewPagerIndex+serverId, -1);
    }

    public String getChannelPreviewPagerSwitchMode(){
        // Returns an empty string when no mode has been saved.
        return preferences.getString(ChannelPreviewPagerSwitchMode, "");
    }
}
