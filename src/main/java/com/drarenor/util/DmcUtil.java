package com.drarenor.util;

import com.drarenor.processor.ProcessorParameter;
import com.drarenor.processor.enums.HttpMethod;
import com.drarenor.queue.HttpUtil;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Keeps standby messages and responses on the DMC file service at DMC_PROTOCOL://DMC_HOST, one
 * file per tenant and uuid.
 */
public class DmcUtil {

	/**
	 * Stores pContent, named pKey, for pTimeoutMillis; a later upload of the same uuid replaces it.
	 */
	public void upload(String pTenantId, String pUuid, String pKey, String pContent, long pTimeoutMillis) {
		JsonObject tFile = new JsonObject();
		tFile.addProperty("key", pKey);
		tFile.addProperty("content", pContent);
		tFile.addProperty("timeout", pTimeoutMillis);
		request(HttpMethod.POST, pTenantId, pUuid, tFile.toString());
	}

	public String download(String pTenantId, String pUuid) {
		return request(HttpMethod.GET, pTenantId, pUuid, null);
	}

	private String request(HttpMethod pMethod, String pTenantId, String pUuid, String pJsonBody) {
		String tUrl = ProcessorParameter.DMC_PROTOCOL + "://" + ProcessorParameter.DMC_HOST + "/api/dmc/v1/files/"
				+ pTenantId + "/" + pUuid;
		try (CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tUrl, pMethod, new HashMap<>(), pJsonBody)) {
			String tBody = EntityUtils.toString(tResponse.getEntity(), StandardCharsets.UTF_8);
			if (tResponse.getStatusLine().getStatusCode() != 200)
				throw new IllegalStateException("DMC " + pMethod + " " + tUrl + " failed: " + tBody);
			return tBody;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
