/*
 * Asks an ONVIF device for its service list and records where each service lives. run sends a
 * GetServices SOAP request asynchronously. On a 200 reply, the callback marks the product as ONVIF
 * and walks the XML, pairing each Namespace with the XAddr path that follows it. It publishes
 * those pairs into OnvifDeviceModel, where later request classes look up their service paths. A
 * 401 with a challenge starts a second instance carrying a digest, and the listener hears the
 * final status under the "GetServices" tag.
 */
package acti.tool.onvif;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnvifDeviceGetServices extends Thread {

    private String getServicesCommand = " <GetServices xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><IncludeCapability>true</IncludeCapability></GetServices>";

    private OnvifRequestListener listener;
    private OnvifRequest onvifRequest;
    private String authorization;

    private List<MediaProfile> mediaProfiles;

    private String name ="";
    private String uri ="";

    /**
     * Maps each service namespace URI to its XAddr path with the scheme and host removed. The
     * model is handed this same map object, so pairs added later in the parse are visible there
     * too.
     */
    private HashMap<String ,String> serviceMap = new HashMap<>();

    /**
     * authorization is the Authorization value passed to getServices; a 401 that carries a challenge to a
     * request without one starts a new instance with a digest built from it.
     */
    OnvifDeviceGetServices(OnvifRequest onvifRequest, OnvifRequestListener listener,String authorization) {
        this.listener =listener;
        this.onvifRequest =onvifRequest;
        this.authorization = authorization;
    }

    @Override
    public void run() {
        OnvifXMLBuilder onvifXMLBuilder = new OnvifXMLBuilder();
        // The body is the builder's header, then the command, then the builder's closing part,
        // sent as SOAP 1.2 XML in UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8;"), onvifXMLBuilder.getAuthorizationHeader() + getServicesCommand + onvifXMLBuilder.getEnvelopeEnd());
        // enqueue runs the call off this thread and delivers the reply to the callback below, so
        // run returns at once.
        Call<ResponseBody> call = onvifRequest.getServices(requestBody,authorization);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.code() == 200) {
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.setProduct("Onvif");
                    DataManager.getInstance().setProductInfo(productInfo);
                    DataManager.getInstance().setDevicesList(DataManager.Type.OnvifDevice,null);

                    mediaProfiles = new ArrayList<>();
                    InputStreamReader isReader = new InputStreamReader(response.body().byteStream());
                    BufferedReader bufReader = new BufferedReader(isReader);

                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        // Namespace awareness makes getName return the local name, so prefixed
                        // tags such as "tds:XAddr" still match the plain names checked below.
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();

                        xpp.setInput(bufReader);
                        int eventType = xpp.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (xpp.getName().equals("Namespace")) {
                                    // next moves onto the text inside the element, which getText
                                    // then returns.
                                    xpp.next();
                                    name = xpp.getText();
                                    // When the device offers the ver20 PTZ namespace, PTZ and live
                                    // PTZ permission are switched on for the device config under
                                    // key "0", but only if such a config exists.
                                    if(xpp.getText().equals("http://www.onvif.org/ver20/ptz/wsdl")){
                                       if(DataManager.getInstance().getDeviceConfig() != null){
                                           DataManager.getInstance().getDeviceConfig().get("0").setPTZEnable(true);
                                           DataManager.getInstance().getDeviceConfig().get("0").getDevicePermission().setLivePTZ(true);
                                       }
                                    }
                                }
                                else if(xpp.getName().equals("XAddr")){
                                    xpp.next();
                                    uri = xpp.getText();
                                    if (uri.indexOf("onvif") >= 0) {
                                        uri = uri.substring(uri.indexOf("onvif"));
                                    } else if (uri.indexOf("://") >= 0 && uri.indexOf("/", uri.indexOf("://") + 3) >= 0) {
                                        // Other paths are kept the same way, without the host.
                                        uri = uri.substring(uri.indexOf("/", uri.indexOf("://") + 3) + 1);
                                    }
                                }
                                else if(xpp.getName().equals("Capabilities")){
                                    // For the PTZ service, one extra event is consumed after its
                                    // Capabilities tag before the loop advances.
                                    if(name.equals("http://www.onvif.org/ver20/ptz/wsdl")){
                                        xpp.next();
                                    }
                                }
                                // A pair is stored as soon as both parts are known. uri is cleared
                                // but name is kept, so each XAddr pairs with the last Namespace
                                // seen, and a repeated namespace overwrites its earlier path.
                                if(!uri.isEmpty() && !name.isEmpty()){
                                    serviceMap.put(name,uri);
                                    OnvifDeviceModel.getInstance().setServiceMap(serviceMap);
                                    uri="";
                                }
                            }
                            eventType = xpp.next();
                        }
                        // The listener is told 200 only after the whole document has been read
                        // without a parser or IO exception.
                        listener.onOnvifRequestFinishListener("GetServices",
                                response.code(), null);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the body here releases the response whether or not parsing
                        // finished.
                        response.body().close();
                    }

                } else if (response.code() == 401) {
                    // Without a challenge header, or when the request already carried a digest,
                    // the 401 goes straight to the listener. Otherwise the request is sent again
                    // with a digest over "/onvif/device_service".
                    if (response.headers().get("WWW-Authenticate") == null || !authorization.isEmpty()) {
                        listener.onOnvifRequestFinishListener("GetServices",
                                response.code(), null);
                    } else {
                        Log.d("BODY", response.headers().get("WWW-Authenticate"));

                        OnvifDigestInformation onvifDigestInformation
                                = new OnvifDigestInformation("/onvif/device_service",response.headers().get("WWW-Authenticate"));
                        OnvifDeviceGetServices onvifDeviceGetServices = new OnvifDeviceGetServices(onvifRequest, listener, onvifDigestInformation.getAuthorizationHeader());
                        onvifDeviceGetServices.start();
                    }
                }
                else if (response.code() == 404) {
                    // A 404 is reported as is. Codes other than 200, 401 and 404 reach no branch,
                    // and the listener is not called for them.
                    listener.onOnvifRequestFinishListener("GetServices",
                            response.code(),null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
