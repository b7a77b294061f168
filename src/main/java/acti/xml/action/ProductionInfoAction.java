/*
 * Reads product information with an OkHttp GET and reports the parser's verdict. start() prepares
 * the client builder and a request with "Connection: close". run() builds the client and executes
 * the call. On failure it hands the listener a map of the HTTP status and an error code.
 */
package acti.xml.action;

import acti.tool.onvif.OnvifRequest;
import acti.tool.parser.ProductInfoParser;

import com.zendeza.data.CodeTable;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProductionInfoAction extends Action {

	OnvifRequest onvifRequest;
	public ProductionInfoAction() {
		super();
	}
	@SuppressWarnings("deprecation")
	@Override
	public void start(){
		super.start();
		okClient = new OkHttpClient.Builder();
		addAUthHeaderOK();
		setSSLSocketFactory();
		okRequest = new Request.Builder()
				.url(url)
				.header("Connection", "close")
				.build();
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void stop(){
		super.stop();
	}
	@Override
	public void run() {
		boolean success = false;
		String errorCode = "";
		int httpStatusCode = 0;
		try{
			call = okClient.build().newCall(okRequest);
			Response response = call.execute();
			try {
			httpStatusCode = response.code();
			if(httpStatusCode == 200){
				ProductInfoParser parser = new ProductInfoParser();
				success = parser.parse(response.body().byteStream());
			} else {
				String message = getStringFromInputStream(response.body().byteStream());
				// the error code follows the first '='
				int index = message.indexOf("=");
				// Example: body "code=42" gives errorCode "42"; a body with no '=' leaves it
				// empty.
				if (index != -1){
					errorCode = message.substring(index + 1);
				}
			}
			} finally {
				// Closes the response on every path once the call has returned, including when
				// parsing throws.
				response.close();
			}
		} catch (Exception e) {
			// Any exception, from the call or the parser, replaces errorCode with
			// CodeTable.GET_PRODUCT_INFO_ERROR. httpStatusCode keeps what was read, or 0 if the
			// call itself failed.
			success = false;
			errorCode=String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR);
		}
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if(listener != null){
				if (success){
					listener.onFinished(XmlHandler.XmlType.GetProductInfo, success, null);
				} else {
					HashMap<String, String> hashMap=new HashMap<String, String>();
					hashMap.put("httpStatusCode", String.valueOf(httpStatusCode));
					hashMap.put("errorCode", errorCode);
					listener.onFinished(XmlHandler.XmlType.GetProductInfo, success, hashMap);
				}
			}
		}
	}
}
