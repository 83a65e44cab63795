package com.drarenor.util;

import java.util.Properties;

/**
 * The key=value settings file that Parameter reads: load(InputStream) and getProperty(String).
 */
public class PropertiesUtil extends Properties {

	private static final long serialVersionUID = 1L;
}
