package com.drarenor.util;

import com.drarenor.processor.ProcessorParameter;

public class PrivateKeyUtil {

	/**
	 * The RSA private key, PKCS#8 in Base64, from the setting TOKEN_PRIVATE_KEY.
	 */
	public static String getTokenPrivateKey() {
		return ProcessorParameter.TOKEN_PRIVATE_KEY;
	}
}
