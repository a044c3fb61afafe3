/*
 * Checks LaunchGrant.verify against tokens signed here with a fresh random Ed25519 key. The tests
 * build claims that match a fixed device identity, sign them, and expect either the claims back or
 * a SecurityException with an exact message for each broken rule. MainActivityTest reuses token
 * and claims.
 */
package in.selrivo.android;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchGrantTest {
  /**
   * A new key is made on every run. It can never match MainActivity.ISSUER_KEY, so tokens from
   * this class always fail inside the real activity.
   */
  static final Ed25519PrivateKeyParameters KEY = new Ed25519PrivateKeyParameters(new SecureRandom());
  private static final byte[] PUBLIC = KEY.generatePublicKey().getEncoded();

  /** The device identity that the claims of {@link #claims} match. */
  static JSONObject device() throws Exception {
    return new JSONObject().put("customer_id", "c1").put("session_id", "s1").put("nonce", "n1")
        .put("installation_hash", "i1").put("device_hash", "d1");
  }

  /**
   * Both arguments are offsets in seconds from now. Instant.toString turns the results into
   * ISO-8601 strings; claims(-10, 60), for example, gives a proof issued 10 s ago that expires in
   * 60 s.
   */
  static JSONObject claims(long issuedSeconds, long expiresSeconds) throws Exception {
    Instant now = Instant.now();
    return device().put("v", 1).put("product", "selrivo-native-access").put("scope", "pro-launch")
        .put("device_id", "phone").put("issued_at", now.plusSeconds(issuedSeconds).toString())
        .put("expires_at", now.plusSeconds(expiresSeconds).toString());
  }

  /**
   * The token is payload.signature. Both parts use unpadded URL-safe Base64, and the signature
   * covers the encoded payload text, not the raw JSON.
   */
  static String token(Ed25519PrivateKeyParameters key, JSONObject claims) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String payload = encoder.encodeToString(claims.toString().getBytes(UTF_8));
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, key);
    // Base64 text is pure ASCII, so payload.length() equals the number of bytes signed.
    signer.update(payload.getBytes(US_ASCII), 0, payload.length());
    return payload + "." + encoder.encodeToString(signer.generateSignature());
  }

  @Test
  public void acceptsAGoodProof() throws Exception {
    assertEquals("phone", LaunchGrant.verify(token(KEY, claims(-10, 60)), PUBLIC, device()).getString("device_id"));
  }

  @Test
  public void refusesEachBrokenRule() throws Exception {
    Ed25519PrivateKeyParameters other = new Ed25519PrivateKeyParameters(new SecureRandom());
    refused("Invalid proof signature", token(other, claims(-10, 60)), device());
    // The trailing dot adds a third, empty part, so the token's shape is refused before any
    // signature check.
    refused("Invalid proof", token(KEY, claims(-10, 60)) + ".", device());
    refused("Invalid launch proof", token(KEY, claims(-10, 60).put("scope", "free")), device());
    refused("Mismatched launch proof", token(KEY, claims(-10, 60)), device().put("nonce", "n2"));
    // A lifetime of 121 s (from 60 s ago to 61 s ahead) is refused, while the 70 s lifetime in
    // acceptsAGoodProof passes.
    refused("Invalid proof duration", token(KEY, claims(-60, 61)), device());
    refused("Expired launch proof", token(KEY, claims(-90, -30)), device());
  }

  /**
   * Only a SecurityException with exactly this message counts as a pass. Any other exception
   * propagates and fails the test.
   */
  private static void refused(String reason, String token, JSONObject device) throws Exception {
    try {
      LaunchGrant.verify(token, PUBLIC, device);
      fail("accepted: " + reason);
    } catch (SecurityException expected) {
      assertEquals(reason, expected.getMessage());
    }
  }
}
