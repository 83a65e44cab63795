package com.drarenor.processor.enums;

/**
 * QUERY_REGISTER lists the registered APs, QUERY_ONLINE_REGISTER those with a consumer.
 */
public enum QueryRegisterEnum {
	QUERY_REGISTER, QUERY_ONLINE_REGISTER
}
