/*
 * Answer of a registration: result true carries tenantId, tenantSid, a token and the broker login
 * in mqInfo, while result false carries an error kind and a message, such as MQ with "Queue has
 * been listened by other consumer" once the gateway's queue already has a consumer.
 */
package com.drarenor.processor.http.model;

import com.drarenor.processor.enums.RegisterErrorTypeEnum;
import com.drarenor.processor.model.MqInfo;

public class RegisterResponseBody {
	private boolean result;
	private RegisterErrorTypeEnum error;
	private String message;
	private String tenantId;
	private String tenantSid;
	/**
	 * Posted as is to /api/saasConnecation to obtain the SaaS broker login.
	 */
	private String token;
	private MqInfo mqInfo;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean pResult) {
		result = pResult;
	}

	public RegisterErrorTypeEnum getError() {
		return error;
	}

	public void setError(RegisterErrorTypeEnum pError) {
		error = pError;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String pMessage) {
		message = pMessage;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String pTenantId) {
		tenantId = pTenantId;
	}

	public String getTenantSid() {
		return tenantSid;
	}

	public void setTenantSid(String pTenantSid) {
		tenantSid = pTenantSid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String pToken) {
		token = pToken;
	}

	public MqInfo getMqInfo() {
		return mqInfo;
	}

	public void setMqInfo(MqInfo pMqInfo) {
		mqInfo = pMqInfo;
	}
}
