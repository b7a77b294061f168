/*
 * Reads a multipart-style text stream and returns its face recognition events as a sorted list of
 * `FaceEvent` objects, or null on any failure. The first loop buffers the raw bytes until the
 * stream ends or the closing boundary appears. The second loop walks the decoded text line by
 * line, using plain string searches rather than an XML parser. An `Event` line with the
 * FaceRecognition id opens an event and fills it from its attributes; later lines add subject
 * fields until `</Event>` stores it. When a source id is given, device ids are translated through
 * `DataManager`.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.FaceEvent;
import acti.tool.sort.Sort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FaceEventParser {
    /**
     * Rebuilt on each `parse` call.
     */
    private ArrayList<Event> result;
    private HashMap<String, String> deviceIdMap;
    /**
     * When null, the `src` attribute is used directly as the device id; otherwise it forms part of
     * a lookup key.
     */
    private String sourceId;

    public FaceEventParser() {
    }

    public FaceEventParser(String sourceId, HashMap<String, String> deviceIdMap) {
        this.sourceId = sourceId;
        this.deviceIdMap = deviceIdMap;
    }


    public ArrayList<Event> parse(InputStream inputStream) {
        try {
            result = new ArrayList<Event>();

            byte[] buffer = new byte[8192];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StringBuilder sb = new StringBuilder();
            FaceEvent e = null;
            String ss;
            String boundary = null;
            // Stops at end of stream, or when the closing marker "--boundary--" is seen. It also
            // stops when, before any boundary is known, a chunk both starts with "--" and ends
            // with "--\r\n".
            while (true) {
                int len = inputStream.read(buffer);
                if (len == -1)
                    break;

                bytes.write(buffer, 0, len);
                String tmp = new String(buffer, 0, len);
                sb.append(tmp);
                if (boundary == null) {
                    if (tmp.startsWith("--") && tmp.endsWith("--\r\n")) {
                        break;
                    } else if (sb.indexOf("--") == 0 && sb.indexOf("\n") != -1) {
                        // The boundary is the first line without its leading "--"; for
                        // "--abc\r\n", `trim` drops the "\r" and gives "abc".
                        boundary = sb.substring(2, sb.indexOf("\n")).trim();
                    }
                }
                if (boundary != null && sb.lastIndexOf("--" + boundary + "--") != -1) {
                    break;
                }
            }
            inputStream.close();
            sb.setLength(0);
            // The full byte buffer is decoded once, with the default charset, for parsing. The
            // per-chunk strings above serve only boundary detection, so a multibyte character
            // split across reads does not matter here.
            sb.append(bytes.toString());

            while (true) {
                int index = sb.indexOf("\n");
                if (index == -1) break;

                // Each line keeps its newline, and text after the last newline is never examined.
                String s = sb.substring(0, index + 1);
                sb.delete(0, index + 1);

                if (s.contains("<Event ") && s.contains("id=\"FaceRecognition\"")) {
                    e = new FaceEvent();
                    String id = getAttributeValue(s, "src=\"");

                    // `time` must be numeric, or `Long.valueOf` throws and `parse` returns null; a
                    // missing `time` gives 0.
                    if (s.indexOf("time=\"") != -1)
                        e.TimeInUTC = Long.valueOf(getAttributeValue(s, "time=\""));
                    else
                        e.TimeInUTC = 0L;

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    // `format` treats the Long as milliseconds since the epoch and renders it in
                    // the default time zone.
                    e.Time = simpleDateFormat.format(e.TimeInUTC);

                    e.code = getAttributeValue(s, "code=\"");

                    //AlarmType
                    e.type = Element.StructType.Device.toString();
                    String srcType = getAttributeValue(s, "srctype=\"");
                    // "Camera" or "2" mean Device and "ExtendedDevice" or "3" mean ExtendedDevice;
                    // any other value keeps the Device default.
                    if (srcType != null) {
                        if (srcType.equals("Camera") || srcType.equals("2")) {
                            e.type = Element.StructType.Device.toString();
                        } else if (srcType.equals("ExtendedDevice") || srcType.equals("3")) {
                            e.type = Element.StructType.ExtendedDevice.toString();
                        }
                    } else {
                        if (getAttributeValue(s, "device_uid=\"") != null && getAttributeValue(s, "device_uid=\"").length() > 0) {
                            e.type = Element.StructType.Device.toString();
                        }
                    }
                    e.setEventString(e.code);
                    if (sourceId == null) {
                        e.deviceId = id;
                    } else {
                        // The lookup key joins type, source id and src, as in "Device,S1,7".
                        e.deviceId = DataManager.getInstance().getDeviceIdToID(e.type + "," + sourceId + "," + id);
                    }
                    e.itemId = getAttributeValue(s, "itemid=\"");

                    // An event whose start tag and `</Event>` share one line is complete at once.
                    if (s.contains("</Event>"))
                        result.add(e);
                } else if (s.contains("<Event ")) {
                    // Any other event clears the current one, so its child lines are skipped.
                    e = null;
                } else if (e == null) {
                    // Lines outside a face event are skipped.
                } else if (s.contains("<SubjectNumber>")) {
                    // Takes the text between the first '>' and the closing tag;
                    // "<SubjectNumber>X12</SubjectNumber>" gives "X12".
                    ss = s.substring(s.indexOf(">")).substring(1);
                    e.SubjectNumber = ss.substring(0, ss.indexOf("</SubjectNumber>"));
                } else if (s.contains("<SubjectName>")) {
                    ss = s.substring(s.indexOf(">")).substring(1);
                    e.SubjectName = ss.substring(0, ss.indexOf("</SubjectName>"));
                } else if (s.contains("<Confidence>") && e.code.equals("103")) {
                    ss = s.substring(s.indexOf(">")).substring(1);
                    e.Confidence = ss.substring(0, ss.indexOf("</Confidence>"));
                } else if (s.contains("</Event>")) {
                    result.add(e);
                    e = null;
                }
            }

            // Events are ordered by `Sort.EventSort` before the list is returned.
            Sort.EventSort(result);

            return result;
        } catch (Exception e) {
            // On failure the stream is closed and null is returned rather than a partial list.
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * `attributeName` includes the opening quote; the value runs to the next quote, and only the
     * first match is used. For a line containing `src="12"`, the search for "src=\"" returns "12".
     */
    private String getAttributeValue(String s, String attributeName) {
        String subStr, value;

        if (s.indexOf(attributeName) != -1) {
            subStr = s.substring(s.indexOf(attributeName)).substring(attributeName.length());
            value = subStr.substring(0, subStr.indexOf("\""));
            return value;
        } else {
            return null;
        }
    }
}
