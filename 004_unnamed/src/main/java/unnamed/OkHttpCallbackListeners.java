/*
 * Registers the okhttp3 Callback methods and the Apache ResponseHandler method as listeners, and
 * maps each one to a same-named stub on a callback class. Passing null to the base constructor
 * removes no listeners.
 */
package unnamed;

public class OkHttpCallbackListeners extends AbstractListenerFilter {

	public OkHttpCallbackListeners() {
		super(null);
	}


	@Override
	protected void initListeners() {
		// okhttp3
		listeners.put("onFailure", new MethodRef("Lokhttp3/Callback;", "onFailure", "VLokhttp3/Call;Ljava/io/IOException;"));
		listeners.put("onResponse", new MethodRef("Lokhttp3/Callback;", "onResponse", "VLokhttp3/Call;Lokhttp3/Response;"));
		listeners.put("handleResponse", new MethodRef("Lorg/apache/http/client/ResponseHandler;", "handleResponse", "Ljava/lang/Object;Lorg/apache/http/HttpResponse;"));
		

		// The mappings must come after the puts, because addMapping looks the name up in listeners
		// and silently adds nothing if it is missing.
		addMapping("Lcom/dynatrace/android/callback/OkCallback;", "onFailure", null);
		addMapping("Lcom/dynatrace/android/callback/OkCallback;", "onResponse", null);
		// The stub descriptor returns void and takes the ResponseHandler plus the HttpResponse,
		// while the two OkCallback mappings reuse the listener descriptor.
		addMapping("Lcom/dynatrace/android/callback/Callback;", "handleResponse", "VLorg/apache/http/client/ResponseHandler;Lorg/apache/http/HttpResponse;");
	}
}
