/*
 * Hosts the Capacitor web view and registers the background sync plugin before the bridge starts.
 */
package dalrezo.pl.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Реєструємо плагін ДО super.onCreate, щоб він потрапив у Bridge.init.
    registerPlugin(BackgroundSyncPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
