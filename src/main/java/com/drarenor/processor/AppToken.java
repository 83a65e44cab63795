/*
 * Reads a single token from the classpath resource /appToken when Spring constructs this
 * component, logs it, and exposes it through a static getter.
 */
package com.drarenor.processor;

import java.io.InputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AppToken {

	private static final Logger log = LoggerFactory.getLogger(AppToken.class);

	private static String appId;

	public AppToken() {
		try (InputStream tInputStream = getClass().getResourceAsStream("/appToken");
				Scanner tScanner = new Scanner(tInputStream)) {

			appId = tScanner.next();

			log.info(String.format("AppId=%s", appId));
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns null before the constructor has run, or when the resource is missing or empty, since
	 * the constructor only logs those failures.
	 */
	public static String getAppId() {
		return appId;
	}
}
