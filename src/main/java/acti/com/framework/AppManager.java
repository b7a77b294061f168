/*
 * Keeps one static registry of live JActivity instances, keyed by each instance's simple class
 * name, so other code can finish, query or pass extras to a screen by its class alone. addActivity
 * creates the map on first use. finishActivity, sendMessage, finishAllActivity, getActivitySize
 * and hasActivity read the map without a null check, so they depend on an earlier addActivity.
 * appExit runs finishAllActivity and then ends the process.
 */
package acti.com.framework;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AppManager {

	/**
	 * Holds at most one instance per simple name, so a second instance of the same class replaces
	 * the first in the map without finishing it.
	 */
	private static HashMap<String, JActivity> activityMap;

	/**
	 * put the JActivity into the activity mapping
	 * 
	 * @param activity
	 */
	public static void addActivity(JActivity activity) {
		if (activityMap == null) {
			activityMap = new HashMap<String, JActivity>();
		}

		activityMap.put(activity.getClass().getSimpleName(), activity);
	}

	/**
	 * finish a activity with an animation
	 * 
	 * @param cls
	 * @param anim
	 *            define it's need animation
	 */
	public static void finishActivity(Class<? extends JActivity> cls,
			boolean anim) {
		try {
			// The catch below also absorbs the NullPointerException raised when no activity was
			// ever added.
			if (activityMap.get(cls.getSimpleName()) != null) {
				activityMap.get(cls.getSimpleName()).finishWithAnimation(anim);
				activityMap.remove(cls.getSimpleName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static void finishActivity(Class<? extends JActivity> cls) {
		finishActivity(cls, true);
	}
	
	public static void sendMessage(Class<? extends JActivity> cls,String key,String value){
		// The target must be registered; otherwise the lookup yields null and this call throws.
		activityMap.get(cls.getSimpleName()).getIntent().putExtra(key, value);
	}

	/**
	 * Finished all the activity which be cached before
	 */
	public static void finishAllActivity() {
		Iterator<Entry<String, JActivity>> iterator = activityMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, JActivity> entry = iterator
					.next();
			entry.getValue().finishWithAnimation(false);
		}
		// The map is emptied once, after the loop, so the iteration never runs over a modified
		// map.
		activityMap.clear();
	}

	/**
	 * To exit the program safely
	 * 
	 * @param context
	 */
	public static void appExit(Context context) {
		try {
			// An exception at any step, including from finishAllActivity on a never-created map,
			// skips the exit and only prints the trace.
			finishAllActivity();
			ActivityManager activityMgr = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityMgr.restartPackage(context.getPackageName());
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the current exist activity number
	 * 
	 * @return
	 */
	public static int getActivitySize() {
		return activityMap.size();
	}

	public static boolean hasActivity(Class<? extends JActivity> cls) {
		return activityMap.get(cls.getSimpleName()) != null;
	}

	public static void removeActivity(JActivity activity){
		// Removes whatever entry holds this class name, without checking that it is this very
		// instance.
		if(activityMap!=null&&activityMap.get(activity.getClass().getSimpleName())!=null)
			activityMap.remove(activity.getClass().getSimpleName());
	}
	
	/**
	 * Only forgets the references; unlike finishAllActivity, it finishes no activity.
	 */
	public static void removeAllActivityStack() {
		try {
			if (activityMap != null) {
				activityMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
