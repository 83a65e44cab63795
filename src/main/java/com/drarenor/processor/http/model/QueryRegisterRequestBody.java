/*
 * Request body of /api/queryRegister: the tenant to look in, an AP name that the tests set to JSON
 * null to list every AP, and which of the two lists to return.
 */
package com.drarenor.processor.http.model;

import com.drarenor.processor.enums.QueryRegisterEnum;

public class QueryRegisterRequestBody {
	private String tenantId;
	private String apName;
	private QueryRegisterEnum queryRegisterEnum;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String pTenantId) {
		tenantId = pTenantId;
	}

	public String getApName() {
		return apName;
	}

	public void setApName(String pApName) {
		apName = pApName;
	}

	public QueryRegisterEnum getQueryRegisterEnum() {
		return queryRegisterEnum;
	}

	public void setQueryRegisterEnum(QueryRegisterEnum pQueryRegisterEnum) {
		queryRegisterEnum = pQueryRegisterEnum;
	}
}
