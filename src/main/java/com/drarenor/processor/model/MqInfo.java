/*
 * Broker login handed out by registration and by the SaaS connection: the host, the plain and TLS
 * AMQP ports, the user, the Base64 password and, for a gateway, its gatewayId, from which its
 * queue name and consumer tag are built.
 */
package com.drarenor.processor.model;

/**
 * Broker details handed to a gateway or a SaaS client; the password travels as Base64.
 */
public class MqInfo {
	private String mqHost;
	private Integer mqAmqpPort;
	private Integer mqAmqpSslPort;
	private String mqUser;
	/**
	 * Decode with Base64 before use; the tests decode it as UTF-8 to log in as the tenant user.
	 */
	private String mqPasswordEncoded;
	private String gatewayId;

	public String getMqHost() {
		return mqHost;
	}

	public void setMqHost(String pMqHost) {
		mqHost = pMqHost;
	}

	public Integer getMqAmqpPort() {
		return mqAmqpPort;
	}

	public void setMqAmqpPort(Integer pMqAmqpPort) {
		mqAmqpPort = pMqAmqpPort;
	}

	public Integer getMqAmqpSslPort() {
		return mqAmqpSslPort;
	}

	public void setMqAmqpSslPort(Integer pMqAmqpSslPort) {
		mqAmqpSslPort = pMqAmqpSslPort;
	}

	public String getMqUser() {
		return mqUser;
	}

	public void setMqUser(String pMqUser) {
		mqUser = pMqUser;
	}

	public String getMqPasswordEncoded() {
		return mqPasswordEncoded;
	}

	public void setMqPasswordEncoded(String pMqPasswordEncoded) {
		mqPasswordEncoded = pMqPasswordEncoded;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String pGatewayId) {
		gatewayId = pGatewayId;
	}
}
