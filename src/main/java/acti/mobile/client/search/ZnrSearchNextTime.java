/*
 * Finds jump targets in an ordered list of TrackEvent recordings. getNextTime looks forward for
 * the first start that follows a gap, and getPreviousTime looks backward for the last end before
 * one. Both return 0 when the list is null or empty or nothing matches, and state 0 short-circuits
 * to the first start or the last end. The list is used in the order given; neither method sorts
 * it.
 */
package acti.mobile.client.search;

import acti.data.struct.TrackEvent;

import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ZnrSearchNextTime {

    /*  getNextTime
     *   find recording list's next time,and return the date
     *   @param[in] ArrayList recording list
     *   @param[in] state recording state
     *   @return long return the next time
     * */
        public long  getNextTime(ArrayList<TrackEvent> recordingList,int recordingState)
        {
            // 0 marks "no time found" and is what callers get for a null or empty list.
            long result = 0;
            if(null != recordingList )
            {
                if(recordingList.size()>1 )
                {
                    if(recordingState == 0)
                    {
                        result = recordingList.get(0).startTime;
                    }
                    else
                    {
                        // Returns the start of the first item that begins after the previous one
                        // ends. For example, 100–200, 200–300 and 350–400 give 350, because
                        // 200−200 is not positive but 350−300 is.
                        for(int i = 0 ; i<recordingList.size()-1;i++)
                        {
                            TrackEvent currentItem = recordingList.get(i);
                            if(i+1<recordingList.size()) {
                                TrackEvent nextItem = recordingList.get(i + 1);
                                if (nextItem.startTime - currentItem.endTime > 0)
                                {
                                    result = nextItem.startTime;
                                    break;
                                }
                            }
                        }
                    }
                }
                else if(recordingList.size() == 1)
                {
                    // A single item with a non-zero state has no neighbour to compare against, so
                    // 0 is returned.
                    if(recordingState == 0)
                        result = recordingList.get(0).startTime;
                }
            }
            return result;
        }

    /*  getPreviousTime
     *   find recording list's previous time,and return the date
     *   @param[in] ArrayList recording list
     *   @param[in] state recording state
     *   @return long return the previous time
     * */
    public long  getPreviousTime(ArrayList<TrackEvent> recordingList,int recordingState)
    {
        long result = 0;
        if(null != recordingList )
        {
            // Logs at error level on every call with a non-null list.
            Log.e("tracer","recordingList:"+recordingList.size());
            Log.e("tracer","recordingState:"+recordingState);
            if(recordingList.size()>1 )
            {
                if(recordingState == 0)
                {
                    result = recordingList.get(recordingList.size()-1).endTime;
                    // The log multiplies the result by 1000 before building a Timestamp, so it
                    // formats the result as seconds.
                    Log.e("tracer","result:"+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Timestamp(result*1000)));
                }
                else
                {

                    // Mirrors getNextTime from the end. With 100–200, 200–300 and 350–400, the
                    // first positive gap found is 350−300, so 300 is returned.
                    for(int i = recordingList.size()-1 ; i>0;i--)
                    {
                        TrackEvent nextItem = recordingList.get(i);

                        if(i-1>=0) {
                            TrackEvent currentItem = recordingList.get(i - 1);
                            if (nextItem.startTime - currentItem.endTime > 0)
                            {
                                result = currentItem.endTime;
                                break;
                            }
                        }
                    }
                }
            }
            else if(recordingList.size() == 1)
            {
                // As in getNextTime, a single item gives a time only when the state is 0.
                if(recordingState == 0)
                    result = recordingList.get(recordingList.size()-1).endTime;
            }
        }
        return result;
    }
}
