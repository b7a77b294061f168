/*
 * Orders numeric strings by integer value after trimming, so " 9" sorts before "10". A string that
 * is not an integer makes Integer.parseInt throw NumberFormatException.
 */
package acti.com.util;

import java.util.Comparator;

public class MapKeyComparator implements Comparator<String>{
	
	 @Override
	    public int compare(String str1, String str2 ){
	        
		 	int i1 = Integer.parseInt(str1.trim());
		 	int i2 = Integer.parseInt(str2.trim());
		 	
	        if( i1 < i2){
	            return -1;
	        }else if( i1 > i2){
	            return 1;
	        }else{
	            return 0;
	        }
	    }
	
}
