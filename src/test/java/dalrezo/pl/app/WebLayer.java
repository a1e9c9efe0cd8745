/*
 * Test helper that plays the web layer's part: it posts plugin calls to the bridge's "androidBridge"
 * interface as Capacitor's native-bridge.js does, and reads each reply that the bridge evaluates in the
 * web view (window.Capacitor.fromNative({...})).
 */
package dalrezo.pl.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

final class WebLayer {
  private final Bridge bridge;
  private int nextCallbackId;

  WebLayer(Bridge bridge) {
    this.bridge = bridge;
  }

  /** Calls BackgroundSync.method(options) and returns the reply's data (empty when it has none). */
  JSONObject call(String method, JSONObject options) throws Exception {
    WebView webView = bridge.getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    String callbackId = String.valueOf(++nextCallbackId);
    handler.postMessage(new JSONObject()
        .put("type", "message")
        .put("callbackId", callbackId)
        .put("pluginId", "BackgroundSync")
        .put("methodName", method)
        .put("options", options)
        .toString());
    // The plugin runs on Capacitor's own thread; its reply is posted to the main looper.
    for (int i = 0; i < 2000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        JSONObject data = reply.optJSONObject(reply.optBoolean("success") ? "data" : "error");
        return data != null ? data : new JSONObject();
      }
      Thread.sleep(5);
    }
    throw new AssertionError("no reply to " + method);
  }
}
