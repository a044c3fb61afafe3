/*
 * Runs MainActivity end to end through onCreate and checks what a failed launch shows. It also
 * checks that the activity stays open and starts nothing. start is shared with DocumentShareTest,
 * and screen reads the error TextView that onCreate's catch block sets as the content.
 */
package in.selrivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Like a phone, the test device has an ANDROID_ID, which Robolectric leaves unset. */
  static MainActivity start(Intent intent) {
    // Without an ANDROID_ID, Settings.Secure.getString returns null and sha256(null) would throw
    // first. The screen would then show that error instead of the proof error.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  private static String screen(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The only child of the content view is the TextView that the catch block in onCreate creates.
    return ((TextView) content.getChildAt(0)).getText().toString();
  }

  @Test
  public void refusesAProofTheIssuerDidNotSign() throws Exception {
    // The proof is validly formed but signed by the test key, not the issuer, so verification
    // fails at the signature. The document "{}" is never parsed.
    Intent intent = new Intent(Intent.ACTION_MAIN)
        .putExtra("proof", LaunchGrantTest.token(LaunchGrantTest.KEY, LaunchGrantTest.claims(-10, 60)))
        .putExtra("customer_id", "c1").putExtra("session_id", "s1").putExtra("nonce", "n1")
        .putExtra("document", "{}");
    MainActivity activity = start(intent);
    assertEquals("Invoices", activity.getTitle().toString());
    assertEquals("Invalid proof signature", screen(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // finish() is only reached after a successful share, so a refused launch leaves the activity
    // open.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void refusesAMissingProof() {
    // With no extra, Objects.toString substitutes an empty string, which verify refuses as
    // "Invalid proof".
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
    assertEquals("Invalid proof", screen(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void aRequestWithoutDocumentSharesNothing() throws Exception {
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
    // There is no "document" object, so building the PDF throws JSONException. The test checks
    // that no PDF is left in the cache and that no chooser is started.
    JSONObject request = new JSONObject().put("company", new JSONObject());
    assertThrows(JSONException.class, () -> activity.share(request));
    assertFalse(new File(activity.getCacheDir(), "documents/document.pdf").exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
