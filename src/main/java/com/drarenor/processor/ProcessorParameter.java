package com.drarenor.processor;

import org.springframework.stereotype.Component;

@Component("ProcessorParameter")
public class ProcessorParameter extends Parameter {
	public String MQ_HOST;
	public Integer MQ_AMQP_PORT;
	public Integer MQ_AMQP_SSL_PORT;
	public String MQ_USER;
	/**
	 * Set this as Base64; it is decoded on load.
	 */
	@ParameterInfo(base64 = true)
	public String MQ_PASSWORD;
	
	@ParameterInfo(defaultValue="https")
	public String MQ_PROTOCOL;
	public Integer MQ_PROTOCOL_PORT;	
	
	public String MQ_SAAS_USER;
	@ParameterInfo(base64 = true)
	public String MQ_SAAS_PASSWORD;
	
	public String MQ_GATEWAY_HOST;
	public Integer MQ_GATEWAY_AMQP_PORT;
	public Integer MQ_GATEWAY_AMQP_SSL_PORT;
	
	public String IAM_HOST;
	@ParameterInfo(defaultValue="https")
	public String IAM_PROTOCOL;

	/**
	 * Reads processor.properties when present, otherwise environment variables named exactly like
	 * these fields.
	 */
	public ProcessorParameter() throws Exception {
		super(ProcessorParameter.class, "processor.properties");
	}

}
