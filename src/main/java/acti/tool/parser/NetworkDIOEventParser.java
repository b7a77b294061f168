/*
 * Reads a multipart-style text body fully into memory, stopping at end of stream or once the
 * closing boundary marker appears. It then scans the text line by line and turns each line
 * beginning with <NetworkDIO into a NetworkDIOEvent built from its quoted attributes. Any
 * exception, including a missing attribute or a non-numeric eventtime, makes parse return null
 * instead of a partial list.
 */
package acti.tool.parser;

import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NetworkDIOEventParser 
{
	private ArrayList<Event> result; 
	public ArrayList<Event> parse(InputStream is)
	{
		try 
		{
			result = new ArrayList<Event>();

			String line;
			String delim = "\n";
			byte[] inBuff = new byte[8192];
			int len = 0; 
			StringBuilder sBuilder = new StringBuilder();
			String boundary = null;
			boolean bLoop = true;

			while( bLoop )          
			{  
				len = is.read(inBuff);  
				if (len == -1)   
					break;  

				line = new String(inBuff, 0, len);  
				sBuilder.append(line); 

				if (boundary == null) 
				{  
					// A first chunk that both starts with "--" and ends with "--\r\n" is treated
					// as a body with no events.
					if (line.startsWith("--") && line.endsWith("--\r\n")) 
						break;  

					// The boundary is the text after the leading "--" up to the first newline,
					// trimmed; for example "--abc\r\n" gives "abc".
					if (sBuilder.indexOf("--") == 0 && sBuilder.indexOf("\n") != -1)  
						boundary = sBuilder.substring(2, sBuilder.indexOf("\n")).trim();  
				}

				if (boundary != null) 
				{  
					int pos = sBuilder.lastIndexOf("--" + boundary + "--");  
					if (pos != -1)  
						bLoop = false;  
				}  
			}  
			is.close();

			NetworkDIOEvent event = null;
			while (true) 
			{
				int deli = -1;
				deli = sBuilder.indexOf(delim);

				if ( deli != -1) 
				{
					// Each extracted line keeps its trailing newline; text after the last newline
					// is never parsed.
					line = sBuilder.substring(0, deli + 1);
					sBuilder.delete(0, deli + 1);
					if (line.startsWith("<NetworkDIO")) 
					{
						event = new NetworkDIOEvent();
						event.deviceId = getAttributeValue(line, "channel=\"");
						event.TimeInUTC = Long.valueOf(getAttributeValue(line, "eventtime=\""));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						// DateFormat treats the Long as milliseconds since the epoch and formats
						// it in the default time zone.
						event.Time = sdf.format(event.TimeInUTC);
						event.io = getAttributeValue(line, "io=\"");
						event.port = getAttributeValue(line, "port=\"");
						event.code = getAttributeValue(line, "code=\"");
						event.itemId = NetworkDIOLiveParser.getItemId(event.deviceId, event.io, event.port);
						result.add(event);
					}
				} 
				else 
				{
					break;
				}
			}
			return result;
		} 
		catch (Exception ex) 
		{
			return null;
		}
		finally
		{
			try
			{
				// Closes the stream again so that it is also closed when reading or parsing threw.
				is.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private String getAttributeValue(String line, String param) 
	{
		// Returns the text between param, which ends in an opening quote, and the next quote; for
		// example channel=" on <NetworkDIO channel="3"> gives "3". If param is absent, indexOf
		// gives -1 and substring throws.
		int start = line.indexOf(param);
		String tmp = line.substring(start);
		tmp = tmp.substring(param.length());
		int end = tmp.indexOf("\"");
		return tmp.substring(0, end);
	}
}
