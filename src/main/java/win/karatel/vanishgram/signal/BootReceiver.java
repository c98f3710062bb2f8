/*
 * Starts the push service when a broadcast arrives, but only if the saved push config lists at
 * least one account.
 */
package win.karatel.vanishgram.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the background push service when this broadcast arrives. Only runs if push has been
 * configured.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Any exception from reading the config or starting the service is swallowed, so the receiver
    // never crashes.
    try {
      if (PushService.hasConfig(ctx)) PushService.start(ctx);
    } catch (Throwable ignore) {}
  }
}
