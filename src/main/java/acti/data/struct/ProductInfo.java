/*
 * Turns product identifiers into a ServerType and back, and stores per-product flags.
 * ServerType.getType accepts either a string, matched first against exact numeric codes and then
 * by substring, or an int code; getTypeId gives the reverse label. setProduct parses a string into
 * this instance's serverType, which defaults to NONE. A string matched as ENR also records its
 * uppercased form in a static field shared by every ProductInfo.
 */
package acti.data.struct;

public class ProductInfo {
    public enum ServerType {
        Onvif, NVR, CMS, ENR, VideoServer, Device, Cam, MediaServer,SMS,ERCServer,Cloud,EMS,NONE,ZNR,BKS;

        /**
         * Exact codes "0" to "9" and "11" are tried first, then substrings in a fixed order, so
         * the order settles overlaps: "NVR-CMS" gives NVR, and "CamDevice" gives Device because
         * Device is checked before Cam. "10" matches nothing and gives NONE, null gives ENR rather
         * than NONE, and matching is case-sensitive.
         */
        static public ServerType getType(String product) {
            ServerType type = NONE;
            if (product != null) {
                if (product.equals("0"))
                    return NONE;
                else if (product.equals("1"))
                    return NVR;
                else if (product.equals("2"))
                    return CMS;
                else if (product.equals("3"))
                    return ENR;
                else if (product.equals("4"))
                    return VideoServer;
                else if (product.equals("5"))
                    return Device;
                else if (product.equals("6"))
                    return Cam;
                else if (product.equals("7"))
                    return MediaServer;
                else if (product.equals("8"))
                    return SMS;
                else if (product.equals("9"))
                    return ERCServer;
                else if (product.equals("11"))
                    return ZNR;
                else if (product.contains("ZNR"))
                    return ZNR;
                else if (product.contains("NVR"))
                    return NVR;
                else if (product.contains("CMS"))
                    return CMS;
                else if (product.contains("VideoServer"))
                    return VideoServer;
                else if (product.contains("Device"))
                    return Device;
                else if (product.contains("Cam"))
                    return Cam;
                else if (product.contains("MediaServer"))
                    return MediaServer;
                else if (product.contains("ENR")) {
                    // Only this branch writes ENRType, e.g. "ENRabc" stores "ENRABC". Because the
                    // field is static, the next ENR match from any instance overwrites it, and
                    // matches of other types leave it unchanged.
                    ENRType = product.toUpperCase();
                    return ENR;
                }else if (product.contains("SMS"))
                    return SMS;
                else if (product.contains("ERCServer"))
                    return ERCServer;
                else if (product.contains("Cloud"))
                    return Cloud;
                else if (product.contains("EMS"))
                    return EMS;
                else if (product.contains("BKS"))
                    return BKS;
                else if (product.contains("Onvif"))
                    return Onvif;
            } else {
                return ENR;
            }

            return type;
        }

        /**
         * The int codes differ from the string ones at 0: here 0 gives Onvif, while the string "0"
         * gives NONE. 10 gives Cloud and 12 gives BKS; EMS has no int code, and any value outside
         * 0 to 12 gives NONE.
         */
        static public ServerType getType(int product) {
            ServerType type = NONE;
            switch (product) {
                case 0:
                    type = ServerType.Onvif;
                    break;
                case 1:
                    type = ServerType.NVR;
                    break;
                case 2:
                    type = ServerType.CMS;
                    break;
                case 3:
                    type = ServerType.ENR;
                    break;
                case 4:
                    type = ServerType.VideoServer;
                    break;
                case 5:
                    type = ServerType.Device;
                    break;
                case 6:
                    type = ServerType.Cam;
                    break;
                case 7:
                    type = ServerType.MediaServer;
                    break;
                case 8:
                    type = ServerType.SMS;
                    break;
                case 9:
                    type = ServerType.ERCServer;
                    break;
                case 10:
                    type = ServerType.Cloud;
                    break;
                case 11:
                    type = ServerType.ZNR;
                    break;
                case 12:
                    type = ServerType.BKS;
                    break;
                default:
                    type = NONE;
                    break;
            }
            return type;
        }

        /**
         * Returns the constant's name as a string. Onvif and EMS have no case, fall to default and
         * return null, and a null argument throws NullPointerException from the switch.
         */
        static public String getTypeId(ServerType serverType) {
            String type = null;
            switch (serverType) {
                case NVR:
                    type = "NVR";
                    break;
                case CMS:
                    type = "CMS";
                    break;
                case ENR:
                    type = "ENR";
                    break;
                case VideoServer:
                    type = "VideoServer";
                    break;
                case Device:
                    type = "Device";
                    break;
                case Cam:
                    type = "Cam";
                    break;
                case MediaServer:
                    type = "MediaServer";
                    break;
                case SMS:
                    type = "SMS";
                    break;
                case ERCServer:
                    type = "ERCServer";
                    break;
                case Cloud:
                    type = "Cloud";
                    break;
                case ZNR:
                    type = "ZNR";
                    break;
                case BKS:
                    type = "BKS";
                    break;
                case NONE:
                    type = "NONE";
                    break;
                default:
                    break;
            }
            return type;
        }
    }

    public boolean isYVR() {
        return isYVR;
    }

    public void setYVR(boolean m_isYVR) {
        this.isYVR = m_isYVR;
    }

    private boolean isYVR;
    private boolean isOldDevice;

    public ServerType getProduct() {
        return serverType;
    }

    public void setProduct(String productName) {
        this.serverType = ServerType.getType(productName);
    }

    /**
     * Static, so it is shared by all instances; getENRType returns "" until an ENR string has been
     * parsed.
     */
    private static String  ENRType;
    public String getENRType(){
        if (ENRType != null) return ENRType;
        else return "";
    }
    /**
     * Stays NONE until setProduct parses a name.
     */
    private ServerType serverType = ServerType.NONE;

    public boolean isOldDevice() {
        return isOldDevice;
    }

    public void setOldDevice(boolean isOldDevice) {
        this.isOldDevice = isOldDevice;
    }
}
