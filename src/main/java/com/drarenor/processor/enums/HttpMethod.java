/*
 * The verbs HttpUtil can send; GET goes to the default branch, which builds HttpGet.
 */
package com.drarenor.processor.enums;

public enum HttpMethod {
	GET, POST, PUT
}
