/*
 * Body of /api/register and /api/registerV01; the tests register by authKey with gatewayName and
 * apName, by userId and pwHash on registerV01, or again on registerV01 by a gatewayId handed out
 * earlier.
 */
package com.drarenor.processor.http.model;

public class RegisterRequestBody {
	private String gatewayName;
	private String apName;
	/**
	 * The tenant secret sent to IAM; an unknown one comes back as AUTHENTY carrying IAM's own
	 * message.
	 */
	private String authKey;
	private String gatewayId;
	private String userId;
	private String pwHash;

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String pGatewayName) {
		gatewayName = pGatewayName;
	}

	public String getApName() {
		return apName;
	}

	public void setApName(String pApName) {
		apName = pApName;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String pAuthKey) {
		authKey = pAuthKey;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String pGatewayId) {
		gatewayId = pGatewayId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String pUserId) {
		userId = pUserId;
	}

	public String getPwHash() {
		return pwHash;
	}

	public void setPwHash(String pPwHash) {
		pwHash = pPwHash;
	}
}
