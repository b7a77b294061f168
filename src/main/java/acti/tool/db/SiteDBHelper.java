/*
 * Keeps the app's saved sites in a SQLite database with three tables: a site table keyed by
 * SITE_ID, a device table that holds at most one channel row per site under the same SITE_ID, and
 * a notification table keyed by NOTIFI_ID. The column-name arrays drive everything. A static block
 * turns them into CREATE TABLE statements, and the queries, inserts and duplicate checks pick
 * columns by array index, so reordering an array changes which column each method touches. Writes
 * use getWritableDatabase, while reads go through getReadableDb, which first closes the instance
 * it held. Site inserts and updates pair each site row with its device row, and onUpgrade walks a
 * stored schema version forward inside one transaction.
 */
package acti.tool.db;

import acti.com.util.JLog;
import acti.data.struct.VideoServer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SiteDBHelper extends SQLiteOpenHelper {

    public final static String DatabaseName = "MobileClientDB.db";
    /**
     * Passed to SQLiteOpenHelper as the schema version, so a database stored with a lower number
     * is sent through onUpgrade, which needs a case for each earlier version a device may still
     * hold.
     */
    public final static int lastReadDbVersion = 2016;

    public static final String MainTable = "SiteManagerTb";

    public static final String NotificationTable = "NotificationTable";

    public static final String DeviceServerTable = "DeviceServerTable";

    /**
     * Order matters. Index 0 becomes the primary key. Other methods reach columns by position: 1
     * NAME, 2 HOST, 3 PORT, 7 TYPE_ID, and length-4, which is 12 (SUBSCRIPTIONARN) with these 16
     * names. onCreate builds every name here, so a new column also needs an ALTER step in
     * onUpgrade.
     */
    public static String[] MAIN_TABLE_FIELDS = {
            "SITE_ID",
            "NAME",  //自定名稱
            "HOST",  //位置
            "PORT",  //port
            "TIMEOUT",
            "ACCOUNT",        //使用者帳號
            "PASSWORD",       //使用者密碼
            "TYPE_ID",        //site type, e.g. VideoServer
            "LONGITUDE",
            "LATITUDE",
            "NOTIFI_ID",
            "ALLOW_NOTIFI",
            "SUBSCRIPTIONARN",
            "PROTOCOL",
            "URI",
            "SSL"
    };

    /**
     * Index 0 is the same SITE_ID name as the site table and is this table's primary key, which
     * allows one device row per site. Index 3 holds the selected channel as text, and the
     * duplicate and search queries compare it against strings.
     */
    public static String[] DeviceServerTable_Field = {
            "SITE_ID",
            "Name",
            "TotalChannel",
            "SelectChannel",
            "Comment",
    };

    /**
     * Index 0 becomes the INTEGER PRIMARY KEY and is the key that the single-row read, update and
     * delete methods match on.
     */
    public static String[] NotificationTable_Field = {
            "NOTIFI_ID",
            "IP",
            "Port",
            "Account",
            "Password",
            "DeviceName",
            "MobileArn",
            "Comment",
    };

    /**
     * Set once by the static block. The Create*FieldsStr strings hold the non-key column names,
     * and the Sql* strings hold the full CREATE TABLE statements used by onCreate and onUpgrade.
     */
    public static String CreateMainFieldsStr;
    public static String CreateDeviceServerTableFieldsStr;
    public static String CreateNotificationTableFieldsStr;
    public static String SqlMainTable;
    public static String SqlSecondTable;
    public static String SqlNotifiTable;

    /**
     * Static initializers run in textual order, so the field arrays above are already filled when
     * these strings are built.
     */
    static
    {
        CreateMainFieldsStr =        fieldString(MAIN_TABLE_FIELDS);
        CreateDeviceServerTableFieldsStr = fieldString(DeviceServerTable_Field);
        CreateNotificationTableFieldsStr = fieldString(NotificationTable_Field);

        SqlMainTable = creatTableQuery(MainTable, CreateMainFieldsStr);
        SqlSecondTable = creatTableQuery(DeviceServerTable, CreateDeviceServerTableFieldsStr);
        SqlNotifiTable = creatTableQuery(NotificationTable, CreateNotificationTableFieldsStr);
    }

    /**
     * The last database handed out by getReadableDb, kept so that the next read or close can close
     * it.
     */
    private SQLiteDatabase db = null;
    /**
     * Only selectWithJoin stores its cursor here; closeCursor closes that cursor before the next
     * read.
     */
    private Cursor cursor = null;
    /**
     * Kept for onUpgrade, which passes it to NotificationMsgDBHelper.getInstance.
     */
    private Context context;

    public SiteDBHelper(Context context) {
        super(context, DatabaseName, null, lastReadDbVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SqlMainTable);
        db.execSQL(SqlSecondTable);
        db.execSQL(SqlNotifiTable);
    }

    /**
     * Gives the key column the type INTEGER PRIMARY KEY and leaves the other columns untyped. For
     * the notification table this yields CREATE TABLE IF NOT EXISTS NotificationTable (NOTIFI_ID
     * INTEGER PRIMARY KEY, IP, Port, Account, Password, DeviceName, MobileArn, Comment);.
     */
    private static String creatTableQuery(String tableName, String fieldString)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        // The site and device tables share SITE_ID as their key, and MAIN_TABLE_FIELDS[0] and
        // DeviceServerTable_Field[0] hold the same name.
        if( tableName.equals(MainTable) || tableName.equals(DeviceServerTable)){
            sb.append(MAIN_TABLE_FIELDS[0]);
        }else if(tableName.equals(NotificationTable)){
            sb.append(NotificationTable_Field[0]);
        }
        sb.append(" INTEGER PRIMARY KEY, ");
        sb.append(fieldString).append(");");
        JLog.d("SiteDB", "creatTableQuery " + sb.toString());
        return sb.toString();
    }

    // joins all field names except the first one (the primary key)
    private static String fieldString(String[] field)
    {
        StringBuilder fieldStr = new StringBuilder();
        int len = field.length;
        // Starting at 1 leaves the key column to creatTableQuery. For the device table the result
        // is Name, TotalChannel, SelectChannel, Comment, with no comma after the last name; a
        // one-element array gives an empty string.
        for (int i = 1; i < len; i++) {
            fieldStr.append(field[i]);
            if (i != len - 1) {
                fieldStr.append(", ");
            }
        }
        return fieldStr.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Nothing happens when the version is the same or lower. All steps share one transaction,
        // so a failure partway rolls every step back.
        if(newVersion > oldVersion ) {
            db.beginTransaction();
            boolean transSucc = false;
            try {
                // Each case falls through to the next, so one call runs every step from the
                // stored oldVersion on. An unknown oldVersion reaches default and commits nothing.
                switch (oldVersion) {
                    case 2012:
                        // ADD with no type creates an untyped column, and existing rows get NULL
                        // in it.
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  LONGITUDE ; ");
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  LATITUDE ; ");
                        transSucc = true;
                    case 2013:
                        // Created from the current NotificationTable_Field list; IF NOT EXISTS
                        // lets this run even when the table is already there.
                        db.execSQL(SqlNotifiTable);
                        transSucc = true;
                    case 2014:
                        // The notification table is dropped and rebuilt from the current field
                        // list, so the rows it held are lost. A 2013 database also loses the table
                        // the previous case just created.
                        db.execSQL("DROP TABLE IF EXISTS " + NotificationTable);
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  NOTIFI_ID ; ");
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  ALLOW_NOTIFI ; ");
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  SUBSCRIPTIONARN ; ");
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  PROTOCOL ; ");
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  URI ; ");
                        db.execSQL(SqlNotifiTable);

                        // Runs the notification-message upgrade on the same db and transaction,
                        // passing the original oldVersion, so its changes commit or roll back
                        // together with these. Only oldVersion 2012, 2013 or 2014 reaches this
                        // call.
                        NotificationMsgDBHelper.getInstance(context).onUpgrade(db, oldVersion, newVersion);
                        transSucc = true;
                    case 2015:
                        db.execSQL(" ALTER TABLE " + MainTable + " ADD  SSL ; ");
                        transSucc = true;
                    default:
                        break;
                }
            }catch (SQLException e){
                String msg = "資料庫更新失敗\n" + e.getMessage();
                JLog.d("SiteDB", "DataBase Upgrade Error " + msg);
                db.endTransaction();
                throw e;
            }
            // transSucc is true only when oldVersion matched a case. For any other stored version
            // the transaction ends uncommitted and nothing changes.
            if(transSucc)
                db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public synchronized void close() {
        super.close();

        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Closes whatever instance the previous call returned, then asks the helper again and holds
     * the new one.
     */
    private SQLiteDatabase getReadableDb() {
        if (db != null) {
            db.close();
        }

        db = this.getReadableDatabase();

        return db;
    }

	/*====================================================
     * Read  Site Table & 	DeviceServer Table
	 =====================================================*/

    public Cursor selectAll() {
        closeCursor();
        // No ORDER BY is given. The cursor is not stored in the field, so the caller has to close
        // it.
        return getReadableDb().query(MainTable, MAIN_TABLE_FIELDS, null, null, null, null, null, null);
    }

    public Cursor selectAll_DESC() {
        closeCursor();
        // Orders by SITE_ID from high to low.
        return getReadableDb().query(MainTable, MAIN_TABLE_FIELDS, null, null, null, null, MAIN_TABLE_FIELDS[0]+" DESC ", null);
    }

    public Cursor selectWithJoin(String siteId){
        closeCursor();
        // An inner join, so a site without a device row yields no rows. SELECT * returns the site
        // columns first, then the device columns.
        String SQL = " SELECT * FROM SiteManagerTb a INNER JOIN DeviceServerTable b ON a." + MAIN_TABLE_FIELDS[0] + " = b." + MAIN_TABLE_FIELDS[0] +
                " WHERE b." + MAIN_TABLE_FIELDS[0] +" =? ORDER BY " + MAIN_TABLE_FIELDS[0]+" DESC";
        // The cursor is stored so that the next read's closeCursor closes it.
        return this.cursor = getReadableDb().rawQuery(SQL, new String[] { siteId });
    }

    public Cursor selectSiteTable(String siteId){
        closeCursor();
        // Null columns returns every column, and the id is bound as a string parameter.
        return getReadableDb().query(MainTable, null, MAIN_TABLE_FIELDS[0] + " = ? ", new String[]{siteId},null, null, null);
    }

    public Cursor selectDeviceServerTable(String siteId){
        closeCursor();
        // Returns at most one row, since SITE_ID is this table's primary key.
        return getReadableDb().query(DeviceServerTable, null, DeviceServerTable_Field[0] + " = ? ", new String[]{siteId},null, null, null);
    }

    /**
     * Returns at once when no cursor is stored and leaves an already-closed cursor alone. The
     * field is not cleared, so later calls check the same cursor again.
     */
    private void closeCursor() {
        if (this.cursor == null) {
            return;
        }

        if (!this.cursor.isClosed()) {
            this.cursor.close();
        }
    }

	/*==========================================================
     * INSERT DATA INTO  Site Table   Device Server Table
	 =========================================================*/

    public long insert(ContentValues values, VideoServer videoServer){
        // SITE_ID is an INTEGER PRIMARY KEY, so the row id that insert returns is the new site's
        // SITE_ID. For example, 7 becomes the device row's key "7". A result of -1 means the
        // insert failed, and then no device row is written.
        SQLiteDatabase db1 = getWritableDatabase();
        long result = db1.insert(MainTable, null, values);
        if (result != -1) {
            insertDeviceServerTable(db1, String.valueOf(result), videoServer, "");
        }
        return result;
    }

    private long insertDeviceServerTable(SQLiteDatabase db, String site_id, VideoServer videoServer, String comment){
        return db.insert(DeviceServerTable, null, videoServerCV(site_id, videoServer, comment));
    }

    /**
     * Channel numbers are stored as strings. For example, channels 16 and selectedChannel 1 become
     * "16" and "1", which is what the string comparisons in selectVideoServer and
     * selectVideoServer_0or1 expect.
     */
    private ContentValues videoServerCV(String site_id, VideoServer videoServer, String comment) {
        ContentValues values = new ContentValues();
        values.put(DeviceServerTable_Field[0], site_id);
        values.put(DeviceServerTable_Field[1], videoServer.name);
        values.put(DeviceServerTable_Field[2], String.valueOf(videoServer.channels));
        values.put(DeviceServerTable_Field[3], String.valueOf(videoServer.selectedChannel));
        values.put(DeviceServerTable_Field[4], comment);
        return values;
    }

    /*==========================================================
	 * UPDATE DATA INTO  Site Table  Device Server Table
	 =========================================================*/
    public boolean update(ContentValues values, String SID){
        SQLiteDatabase sdb = getWritableDatabase();
        int result = 0;
        if (values != null) {
            result = sdb.update(MainTable, values, "SITE_ID=?", new String[]{String.valueOf(SID)});
        }

        return (result != 0);
    }

    /**
     * The device row is written even when values is null. Its result does not count: the return
     * value reports only the site table update.
     */
    public boolean update(ContentValues values, String SID, VideoServer videoServer){
        SQLiteDatabase sdb = getWritableDatabase();
        int result = 0;
        if (values != null) {
            result = sdb.update(MainTable, values, MAIN_TABLE_FIELDS[0] + " = ?", new String[]{String.valueOf(SID)});
        }

        // An update count of 0 means SID has no device row yet, so one is inserted, which keeps
        // each site paired with a device row.
        if(sdb.update(DeviceServerTable, videoServerCV(SID,videoServer,""), MAIN_TABLE_FIELDS[0] + " = ?", new String[]{String.valueOf(SID)}) == 0) {		//if not exist --> insert
            insertDeviceServerTable(sdb, SID, videoServer, "");
        }

        return (result != 0);
    }

    /*====================================================
     * DELETE  Site Table   Device Server Table
	 =====================================================*/
    public boolean delete(String SID){
        // Both deletes share one transaction, so a site and its device row are removed together.
        // The method returns true whether or not any row matched.
        SQLiteDatabase db1 = getWritableDatabase();
        db1.beginTransaction();

        db1.delete(MainTable, MAIN_TABLE_FIELDS[0] + "=?", new String[] { SID });
        db1.delete(DeviceServerTable, DeviceServerTable_Field[0] + " =? ", new String[]{SID});

        db1.setTransactionSuccessful();
        db1.endTransaction();

        return true;
    }

    /*====================================================
     * check if has same name site
	 =====================================================*/
    public boolean hasDuplicateName(String name) {
        // An exact match on NAME with SQLite's default case-sensitive comparison. The cursor is
        // opened only to count rows.
        SQLiteDatabase sdb = getReadableDb();
        Cursor cursor = sdb.query(MainTable, null, MAIN_TABLE_FIELDS[1] + " = ? ", new String[] { name }, null, null, null);
        if(cursor.getCount() == 0){
            cursor.close();
            return false;
        }else {
            cursor.close();
            return true;
        }

    }

    /**
     * SID is the id of the site being edited, or "" when a site is being added. Returns true when
     * another site already uses the same HOST, PORT and channel.
     */
    public boolean hasDuplicateHostPort(String Host, String Port, String SelectCH, String SID) {
        boolean hasDup = false;

        Cursor cursor = null;
        // "0" and "1" count as the same channel selection, so both values are matched together. A
        // form without a channel ("") is a site stored with channel 0.
        if(SelectCH.equals("") || SelectCH.equals("0") || SelectCH.equals("1")) {
            cursor = selectVideoServer_0or1(Host, Port);
        }else{
            cursor = selectVideoServer(Host, Port, SelectCH);
        }
        if(cursor.getCount() == 0){
            hasDup = false;
        }else{
            hasDup = true;
            if(!SID.equals("")){ //Edit case
                cursor.moveToFirst();
                hasDup = false; //only rows with site_id = SID, return false
                for(int i = 0; i < cursor.getCount(); i++) {
                    // Column 0 of SELECT * is a.SITE_ID. With SID "5", rows that all have SITE_ID
                    // 5 give false; rows for sites 5 and 8 give true once row 8 is reached.
                    if (!cursor.getString(0).equals(SID)) {
                        hasDup = true; //another site uses the same host and port
                        break;
                    }
                    cursor.moveToNext();
                }
            }

        }
        cursor.close();
        return hasDup;
    }

    /**
     * Host, port and selected channel are all compared as text.
     */
    public Cursor selectVideoServer(String Host, String Port, String SelectCH){
        String SQL = " SELECT * FROM " +
                MainTable + " a  " +
                "INNER JOIN " + DeviceServerTable + " b  " +
                "ON a." + MAIN_TABLE_FIELDS[0] + " = b." + DeviceServerTable_Field[0] + " " +
                "WHERE a." + MAIN_TABLE_FIELDS[2] + " = ?  " +
                "and a." + MAIN_TABLE_FIELDS[3] + " = ?  " +
                "and b." + DeviceServerTable_Field[3] + " = ? ";
        SQLiteDatabase sbd = getReadableDb();
        return sbd.rawQuery(SQL, new String[]{Host, Port, SelectCH});
    }

    /**
     * The same join as selectVideoServer, but it accepts channel '0' or '1'. It is used when the
     * form's channel is "", "0" or "1".
     */
    public Cursor selectVideoServer_0or1(String Host, String Port){
        String SQL = " SELECT * FROM " +
                MainTable + " a  " +
                "INNER JOIN " + DeviceServerTable + " b  " +
                "ON a." + MAIN_TABLE_FIELDS[0] + " = b." + DeviceServerTable_Field[0] + " " +
                "WHERE a." + MAIN_TABLE_FIELDS[2] + " = ?  " +
                "and a." + MAIN_TABLE_FIELDS[3] + " = ?  " +
                "and ( b." + DeviceServerTable_Field[3] + " = '0'  " +
                "or b." + DeviceServerTable_Field[3] +  " = '1' )";
        SQLiteDatabase sbd = getReadableDb();
        return sbd.rawQuery(SQL, new String[]{Host, Port});
    }


    public boolean hasRegisterVideoServer(String URI){  //true when at least two sites share this SUBSCRIPTIONARN
        SQLiteDatabase sdb = getReadableDb();
        // Index length-4 is 12 (SUBSCRIPTIONARN) with the current 16 names. A single matching site
        // returns false.
        Cursor cursor = sdb.query(MainTable, null, MAIN_TABLE_FIELDS[MAIN_TABLE_FIELDS.length-4] + " = ? ", new String[] { URI }, null, null, null);
        boolean isVideoServer = cursor.getCount() >= 2;
        cursor.close();
        return isVideoServer;
    }

    /*========================================================================================
     * Search Site
	 ======================================================================================*/
    public Cursor selectSite(String keyword) {    //key word => for SUBSCRIPTIONARN
        // getSiteColumns prefixes each name with the alias a., so only site columns are returned,
        // in MAIN_TABLE_FIELDS order.
        String SQL = " SELECT " + getSiteColumns(MAIN_TABLE_FIELDS) + " " +
                "FROM " +
                MainTable + " a  " +
                "WHERE a." + MAIN_TABLE_FIELDS[MAIN_TABLE_FIELDS.length-4] + " LIKE ? ";
        // Wrapping the keyword in % finds it anywhere, so "abc" matches "xabcy". A % or _ inside
        // the keyword also acts as a LIKE wildcard.
        String keyword_q = "%" + keyword + "%";
        SQLiteDatabase sbd = getReadableDb();
        return sbd.rawQuery(SQL, new String[]{keyword_q});
    }

    public Cursor selectSite(String keyword, String selectCH) {    //key word => for SUBSCRIPTIONARN
        String SQL = " SELECT " + getSiteColumns(MAIN_TABLE_FIELDS) + " " +
                "FROM " +
                MainTable + " a  " +
                "WHERE a." + MAIN_TABLE_FIELDS[MAIN_TABLE_FIELDS.length-4] + " LIKE ? ";
        String keyword_q = "%" + keyword + "%";
        SQLiteDatabase sbd = getReadableDb();
        Cursor cursor = sbd.rawQuery(SQL, new String[]{keyword_q});
        // Only the first matching row's TYPE_ID decides whether to query again. With no match, the
        // empty cursor is returned as it is.
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            int typeIndex = cursor.getColumnIndex(MAIN_TABLE_FIELDS[7]);
            String type = cursor.getString(typeIndex);
            if (type.contains("VideoServer")||type.contains("NONE")) {
                // The join drops sites that have no device row. When selectCH is given, it also
                // keeps only sites whose SelectChannel equals it. The first cursor is closed
                // before the second replaces it.
                SQL = " SELECT " + getSiteColumns(MAIN_TABLE_FIELDS) + " " +
                        "FROM " +
                        MainTable + " a  " +
                        "JOIN " + DeviceServerTable + " b  " +
                        "ON a." + MAIN_TABLE_FIELDS[0] + " = b." + DeviceServerTable_Field[0] + " " +
                        "WHERE a." + MAIN_TABLE_FIELDS[MAIN_TABLE_FIELDS.length - 4] + " LIKE ? ";
                String[] args;
                if (selectCH.equals("")) {
                    args = new String[]{keyword_q};
                } else {
                    SQL += " and b." + DeviceServerTable_Field[3] + " = ? ";
                    args = new String[]{keyword_q, selectCH};
                }
                cursor.close();
                cursor = sbd.rawQuery(SQL, args);
            }
        }
            return cursor;
    }


    /*====================================================
     * Read  NotificationTable
	 =====================================================*/

    public Cursor selectNotifiTable_All() {
        closeCursor();
        // Neither notification cursor is stored in the field, so callers close them.
        return getReadableDb().query(NotificationTable, null, null , null,null, null, null, null );
    }

    public Cursor selectNotifiTable_One(String ID) {
        closeCursor();
        return getReadableDb().query(NotificationTable, null, NotificationTable_Field[0] + " = ? ", new String [] {ID} ,null, null, null );
    }

	/*==========================================================
     * DB control
	 =========================================================*/
    public boolean insertNotifiTable(ContentValues values){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long result = db.insert(NotificationTable, null, values);

        boolean success;
        // insert returns -1 on failure. In that case the transaction ends uncommitted and false is
        // returned; any other row id commits it.
        if(result == -1){
            success = false;
        }else{
            db.setTransactionSuccessful();
            success = true;
        }
        db.endTransaction();
        return success;
    }


    public boolean updateNotifiTable(String ID,ContentValues values) {
        boolean result = false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        int update = db.update(NotificationTable,values,  NotificationTable_Field[0] + " = ?", new String[]{String.valueOf(ID)});

        if (update != 0) {  //commit only when a row changed
            db.setTransactionSuccessful();
            result = true;
        }
        db.endTransaction();

        return result;
    }

    public boolean deleteNotifiTable(String ID){
        boolean result = false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int delete = db.delete(NotificationTable,  NotificationTable_Field[0] + " = ?", new String[]{String.valueOf(ID)}) ;
        // When no row is deleted, the transaction ends uncommitted and false is returned, so an
        // unknown ID reads as a failure.
        if (delete != 0) {
            db.setTransactionSuccessful();
            result = true;
        }
        db.endTransaction();
        return result;
    }

    /**
     * Produces a.SITE_ID, a.NAME, …, a.SSL, so a joined query returns only the site columns and no
     * second SITE_ID.
     */
    private String getSiteColumns(String[] fields){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < fields.length; i++){
            String field = "a." + fields[i];
            sb.append(field);
            if(i != fields.length-1){
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Clears notification settings on every site: ALLOW_NOTIFI becomes the text "false" and
     * SUBSCRIPTIONARN becomes an empty string. Returns false when the number of updated rows
     * differs from the row count.
     */
    public boolean unRegisterEndpoint_Site(){
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("ALLOW_NOTIFI", String.valueOf(false));
        values.put("SUBSCRIPTIONARN", "");

        // Counts the rows inside the same transaction, so the comparison below checks that the
        // update touched every site. An empty table compares 0 with 0, commits and returns true.
        Cursor cursor = db.query(MainTable, null, null, null, null, null, null);

        if(db.update(MainTable, values, null, null) != cursor.getCount()){
            result = false;
        }else{
            db.setTransactionSuccessful();
        }
        cursor.close();

        db.endTransaction();
        return result;
    }

    private enum DBTable{
        Site,
        Device,
        Notification
    }

}
