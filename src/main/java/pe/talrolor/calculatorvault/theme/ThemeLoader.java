/*
 * Fetches the list of themes for one category and reports it to a ThemeListener. The constructor
 * does all the work: it checks for an active connection, then queues a POST on the application's
 * Volley queue with the category as the only parameter, sent to the URL from default preferences
 * or the built-in one. The reply must hold "success" equal to 1 and a "theme" array whose entries
 * give an image path and a thumbnail path, and each entry becomes an AppItem. No network, an error
 * reply, bad JSON and an empty list all end in onThemesUnavailable.
 */
package pe.talrolor.calculatorvault.theme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.adapter.AppItem;

public class ThemeLoader {
    /**
     * Set to "theme" in the static block; it names the array read from the reply.
     */
    private static String themeKey = null;
    private static String themeListUrl = "http://vaultapi.example/photo%20editor%20apps/cal_get_themelist.php";

    String category = "";

    /**
     * Filled by the response handler and passed to the listener as is; each new loader starts
     * empty.
     */
    ArrayList<AppItem> themes = new ArrayList<>();
    JSONArray themeArray = null;
    Context context;
    ThemeListener listener;

    static {
        themeKey = "theme";
    }

    public ThemeLoader(Context context, String category, ThemeListener listener) {
        this.context = context;
        this.category = category;
        this.listener = listener;
        // With no network, no request is made and the themes are reported unavailable.
        if (isNetworkAvailable())
            MyApplication.getInstance().addToRequestQueue(
                    // method 1 is POST
                    new ThemeJsonRequest(Request.Method.POST, getThemeListUrl(), buildParams(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("main", response.toString());
                            if (response != null) {
                                try {
                                    // getInt throws JSONException when "success" is missing, which
                                    // reports the themes unavailable.
                                    int success = response.getInt("success");
                                    // Any success value other than 1 reports the themes unavailable.
                                    if (success == 1) {
                                        JSONArray themeArray = response.getJSONArray(themeKey);
                                        for (int i = 0; i < themeArray.length(); i++) {
                                            JSONObject theme = themeArray.getJSONObject(i);
                                            // Each entry needs both keys; a missing one aborts the
                                            // loop and reports unavailable, though earlier items
                                            // stay in themes.
                                            String imagePath = theme.getString("T_path");
                                            String thumbPath = theme.getString("T_thumb_path");

                                            themes.add(new AppItem(imagePath, thumbPath));

                                        }

                                        // An empty array with success 1 is also reported as
                                        // unavailable.
                                        if (themes == null || themes.isEmpty()) {
                                            ThemeLoader.this.listener.onThemesUnavailable();
                                        } else {
                                            ThemeLoader.this.listener.onThemesLoaded(themes);
                                        }
                                    } else {
                                        ThemeLoader.this.listener.onThemesUnavailable();
                                    }
                                } catch (JSONException e) {
                                    ThemeLoader.this.listener.onThemesUnavailable();
                                } catch (Exception e) {
                                    ThemeLoader.this.listener.onThemesUnavailable();
                                }
                            }
                        }


                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors, and the ParseError from ThemeJsonRequest,
                            // all arrive here.
                            ThemeLoader.this.listener.onThemesUnavailable();
                            VolleyLog.d("main", "Error: " + error.getMessage());
                        }
                    }));
        else
            listener.onThemesUnavailable();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, and then this returns
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The theme list address: the default preference "themeListUrl" when set (e.g. the local theme
     * server stand-in, stubs/theme-server), otherwise themeListUrl.
     */
    private String getThemeListUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("themeListUrl", themeListUrl);
    }

    private Map<String, String> buildParams() {
        // The category is the only body parameter; an empty category is sent as an empty value.
        Map<String, String> param = new HashMap<>();
        param.put("category", category);
        return param;
    }
}
