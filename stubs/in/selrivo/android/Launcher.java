package in.selrivo.android;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's launcher: starts the real MainActivity under Robolectric with a launch
 * intent built from the command line, then prints what the screen shows and any shared URI.
 * Arguments: proof customer_id session_id nonce request.json
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  private static final String[] EXTRAS = { "proof", "customer_id", "session_id", "nonce", "document" };

  public static void main(String[] args) throws Exception {
    if (args.length != EXTRAS.length) throw new IllegalArgumentException("usage: proof customer_id session_id nonce request.json");
    args[4] = new String(Files.readAllBytes(Paths.get(args[4])), "UTF-8");
    for (int i = 0; i < args.length; i++) System.setProperty("launch." + EXTRAS[i], args[i]);
    Result result = new JUnitCore().run(Launcher.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    for (String extra : EXTRAS) intent.putExtra(extra, System.getProperty("launch." + extra));
    // A phone has an ANDROID_ID; Robolectric leaves it unset.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "launcher");
    // The ANDROID_ID is fixed to "launcher" here, so device_hash is the same on every run. On a
    // phone, the value comes from the device.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    ViewGroup screen = activity.findViewById(android.R.id.content);
    if (screen.getChildAt(0) instanceof TextView) System.out.println(((TextView) screen.getChildAt(0)).getText());
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null) {
      Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      System.out.println("shared " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
  }
}
