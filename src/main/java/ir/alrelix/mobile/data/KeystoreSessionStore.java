/*
 * Keeps one session record in private shared preferences as an AES-GCM envelope, encrypted with an
 * Android Keystore key created on first use. save turns the record into JSON, encrypts it with the
 * alias as associated data and stores it under "v1". load reverses those steps and rebuilds the
 * record through its validating constructor, and clear removes the entry.
 */
package ir.alrelix.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Non-exportable Android Keystore AES key plus encrypted private preferences. */
public final class KeystoreSessionStore {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences preferences;
    private final String alias;

    public KeystoreSessionStore(Context context) {
        this(context, "");
    }

    /**
     * Only the empty scope or ".qa" is accepted. With ".qa" the preferences file becomes
     * "zand_native_secure_session.qa" and the alias "<package>.qa.session.v1", so the two scopes
     * never share data or keys.
     */
    KeystoreSessionStore(Context context, String scope) {
        if (!scope.isEmpty() && !scope.equals(".qa")) {
            throw new IllegalArgumentException("Unknown storage scope");
        }
        Context app = context.getApplicationContext();
        preferences = app.getSharedPreferences("zand_native_secure_session" + scope, Context.MODE_PRIVATE);
        alias = context.getPackageName() + scope + ".session.v1";
    }

    /**
     * Loads the keystore before querying it and generates a GCM key only when the alias is
     * missing. Because randomized encryption is required, the provider rather than the caller
     * picks each IV.
     */
    private SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    public synchronized void save(SessionRecord record)
        throws GeneralSecurityException, IOException {
        try {
            JSONObject payload = new JSONObject()
                .put("token", record.token)
                .put("userId", record.userId)
                .put("username", record.username);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The alias is authenticated data, so an envelope written under the other scope fails
            // the tag check on load.
            cipher.updateAAD(alias.getBytes(UTF8));
            // For a 100-byte payload, GCM appends a 16-byte tag, giving 116 bytes and 156 Base64
            // characters, plus 16 characters for the 12-byte IV and one dot.
            String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipher.doFinal(
                payload.toString().getBytes(UTF8)), Base64.NO_WRAP);
            // commit writes synchronously and reports failure, which becomes an IOException
            // instead of a silent loss.
            if (!preferences.edit().putString("v1", encrypted).commit()) {
                throw new IOException("Session could not be stored");
            }
        } catch (JSONException exception) {
            throw new IOException("Session could not be stored");
        }
    }

    public synchronized SessionRecord load()
        throws GeneralSecurityException, IOException {
        String encoded = preferences.getString("v1", null);
        if (encoded == null) return null;
        try {
            // Length, part count and IV size are checked before any cryptography. Base64 errors
            // and an invalid stored record also surface as IllegalArgumentException and become
            // IOException, while a failed tag check propagates as GeneralSecurityException.
            if (encoded.length() > 8192) {
                throw new IllegalArgumentException("Invalid envelope");
            }
            String[] parts = encoded.split("\\.");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid envelope");
            }
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            if (iv.length != 12) {
                throw new IllegalArgumentException("Invalid IV");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(alias.getBytes(UTF8));
            JSONObject payload = new JSONObject(new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), UTF8));
            return new SessionRecord(payload.getString("token"),
                payload.getString("userId"), payload.getString("username"));
        } catch (IllegalArgumentException | JSONException exception) {
            throw new IOException("Encrypted session is invalid");
        }
    }

    public synchronized void clear() throws IOException {
        if (!preferences.edit().remove("v1").commit()) {
            throw new IOException("Session could not be removed");
        }
    }
}
