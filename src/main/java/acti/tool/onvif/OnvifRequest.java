/*
 * Declares the Retrofit endpoints that post SOAP envelopes to an ONVIF device, each returning the
 * raw ResponseBody for the caller to parse. getServices and getRecordingJobs post to the fixed
 * onvif/device_service path under the base URL. The other POST methods take their target at call
 * time through @Url, so callers pass addresses read from OnvifDeviceModel.
 */
package acti.tool.onvif;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface OnvifRequest {
    @GET("")
    Call<ResponseBody> ProductionInfo();

    @POST("onvif/device_service")
    Call<ResponseBody> getServices(@Body RequestBody body, @Header("Authorization") String information);

    @POST
    Call<ResponseBody> getDeviceService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    @POST
    Call<ResponseBody> getDeviceMediaService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    @POST
    Call<ResponseBody> getDevicePTZService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    @POST
    Call<ResponseBody> getDeviceIOService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    @POST("onvif/device_service")
    Call<ResponseBody> getRecordingJobs(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST
    Call<ResponseBody> getDeviceSearchService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    @POST
    Call<ResponseBody> getDeviceRecordingService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    @POST
    Call<ResponseBody> getDeviceReplayService(@Body RequestBody body, @Header("Authorization") String information, @Url String url);

    /**
     * The unsubscribe and synchronization-point requests also use this method, posting to the
     * stored subscription address.
     */
    @POST
    Call<ResponseBody> pullMessages(@Body RequestBody body, @Header("Authorization") String information, @Url String url);
}
