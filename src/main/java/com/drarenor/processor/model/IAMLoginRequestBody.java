package com.drarenor.processor.model;

/**
 * The body of IAM's login, written by Gson, which leaves out the fields that stay null.
 */
public class IAMLoginRequestBody {
	private String tenantId;
	private String userId;
	private String passwordHash;
	private String secretKey;
	private String identityType;

	public IAMLoginRequestBody(String pSecretKey, String pIdentityType) {
		secretKey = pSecretKey;
		identityType = pIdentityType;
	}

	public IAMLoginRequestBody(String pTenantId, String pUserId, String pPasswordHash, String pIdentityType) {
		tenantId = pTenantId;
		userId = pUserId;
		passwordHash = pPasswordHash;
		identityType = pIdentityType;
	}
}
