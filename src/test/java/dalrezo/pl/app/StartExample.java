/*
 * Start example (not part of the plain test run): the app on Robolectric's device, with this class doing the
 * host's part. Android's: the device is online, WorkManager starts from the manifest's androidx.startup
 * provider, and the launcher opens MainActivity. The web layer's: it reads plugin calls from the JSON-lines
 * file named by -Dcalls (one {"method": ..., "options": {...}} a line), posts each to the real bridge as
 * Capacitor's native-bridge.js does, prints each reply, then the notifications that the app posted.
 * The engine's sync goes to -Ddalrezo.poe.url, by default the stand-in page on 127.0.0.1:8087 (stubs/).
 *
 * Run: mvn -q test -Dtest=StartExample -Dcalls=calls.jsonl
 */
package dalrezo.pl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.startup.InitializationProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void run() throws Exception {
    if (System.getProperty("dalrezo.poe.url") == null) {
      System.setProperty("dalrezo.poe.url", "http://127.0.0.1:8087/customs/newgpv-info.php");
    }
    Application app = RuntimeEnvironment.getApplication();
    Device.goOnline(app);
    Robolectric.setupContentProvider(InitializationProvider.class, "dalrezo.pl.app.androidx-startup");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

    WebLayer web = new WebLayer(activity.getBridge());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      JSONObject options = call.optJSONObject("options");
      JSONObject reply = web.call(call.getString("method"), options != null ? options : new JSONObject());
      System.out.println(call.getString("method") + " -> " + reply);
    }
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("notification [" + n.getChannelId() + "] " + shadowOf(n).getContentTitle() + ": "
          + shadowOf(n).getContentText());
    }
  }
}
