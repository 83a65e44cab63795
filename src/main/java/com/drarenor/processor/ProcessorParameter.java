package com.drarenor.processor;

import org.springframework.stereotype.Component;

@Component("ProcessorParameter")
public class ProcessorParameter extends Parameter {
	public static String MQ_HOST;
	public static Integer MQ_AMQP_PORT;
	public static Integer MQ_AMQP_SSL_PORT;
	public static String MQ_USER;
	/**
	 * Set this as Base64; it is decoded on load.
	 */
	@ParameterInfo(base64 = true)
	public static String MQ_PASSWORD;
	
	@ParameterInfo(defaultValue="https")
	public static String MQ_PROTOCOL;
	public static Integer MQ_PROTOCOL_PORT;	
	
	public static String MQ_SAAS_USER;
	@ParameterInfo(base64 = true)
	public static String MQ_SAAS_PASSWORD;
	
	public static String MQ_GATEWAY_HOST;
	public static Integer MQ_GATEWAY_AMQP_PORT;
	public static Integer MQ_GATEWAY_AMQP_SSL_PORT;
	
	public static String IAM_HOST;
	@ParameterInfo(defaultValue="https")
	public static String IAM_PROTOCOL;

	/**
	 * Milliseconds between two runs of each detect job.
	 */
	@ParameterInfo(defaultValue="60000")
	public static String DETECT_MQ_INTERVAL;
	@ParameterInfo(defaultValue="3")
	public static String DETECT_MQ_COUNT;
	@ParameterInfo(defaultValue="90")
	public static String DETECT_MQ_PERCENTAGE;
	@ParameterInfo(defaultValue="60000")
	public static String DETECT_CONNECTION_INTERVAL;
	@ParameterInfo(defaultValue="3")
	public static String DETECT_CONNECTION_COUNT;

	/**
	 * Milliseconds a long poll waits before it answers 204.
	 */
	@ParameterInfo(defaultValue="30000")
	public static String POLLING_INTERVAL;

	/**
	 * RSA private key, PKCS#8 in Base64, that standby tokens are checked with. A secret, so it is
	 * set as Base64 once more, like MQ_PASSWORD.
	 */
	@ParameterInfo(base64 = true)
	public static String TOKEN_PRIVATE_KEY;

	/**
	 * DMC_HOST may carry a port, as in "dmc:8080".
	 */
	@ParameterInfo(defaultValue="https")
	public static String DMC_PROTOCOL;
	public static String DMC_HOST;

	/**
	 * Reads processor.properties when present, otherwise environment variables named exactly like
	 * these fields.
	 */
	public ProcessorParameter() throws Exception {
		super(ProcessorParameter.class, "processor.properties");
	}

}
