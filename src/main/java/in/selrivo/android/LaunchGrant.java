package in.selrivo.android;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

/**
 * Verifies a short-lived signed launch proof.
 *
 * <p>The token is checked with an Ed25519 signature over the exact payload, then
 * its claims are matched against the expected device identity and its validity
 * window is bounded.
 */
final class LaunchGrant {
  static JSONObject decode(String token, byte[] publicKey) throws Exception {
    // A limit of -1 keeps trailing empty segments, so "a.b." gives three parts and is rejected
    // rather than treated as two.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 2) throw new SecurityException("Invalid proof");
    byte[] signedData = parts[0].getBytes(StandardCharsets.US_ASCII);

    // The raw Ed25519 key is the last 32 bytes of the supplied key material.
    Ed25519Signer verifier = new Ed25519Signer();
    verifier.init(false, new Ed25519PublicKeyParameters(
        Arrays.copyOfRange(publicKey, publicKey.length - 32, publicKey.length), 0));
    // The signature covers the ASCII text of the encoded payload, not its decoded bytes.
    verifier.update(signedData, 0, signedData.length);
    if (!verifier.verifySignature(MainActivity.un64(parts[1]))) {
      throw new SecurityException("Invalid proof signature");
    }

    return new JSONObject(new String(MainActivity.un64(parts[0]), StandardCharsets.UTF_8));
  }

  static JSONObject verify(String jws, byte[] publicKey, JSONObject device) throws Exception {
    JSONObject claims = decode(jws, publicKey);
    if (claims.optInt("v") != 1
        || !claims.optString("product").equals("selrivo-native-access")
        || !claims.optString("scope").equals("pro-launch")
        || claims.optString("device_id").isEmpty()) {
      throw new SecurityException("Invalid launch proof");
    }
    for (String field : new String[] {
      "customer_id", "session_id", "installation_hash", "device_hash", "nonce"
    }) {
      // getString throws if either side lacks the field, so a missing value fails as well as a
      // differing one.
      if (!claims.getString(field).equals(device.getString(field))) {
        throw new SecurityException("Mismatched launch proof");
      }
    }
    long expiresAt = Instant.parse(claims.getString("expires_at")).toEpochMilli();
    long issuedAt = Instant.parse(claims.getString("issued_at")).toEpochMilli();
    long window = expiresAt - issuedAt;
    // 120_000 ms caps the proof's lifetime at two minutes, and equal or reversed times are
    // rejected.
    if (window <= 0 || window > 120_000) {
      throw new SecurityException("Invalid proof duration");
    }
    // Only expiry is compared with the device clock.
    if (System.currentTimeMillis() > expiresAt) {
      throw new SecurityException("Expired launch proof");
    }
    return claims;
  }
}
