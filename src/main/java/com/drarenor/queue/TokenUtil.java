package com.drarenor.queue;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class TokenUtil {

	/**
	 * A token is the Base64 of data encrypted with the public key that matches pPrivateKey (PKCS#8
	 * in Base64). It is valid when it decrypts; anything else, a missing key included, is false.
	 */
	public static boolean verify(String pPrivateKey, String pToken) {
		try {
			PrivateKey tPrivateKey = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pPrivateKey)));
			Cipher tCipher = Cipher.getInstance("RSA");
			tCipher.init(Cipher.DECRYPT_MODE, tPrivateKey);
			tCipher.doFinal(Base64.getDecoder().decode(pToken));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
