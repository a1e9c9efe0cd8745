/*
 * Launches MainActivity from the package's launcher intent and checks that its Capacitor bridge
 * holds the BackgroundSync plugin and exposes the androidBridge JavaScript interface that WebLayer
 * posts calls through.
 */
package dalrezo.pl.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The launcher's intent starts the bridge with BackgroundSync registered in it. */
  @Test
  public void launcherStartsBridgeWithBackgroundSyncPlugin() {
    // Null here would mean the manifest gives the package no launcher activity.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("dalrezo.pl.app");
    assertNotNull(launch);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertNotNull(activity.getBridge().getPlugin("BackgroundSync"));
    assertTrue(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")
        instanceof com.getcapacitor.MessageHandler);
  }
}
