/*
 * Receives calls the map page makes on the JsApi bridge and forwards clicks and map-load notices
 * to the ArcgisForJsApi listener. JavascriptInterface methods run on a WebView background thread,
 * so listener code that touches views must post to the main thread.
 */
package com.synovex.locationlibrary.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * @function Js传输值到java,运行在子线程
 */
public class JsToJava {
    private static final String TAG = "JsToJava";
    private ArcgisForJsApi.ArcgisForJsApiEvent event;

    public void setArcgisForJsApiEvent(ArcgisForJsApi.ArcgisForJsApiEvent e) {
        event = e;
    }

    @JavascriptInterface
    public void onClick(String x, String y) {
        Log.e(TAG, "onClick");
        // Empty coordinate strings are ignored; otherwise "113.25" parses to 113.25, and
        // non-numeric text throws NumberFormatException.
        if (!x.isEmpty() && !y.isEmpty()) {
            if (event != null) {
                double dx = Double.valueOf(x);
                double dy = Double.valueOf(y);
                event.onMapClick(dx, dy);
            }
        }
    }

    // 地图加载完成
    @JavascriptInterface
    public void mapLoaded() {
        Log.e(TAG, "JavascriptInterface mapLoaded");
        if (event != null) {
            // LOADED is set only when a listener exists.
            ArcgisForJsApi.LOADED = true;
            event.mapLoaded();
        }
    }

}
