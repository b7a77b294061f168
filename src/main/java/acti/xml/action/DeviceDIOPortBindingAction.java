/*
 * Downloads a device's DIO port bindings and, when the parser returns 1, builds a DI pin list from
 * the pins bound to selectedChannel and a DO pin list from the DIOPortConfig entries marked "DO".
 * Both lists are stored on the device held by DataManager. setParameter, setDIOPortConfig and
 * setSelectedChannel must all be called before start(), because run() reads them. The listener
 * receives only a success flag.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceDIOPortBindingParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceDIOPortBindingAction extends Action {

    /**
     * Maps a pin number string to its role; only the value "DO" is used here.
     */
    private HashMap<String, String> DIOPortConfig;
    private String selectedChannel;

    private String id = null;

    @Override
    public void start() {
        super.start();
        // Uses the default client created by super.start().
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void setParameter(String url, String userId, String password, OnActionFinishedListener listener, String id) {
        super.setParameter(url, userId, password, listener);
        this.id = id;
    }

    public void setDIOPortConfig(HashMap<String, String> DIOPortConfig) {
        this.DIOPortConfig = DIOPortConfig;
    }

    public void setSelectedChannel(String selectedChannel) {
        this.selectedChannel = selectedChannel;
    }

    @Override
    public void run() {

        boolean result = false;

        try {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Set early so that a parse result of 0 reports success without changing the
                // device's configuration.
                result = true;
                DeviceDIOPortBindingParser parser = new DeviceDIOPortBindingParser();
                int parseResult = parser.parse(response.getEntity().getContent());
                // 1: bindings parsed, 0: nothing to apply, anything else: failure
                if (parseResult == 1) {
                    // Without an id, device "0" is both read and updated.
                    if (id == null) {
                        id = "0";
                    }

                    HashMap<String, ArrayList<Byte>> DIOConfig = new HashMap<String, ArrayList<Byte>>();
                    ArrayList<Byte> DO_Pin = new ArrayList<Byte>();
                    ArrayList<Byte> DI_Pin = new ArrayList<Byte>();
                    HashMap<String, String[]> ChannelBindingResult = parser.getResult();

                    Iterator<String> it = ChannelBindingResult.keySet().iterator();
                    // DIOType 0 folds pins in pairs below: pins "1" and "2" both become 1, and
                    // pins "3" and "4" both become 3; any other type keeps the pin number.
                    int DIOType = DataManager.getInstance().getDevice(id).getDIOType();
                    while (it.hasNext()) {

                        String Pin = it.next();

                        String[] channelResult = ChannelBindingResult.get(Pin);

                        // The break adds each pin at most once, however many of its channels
                        // match.
                        for (int i = 0; i < channelResult.length; i++) {
                            if (channelResult[i].equals(selectedChannel)) {
                                if (DIOType == 0) {
                                    // even pin numbers are folded onto the preceding odd pin
                                    int triggerPin = Byte.valueOf(Pin);
                                    if (triggerPin % 2 == 0) {
                                        triggerPin = triggerPin - 1;
                                    }
                                    DI_Pin.add((byte) triggerPin);
                                } else {
                                    DI_Pin.add(Byte.valueOf(Pin));
                                }
                                break;
                            }
                        }


                    }

                    // If setDIOPortConfig was never called this throws, and the catch reports
                    // false.
                    it = DIOPortConfig.keySet().iterator();
                    while (it.hasNext()) {
                        String Pin = it.next();
                        if (DIOPortConfig.get(Pin).equals("DO")) {
                            if (DIOType == 0) {
                                int triggerPin = Byte.valueOf(Pin);
                                if (triggerPin % 2 == 0) {
                                    triggerPin = triggerPin - 1;
                                }
                                DO_Pin.add((byte) triggerPin);
                            } else {
                                DO_Pin.add(Byte.valueOf(Pin));
                            }

                        }
                    }
                    // DO pins are sorted ascending, but DI pins keep the HashMap iteration order;
                    // folded pins can appear twice in either list.
                    Collections.sort(DO_Pin);
                    DIOConfig.put("DO", DO_Pin);
                    DIOConfig.put("DI", DI_Pin);

                    // Replaces the device's DIO configuration in one assignment, only after both
                    // lists are fully built.
                    DataManager.getInstance().getDevice(id).setDIOConfig(DIOConfig);
                } else if (parseResult != 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }

        // Runs on both the success and the exception path because the catch swallows everything.
        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock) {
            if (listener != null) {
                listener.onFinished(XmlHandler.XmlType.DeviceDIOPortBinding,
                        result, null);
            }
        }
    }
}
