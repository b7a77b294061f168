package acti.com.util;

import acti.data.struct.DataManager;
import acti.data.struct.TvWall;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import androidx.core.content.ContextCompat;

/**
 * Static helpers: sizes, input checks, permissions, app state and TV-wall rights.
 */
public class JUtil {

	/** A site name: any text without the characters \ / : * ? " < > | */
	public static final String SiteNameRg = "^[^\\\\/:*?\"<>|]*$";

	/**
	 * A host: an IPv4 address, or a DNS name (labels of letters, digits and inner hyphens) that is
	 * not made of digits and dots only.
	 */
	public static final String HostRg = "^(((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])"
			+ "|(?![0-9.]+$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*)$";

	/** Digits only. */
	public static final String numberRg = "^[0-9]+$";

	/** Characters an account may not hold. */
	private static final String InvalidAccountChars = "/:*?\"<>|'%&#;,";

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean isRightInput(String input, String regex) {
		return input != null && input.matches(regex);
	}

	/**
	 * True when every character is a half-width (single-byte) character.
	 */
	public static boolean isHalfWidth(String input) {
		if (input == null) {
			return true;
		}
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			boolean ascii = c >= 0x20 && c <= 0x7E;
			boolean halfWidthForm = c >= 0xFF61 && c <= 0xFFDC;
			if (!ascii && !halfWidthForm) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the account holds none of the characters the servers reject.
	 */
	public static boolean checkAccountChar(String account) {
		if (account == null) {
			return true;
		}
		for (int i = 0; i < account.length(); i++) {
			if (InvalidAccountChars.indexOf(account.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the account is empty or starts with a letter, a digit or an underscore.
	 */
	public static boolean checkAccountWord(String account) {
		if (account == null || account.length() == 0) {
			return true;
		}
		char first = account.charAt(0);
		return Character.isLetterOrDigit(first) || first == '_';
	}

	/**
	 * True when no dot starts or ends the account and no two dots follow each other.
	 */
	public static boolean checkAccountDotFormat(String account) {
		if (account == null || account.length() == 0) {
			return true;
		}
		return !account.startsWith(".") && !account.endsWith(".") && !account.contains("..");
	}

	/**
	 * The invalid-account message with the rejected characters filled in (at a %s in the message,
	 * else after it).
	 */
	public static String getInvalidAccountFormatMsg(String message) {
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < InvalidAccountChars.length(); i++) {
			if (i > 0) {
				chars.append(' ');
			}
			chars.append(InvalidAccountChars.charAt(i));
		}
		if (message.contains("%s") || message.contains("%1$s")) {
			return String.format(Locale.getDefault(), message, chars.toString());
		}
		return message + " " + chars;
	}

	/**
	 * Trims spaces, including no-break and ideographic spaces; null stays null.
	 */
	public static String trim(String text) {
		if (text == null) {
			return null;
		}
		int start = 0;
		int end = text.length();
		while (start < end && isSpace(text.charAt(start))) {
			start++;
		}
		while (end > start && isSpace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(start, end);
	}

	private static boolean isSpace(char c) {
		return Character.isWhitespace(c) || c == '\u00A0' || c == '\u3000';
	}

	public static String byteToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	public static void setTextEllipsizeToEnd(TextView textView) {
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * As setTextEllipsizeToEnd, for list rows: one line without changing the view's input type.
	 */
	public static void setTextEllipsizeToEndForListView(TextView textView) {
		textView.setMaxLines(1);
		textView.setHorizontallyScrolling(false);
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The app's network requests may run on the UI thread.
	 */
	public static void allowNetWorkRunOnUI() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	public static boolean checkGPSPermissions(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when none of the app's processes is in the foreground.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName != null && process.processName.startsWith(context.getPackageName())) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return false;
				}
			}
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName != null && process.processName.startsWith(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager == null || powerManager.isInteractive();
	}

	/**
	 * Closes every screen and starts the app again at its launcher screen.
	 */
	public static void restartApp(Context context) {
		acti.com.framework.AppManager.finishAllActivity();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(context.getPackageName());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("NoAnim", 0);
		context.startActivity(intent);
	}

	/**
	 * True when the logged-in user has at least one TV wall.
	 */
	public static boolean hasTvWallList() {
		if (DataManager.isInstanceNull()) {
			return false;
		}
		TreeMap<String, TvWall> list = DataManager.getInstance().getTvWallList();
		return list != null && !list.isEmpty();
	}

	/**
	 * True when the user may send live video to at least one of the TV walls.
	 */
	public static boolean hasTvWallPermission() {
		if (!hasTvWallList()) {
			return false;
		}
		for (TvWall tvWall : DataManager.getInstance().getTvWallList().values()) {
			if (tvWall.live == 1) {
				return true;
			}
		}
		return false;
	}
}
