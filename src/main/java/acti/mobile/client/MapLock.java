/*
 * A lazily created, process-wide singleton holding one int lock status per map view index, 0 to
 * 98, each starting at 0.
 */
package acti.mobile.client;

public class MapLock {
    private static MapLock instance;
    //系統可操作地圖的數量
    private int[] lock = new int[99];

    public static MapLock getInstance() {
        if (instance == null) {
            instance = new MapLock();
        }
        return instance;
    }

    public void setMapViewLock(int column, int lockStatus) {
        this.lock[column] = lockStatus;
    }

    public int getMapViewLock(int column) {
        return lock[column];
    }

}
