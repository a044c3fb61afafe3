package in.selrivo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Checks the launch proof, then renders the requested document to PDF and shares it. A failed
 * check is shown on screen and nothing else happens.
 */
public class MainActivity extends Activity {
  /**
   * The issuer's Ed25519 public key (X.509). The key pair was generated once for this project and
   * its private half discarded, so no proof signed for it exists.
   */
  static final String ISSUER_KEY = "MCowBQYDK2VwAyEA1CKwfDG6bCxvToHgXymlZBGNzaFI4/o890IJEfu6z4A=";

  static byte[] un64(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    try {
      Intent intent = getIntent();
      JSONObject device = new JSONObject()
          .put("customer_id", intent.getStringExtra("customer_id"))
          .put("session_id", intent.getStringExtra("session_id"))
          .put("nonce", intent.getStringExtra("nonce"))
          .put("installation_hash", sha256(installationId()))
          .put("device_hash", sha256(
              Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
      // A missing proof is an empty one, which fails as an invalid proof.
      LaunchGrant.verify(Objects.toString(intent.getStringExtra("proof"), ""),
          Base64.decode(ISSUER_KEY, Base64.DEFAULT), device);
      share(new JSONObject(intent.getStringExtra("document")));
      finish();
    } catch (Exception error) {
      TextView message = new TextView(this);
      message.setText(error.getMessage());
      setContentView(message);
    }
  }

  /** Writes the request to the cache as a PDF and offers it to other apps. */
  void share(JSONObject request) throws Exception {
    File file = new File(getCacheDir(), "documents/document.pdf");
    file.getParentFile().mkdirs();
    DocumentPdf.write(file, request);
    Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".files", file);
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(Intent.createChooser(send, getString(R.string.app_name)));
  }

  /** A random id made at first start and kept for this installation. */
  private String installationId() {
    SharedPreferences preferences = getSharedPreferences("launch", MODE_PRIVATE);
    String id = preferences.getString("installation_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("installation_id", id).apply();
    }
    return id;
  }

  private static String sha256(String value) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
