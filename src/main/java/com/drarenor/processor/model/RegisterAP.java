/*
 * One entry of a queryRegister answer: a registered gateway AP with its tenant, gatewayId,
 * gatewayName and apName.
 */
package com.drarenor.processor.model;

public class RegisterAP {
	private String tenantId;
	private String gatewayId;
	private String gatewayName;
	private String apName;
	/**
	 * Whether the AP's queue has a consumer; the tests see it turn true only some time after a
	 * consumer starts listening.
	 */
	private Boolean isOnline;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String pTenantId) {
		tenantId = pTenantId;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String pGatewayId) {
		gatewayId = pGatewayId;
	}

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

	public Boolean getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(Boolean pIsOnline) {
		isOnline = pIsOnline;
	}
}
