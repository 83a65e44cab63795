/*
 * Answer of /api/queryRegister: success true with apList holding RegisterAP entries, or success
 * false with errorMessage, where the tests find a tenant without a vhost reported as Object Not
 * Found.
 */
package com.drarenor.processor.http.model;

import com.drarenor.processor.model.RegisterAP;

import java.util.List;

public class QueryRegisterResponseBody {
	private boolean success;
	private List<RegisterAP> apList;
	private String errorMessage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean pSuccess) {
		success = pSuccess;
	}

	public List<RegisterAP> getApList() {
		return apList;
	}

	public void setApList(List<RegisterAP> pApList) {
		apList = pApList;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String pErrorMessage) {
		errorMessage = pErrorMessage;
	}
}
