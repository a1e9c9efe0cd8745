/* Test helper doing the device's part that Robolectric leaves out. */
package dalrezo.pl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;

final class Device {
  private Device() {}

  /** Gives the active network the internet capability (Robolectric's default network has none). */
  static void goOnline(Context context) {
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /** The alarms set for a receiver, soonest first. */
  static List<ScheduledAlarm> alarms(Context context, Class<?> receiver) {
    List<ScheduledAlarm> out = new ArrayList<>();
    for (ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
        out.add(a);
      }
    }
    Collections.sort(out);
    return out;
  }
}
