package com.elvodex.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates the purchase record with AES/GCM under a key made from the package name and the
 * device salt. The text is Base64 of a random IV followed by the ciphertext; GCM's tag makes text
 * from another key, or text changed after the fact, fail to decode.
 */
public class AESObfuscator {
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/** The key of the first obfuscator; new AESObfuscator("", "") reuses it. */
	private static SecretKeySpec sKey = null;

	private final SecretKeySpec mKey;

	public AESObfuscator(String packageName, String salt) {
		if (isReady() && packageName.isEmpty() && salt.isEmpty()) {
			mKey = sKey;
		} else {
			mKey = makeKey(packageName, salt);
			if (sKey == null) {
				sKey = mKey;
			}
		}
	}

	public static boolean isReady() {
		return sKey != null;
	}

	private static SecretKeySpec makeKey(String packageName, String salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((packageName + "|" + salt).getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String obfuscate(String original) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));

			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String unobfuscate(String obfuscated) throws ValidationException {
		try {
			byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
			if (in.length <= IV_LENGTH) {
				throw new ValidationException("too short to be obfuscated text");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new ValidationException("not Base64: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new ValidationException("not made with this key: " + e.getMessage());
		}
	}
}
