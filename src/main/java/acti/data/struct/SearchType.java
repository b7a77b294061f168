/*
 * Numeric codes naming each kind of search. The values run 0 to 10 and are plain ordinals, not bit
 * flags: NetworkDIOSearch is 3, which equals EventSearch_Server (1) OR-ed with BookmarkSearch (2).
 */
package acti.data.struct;

public class SearchType{
    public static int EventSearch_Server = 0x00000001;
    public static int EventSearch_Devcie = 0x00000000;
    public static int BookmarkSearch = 0x00000002;
    public static int NetworkDIOSearch = 0x00000003;
    public static int CarParkSearch = 0x00000004;
    public static int AccessControlSearch = 0x00000005;
    public static int POSSearch_Invoice = 0x00000006;
    public static int POSSearch_Action = 0x00000007;
    public static int PlateSearch = 0x00000008;
    public static int FaceSearch = 0x00000009;
    public static int EventSearch_Onvif = 0x0000000A;
}
