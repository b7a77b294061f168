/*
 * Retrofit interface whose two GET calls each fetch an absolute URL as a streamed, unbuffered
 * response body.
 */
package acti.tool;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface APIService {

    @GET
    @Streaming
    Call<ResponseBody> getMessage(@Url String url);

    @GET
    @Streaming
    Call<ResponseBody> getSnapShot(@Url String url);

}
