/*
 * Reads a text stream line by line for the first OEM_MODEL_NAME line and stores the quoted model
 * name as the name of a Device from DataManager. When the parser is built with a null camID, the
 * name also goes to the VideoServer. Any exception makes parse return false.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.VideoServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OEMInfoParser 
{
	private VideoServer videoServer;
	private Device device;

	public OEMInfoParser(String camID) 
	{
		// A camID selects that device; null selects the video server and device "0".
		if (camID != null) 
		{
			device = DataManager.getInstance().getDevice(camID);
		}
		else 
		{
			videoServer = DataManager.getInstance().getVideoServer();
			device = DataManager.getInstance().getDevice("0");
		}
	}

	public boolean parse(InputStream is) 
	{
		try 
		{
			String line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			while ((line = br.readLine()) != null) 
			{
				if (!line.startsWith("OEM_MODEL_NAME")) 
				{
					continue;
				}

				// Takes the trimmed text between the first and last single quote; for example
				// OEM_MODEL_NAME='  ABC ' gives "ABC". A line without quotes makes substring
				// throw.
				String modelName = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'")).trim();
				if (!modelName.equals("")) 
				{
					if (videoServer != null) 
					{
						videoServer.name = modelName;
					}
					device.setName(modelName);
				}
				// Only the first matching line is used, even when its name is empty.
				break;
			}
			is.close();
		}
		catch (Exception ex) 
		{
			return false;
		}
		return true;
	}
}
