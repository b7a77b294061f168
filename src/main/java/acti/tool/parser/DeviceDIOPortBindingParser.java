/*
 * Reads text lines from a stream and builds a map from the first comma-separated value between
 * each line's outer single quotes to the values after it. The map is replaced on every parse call
 * and read back through getResult.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * acti.tool.parser DeviceDIOPortBindingParser.java
 */
public class DeviceDIOPortBindingParser {
	
	private HashMap<String, String[]> result;

	public int parse(InputStream inputStream){
		try{
			this.result = new HashMap<String, String[]>();
			
			BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
		    String temp = null;
		    
		    int index1;
		    String[] param1;	    
		    
		    while((temp = bf.readLine()) != null){
		    	// A line containing ERROR stops the read and returns 0, keeping only the entries
		    	// stored so far. 1 means every line was read, and -1 means an exception, for
		    	// example from a line with no single quotes.
		    	if(temp.contains("ERROR"))
		    		return 0;
			    
			    // The value between the quotes is a comma-separated list; the first entry is the key.
			    index1 = temp.indexOf("'");
			    temp = temp.substring(index1 + 1, temp.lastIndexOf("'"));
			    param1 = temp.split(",");
			    // For a quoted part of 'DI1,DO1,DO2', the key is DI1 and the stored array is {DO1,
			    // DO2}. A lone value gives an empty array, and a repeated key replaces the earlier
			    // array.
			    String[] param2 = new String[param1.length -1];
			    for(int i = 0; i < param1.length - 1; i++){
			    	param2[i] = param1[i+1];
			    }
			    result.put(param1[0], param2);
		    }
 
			return 1;
		}
		catch(Exception e){
			return -1;
		}
	}
	public HashMap<String, String[]> getResult(){
		return this.result;
	}

}
