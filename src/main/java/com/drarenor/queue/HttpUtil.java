/*
 * Sends one HTTP request with Apache HttpClient and hands back the open response. Four public
 * overloads fill in nulls and pass everything to one private method. That method picks the request
 * class by verb, adds the headers and attaches a JSON body. It then adds a Basic Authorization
 * header and executes the request on a new client.
 */
package com.drarenor.queue;

import com.drarenor.processor.enums.HttpMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClients;

/**
 * The caller closes the returned response. Each call has a client of its own that keeps no
 * connection, so the connection closes with the response or once its body is read.
 */
public class HttpUtil {

	/**
	 * Plain request with headers only, no body and no credentials.
	 */
	public static CloseableHttpResponse executHttpRequest(String pUrl, HttpMethod pMethod, Map<String, String> pHeaders)
			throws IOException {
		return executHttpRequest(pUrl, pMethod, pHeaders, null, null);
	}

	/**
	 * Headers plus an optional JSON body; DmcUtil uses this form with an empty header map.
	 */
	public static CloseableHttpResponse executHttpRequest(String pUrl, HttpMethod pMethod, Map<String, String> pHeaders,
			String pJsonBody) throws IOException {
		return executHttpRequest(pUrl, pMethod, pHeaders, pJsonBody, null);
	}

	/**
	 * Credentials only; suits a GET on an API that wants Basic authentication.
	 */
	public static CloseableHttpResponse executHttpRequest(String pUrl, HttpMethod pMethod,
			UsernamePasswordCredentials pCredentials) throws IOException {
		return executHttpRequest(pUrl, pMethod, null, null, pCredentials);
	}

	/**
	 * JSON body plus Basic credentials, with no extra headers.
	 */
	public static CloseableHttpResponse executHttpRequest(String pUrl, HttpMethod pMethod, String pJsonBody,
			UsernamePasswordCredentials pCredentials) throws IOException {
		return executHttpRequest(pUrl, pMethod, null, pJsonBody, pCredentials);
	}

	/**
	 * Every argument after pMethod may be null, and a null one is simply skipped.
	 */
	private static CloseableHttpResponse executHttpRequest(String pUrl, HttpMethod pMethod, Map<String, String> pHeaders,
			String pJsonBody, UsernamePasswordCredentials pCredentials) throws IOException {
		HttpRequestBase tRequest;
		switch (pMethod) {
			case POST:
				tRequest = new HttpPost(pUrl);
				break;
			case PUT:
				tRequest = new HttpPut(pUrl);
				break;
			// GET, and any verb not named above, becomes HttpGet.
			default:
				tRequest = new HttpGet(pUrl);
		}
		// Each map entry becomes one header, so an empty map adds none.
		if (pHeaders != null)
			pHeaders.forEach(tRequest::addHeader);
		// Precondition: a body needs POST or PUT, because only those request classes take an
		// entity and the cast fails for HttpGet.
		if (pJsonBody != null)
			((HttpEntityEnclosingRequestBase) tRequest).setEntity(new StringEntity(pJsonBody, ContentType.APPLICATION_JSON));
		// Basic credentials go with the first request instead of waiting for a challenge.
		if (pCredentials != null) {
			// User and password are joined by a colon, then encoded as UTF-8 and Base64, as the
			// Basic scheme requires.
			String tUserPassword = pCredentials.getUserName() + ":" + pCredentials.getPassword();
			tRequest.addHeader(HttpHeaders.AUTHORIZATION,
					"Basic " + Base64.getEncoder().encodeToString(tUserPassword.getBytes(StandardCharsets.UTF_8)));
		}
		// A fresh client with NoConnectionReuseStrategy, so the connection is not kept in a pool
		// for a later request; closing the returned response releases it.
		return HttpClients.custom().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build().execute(tRequest);
	}
}
