/*
 * Body of /api/saasConnecation: the token a registration returned.
 */
package com.drarenor.processor.http.model;

public class SaasConnectionRequestBody {
	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String pToken) {
		token = pToken;
	}
}
