package callara.client.android.utils.retrofit.client;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/** Runs the RestAdapter's requests on an OkHttpClient (its timeouts, connection pool and cancel(tag)). */
public class OkClient {
    private final OkHttpClient client;

    public OkClient(OkHttpClient client) {
        this.client = client;
    }

    public Response execute(Request request) throws IOException {
        // Blocks until the response headers arrive; the caller must close the response body.
        return client.newCall(request).execute();
    }
}
