/*
 * Answer of /api/saasConnecation: success true with mqInfo holding the SaaS broker user and its
 * Base64 password, or success false with an error kind and message, such as AUTHENTY for a token
 * never issued.
 */
package com.drarenor.processor.http.model;

import com.drarenor.processor.enums.RegisterErrorTypeEnum;
import com.drarenor.processor.model.MqInfo;

public class SaasConnectionResponseBody {
	private boolean success;
	private RegisterErrorTypeEnum error;
	private String message;
	private MqInfo mqInfo;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean pSuccess) {
		success = pSuccess;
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

	public MqInfo getMqInfo() {
		return mqInfo;
	}

	public void setMqInfo(MqInfo pMqInfo) {
		mqInfo = pMqInfo;
	}
}
