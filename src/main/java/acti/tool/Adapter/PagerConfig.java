/*
 * Holds two process-wide static settings, a fling threshold that defaults to 1000 and a
 * milliseconds-per-inch value that defaults to 60. Any change applies to every later reader.
 */
package acti.tool.Adapter;

public class PagerConfig {

    private static int sFlingThreshold = 1000;

    private static float sMillisecondsPreInch = 60;

    public static int getFlingThreshold() {
        return sFlingThreshold;
    }

    public static void setFlingThreshold(int flingThreshold) {
        sFlingThreshold = flingThreshold;
    }

    public static float getMillisecondsPreInch() {
        return sMillisecondsPreInch;
    }

    public static void setMillisecondsPreInch(float milliseconds) {
        sMillisecondsPreInch = milliseconds;
    }
}
