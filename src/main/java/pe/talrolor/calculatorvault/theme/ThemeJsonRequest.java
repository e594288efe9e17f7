/*
 * Volley request that sends a form parameter map and turns the response body into a JSONObject for
 * its listener. The body is decoded with the charset from the response headers and cached
 * according to those headers; any parse failure becomes a ParseError that goes to the error
 * listener.
 */
package pe.talrolor.calculatorvault.theme;

import com.android.volley.ParseError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

public class ThemeJsonRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public ThemeJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.params = params;
    }



    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(
                    new JSONObject(
                            new String(
                                    response.data,
                                    HttpHeaderParser.parseCharset(response.headers))),HttpHeaderParser.parseCacheHeaders(response));
        } catch (Throwable tr) {
            return Response.error(new ParseError(tr));
        }
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        listener.onResponse(jsonObject);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes these as the request body for POST; a null map sends no body.
        return params;

    }
}
