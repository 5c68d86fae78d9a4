/*
 * Hybrid encryption helpers: encryptString encrypts a password with an RSA public key and the text
 * itself with an RC4 cipher keyed by that password, returning both as Base64, and decryptString
 * reverses this with the matching private key. RC4 ciphers are cached per password in weak-keyed
 * maps, so repeat passwords can reuse one Cipher object. Keys travel as PEM text through
 * keyToString and the two parse methods, while decryptKey unwraps a stored key string with an RC4
 * key built from guid and password hashes. Failures are printed or swallowed and turned into null
 * results rather than thrown.
 */
package ru.cynetra.chatvdvoem;

import android.util.Base64;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class RsaUtils {
	private static final String ALGORITHM = "RSA";
	private static final String ALGORITHM_RC4 = "RC4";
	private static final int KEY_SIZE = 4096;

	/**
	 * Lazily creates the single shared instance; synchronized so concurrent first calls don't
	 * build two.
	 */
	public static synchronized RsaUtils getInstance() {
		if (instance == null) {
			instance = new RsaUtils();
		}
		return instance;
	}

	private static RsaUtils instance;

	/**
	 * Returns the decoded text of a Base64 RC4 ciphertext, or null on any exception (bad Base64,
	 * cipher setup, charset). The key is the UTF-8 bytes of a fixed prefix, md5 of guid, a fixed
	 * middle part and md5 of md5 of password, concatenated in that order, so changing any part or
	 * its order changes the key.
	 */
	public static String decryptKey(String key, String guid, String password) {
		Cipher c;
		try {
			c = Cipher.getInstance(ALGORITHM_RC4);
			String finalPass = "CHVD" + Utils.md5(guid) + "SALT_PLACEHOLDER" + Utils.md5(Utils.md5(password));
			SecretKeySpec k = new SecretKeySpec(finalPass.getBytes("UTF-8"), ALGORITHM_RC4);
			c.init(Cipher.DECRYPT_MODE, k);
			byte[] result = c.doFinal(Base64.decode(key.getBytes(), Base64.DEFAULT));
			return new String(result);
		} catch (Exception e) {
			return null;
		}
	}

	private Cipher cipher;
	/**
	 * Per-password RC4 cipher caches; an entry can be dropped once its password String is no
	 * longer strongly referenced elsewhere.
	 */
	private Map<String, Cipher> encCiphers = new WeakHashMap<>();
	private Map<String, Cipher> decrCiphers = new WeakHashMap<>();

	/**
	 * Private so instances come only from getInstance.
	 */
	private RsaUtils() {

	}

	/**
	 * Two stages: the RSA-encrypted password is decrypted with privKey, then its text selects or
	 * creates a cached RC4 decryptor for the message bytes. Any exception, including a decryptor
	 * that could not be built, yields null.
	 */
	public String decryptString(String base64text, PrivateKey privKey, String base64password) {
		byte[] passwordEnc = Base64.decode(base64password, Base64.DEFAULT);
		byte[] bytes = Base64.decode(base64text, Base64.DEFAULT);
		try {
			Cipher c = Cipher.getInstance(ALGORITHM);
			c.init(Cipher.DECRYPT_MODE, privKey);
			passwordEnc = c.doFinal(passwordEnc);
			String password = new String(passwordEnc);
			Cipher decr = getDecryptor(password);
			bytes = decr.doFinal(bytes);
			return new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns (Base64 RSA-encrypted password, Base64 RC4-encrypted contents). Fields not reached
	 * before an exception stay null: an RSA failure gives (null, null), an RC4 failure gives
	 * (encrypted password, null).
	 */
	public Pair<String, String> encryptString(String contents, PublicKey publicKey, String password) {
		String passordEnc = null;
		String strEncrypted = null;
		try {
			Cipher c = Cipher.getInstance(ALGORITHM);
			c.init(Cipher.ENCRYPT_MODE, publicKey);
			passordEnc = Base64.encodeToString(c.doFinal(password.getBytes()), Base64.DEFAULT);
			strEncrypted = Base64.encodeToString(getEncryptor(password).doFinal(contents.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Pair<>(passordEnc, strEncrypted);
	}

	/**
	 * Returns the cached RC4 decryptor for this password, creating and caching one on a miss; if
	 * creation throws it returns null and caches nothing, so the next call tries again.
	 */
	private Cipher getDecryptor(String password) {
		Cipher decr = decrCiphers.get(password);
		if (decr == null) {
			try {
				decr = Cipher.getInstance(ALGORITHM_RC4);
				decr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes("UTF-8"), ALGORITHM_RC4));
				decrCiphers.put(password, decr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return decr;
	}

	/**
	 * Encrypting twin of getDecryptor with its own cache, so one password gets separate encrypt
	 * and decrypt Cipher objects.
	 */
	private Cipher getEncryptor(String password) {
		Cipher encr = encCiphers.get(password);
		if (encr == null) {
			try {
				encr = Cipher.getInstance(ALGORITHM_RC4);
				encr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes("UTF-8"), ALGORITHM_RC4));
				encCiphers.put(password, encr);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return encr;
	}

	/**
	 * Writes key.getEncoded() as PEM labelled PUBLIC KEY or PRIVATE KEY. The writer is closed
	 * before reading baos because the wrapped OutputStreamWriter buffers characters until flushed.
	 */
	private String keyToString(final Key key, final boolean publ) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PemWriter pemWriter = new PemWriter(new OutputStreamWriter(baos));
		try {
			pemWriter.writeObject(new PemObjectGenerator() {
				@Override
				public PemObject generate() throws PemGenerationException {
					return new PemObject(publ ? "PUBLIC KEY" : "PRIVATE KEY", key.getEncoded());
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			pemWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(baos.toByteArray());
	}

	/**
	 * Reads the first PEM block and decodes its body as a PKCS#8 RSA private key; returns null on
	 * any failure, including text with no PEM block, where readPemObject gives null and getContent
	 * throws inside the try.
	 */
	public PrivateKey parsePrivateKey(String keyStr) {
		byte[] keyBytes = keyStr.getBytes();
		PrivateKey result = null;
		PemObject pemObject;
		try {
			PemReader pemReader = new PemReader(new InputStreamReader(new ByteArrayInputStream(keyBytes)));
			pemObject = pemReader.readPemObject();
			pemReader.close();
			byte[] content = pemObject.getContent();
			PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(content);
			KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
			result = factory.generatePrivate(privKeySpec);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same flow as parsePrivateKey, but the PEM body is decoded as an X.509 public key.
	 */
	public PublicKey parsePublicKey(String keyStr) {
		byte[] keyBytes = keyStr.getBytes();
		PublicKey result = null;
		PemObject pemObject;
		try {
			PemReader pemReader = new PemReader(new InputStreamReader(new ByteArrayInputStream(keyBytes)));
			pemObject = pemReader.readPemObject();
			pemReader.close();
			byte[] content = pemObject.getContent();
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(content);
			KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
			result = factory.generatePublic(pubKeySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String privateKeyToString(PrivateKey privKey) {
		return keyToString(privKey, false);
	}

	public String publicKeyToString(PublicKey publKey) {
		return keyToString(publKey, true);
	}
}
