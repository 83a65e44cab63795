package com.drarenor.util;

import com.google.gson.JsonParser;

public class JsonUtil {

	/**
	 * False for null, for text that is no JSON and for JSON that is no array.
	 */
	public static boolean isJsonArray(String pText) {
		try {
			return JsonParser.parseString(pText).isJsonArray();
		} catch (RuntimeException e) {
			return false;
		}
	}
}
