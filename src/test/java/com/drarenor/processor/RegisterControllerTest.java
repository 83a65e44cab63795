/*
 * Exercises registration end to end against the running IAM service and broker. A gateway
 * registered by secret must receive messages on its queue by gateway, tenant-wide and AP routing
 * keys, but not those for another AP. It must keep its gatewayId when registered again and be
 * refused once its queue has a consumer. It must then show up online in queryRegister, and its
 * token must yield the SaaS login. registerV01 is tried by user and by gatewayId. Refusals by IAM,
 * a missing vhost and an unreachable IAM are each checked by error kind and message.
 */
package com.drarenor.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RegisterControllerTest extends ProcessorTestSupport {

	/**
	 * The values go into the JSON through String.format without escaping, so they must not contain
	 * quotes.
	 */
	private JsonObject register(String pAuthKey, String pGatewayName, String pApName) throws Exception {
		return answer("/api/register", "{\"authKey\":\"%s\",\"gatewayName\":\"%s\",\"apName\":\"%s\"}", pAuthKey, pGatewayName, pApName);
	}

	private JsonObject answer(String pPath, String pFormat, Object... pArgs) throws Exception {
		return json(post(pPath, String.format(pFormat, pArgs))).getAsJsonObject();
	}

	/**
	 * Returns the first AP in apList with that gatewayName, or null; it throws if the answer has
	 * no apList.
	 */
	private JsonObject findAp(JsonObject pQueryAnswer, String pGatewayName) {
		for (JsonElement tAp : pQueryAnswer.getAsJsonArray("apList"))
			if (tAp.getAsJsonObject().get("gatewayName").getAsString().equals(pGatewayName))
				return tAp.getAsJsonObject();
		return null;
	}

	@Test
	void registeredGatewayReceivesItsTopicsAndIsQueried() throws Exception {
		// A gateway name unique to this run, so that its gatewayId and queue are new.
		String tGatewayName = "gw" + System.nanoTime();
		long tSockets = managementSockets();
		JsonObject tBody = register("tenant01-secret", tGatewayName, "ap1");
		assertTrue(tBody.get("result").getAsBoolean(), tBody.toString());
		// Registration must not leave HTTP connections to the management API open.
		assertTrue(managementSockets() <= tSockets, "registration left connections open");
		assertEquals("tenant01", tBody.get("tenantId").getAsString());
		// The tenantSid that the IAM service used by the tests holds for tenant01.
		assertEquals("300001", tBody.get("tenantSid").getAsString());
		JsonObject tMqInfo = tBody.getAsJsonObject("mqInfo");
		assertEquals("tenant01_user", tMqInfo.get("mqUser").getAsString());
		String tGatewayId = tMqInfo.get("gatewayId").getAsString();
		// Queue name and consumer tag follow tenant.gatewayId.gatewayName.apName; with gatewayId
		// g7 and gateway gw1 the queue is "tenant01.g7.gw1.ap1.queue".
		String tConsumerTag = "tenant01." + tGatewayId + "." + tGatewayName + ".ap1";
		// Registration also set an ha-all policy on the tenant's vhost.
		assertEquals(200, management("/api/policies/tenant01_vhost/ha-all").statusCode());

		String tPassword = new String(Base64.getDecoder().decode(tMqInfo.get("mqPasswordEncoded").getAsString()), StandardCharsets.UTF_8);
		try (Connection tSaas = amqp(ProcessorParameter.MQ_SAAS_USER, ProcessorParameter.MQ_SAAS_PASSWORD, "tenant01_vhost", "saas");
				Connection tGateway = amqp("tenant01_user", tPassword, "tenant01_vhost", "gateway")) {
			Set<String> tKeys = Set.of("tenant01." + tGatewayId + ".job", "tenant01.all.job", "tenant01.ap.ap1.job");
			Channel tOut = tSaas.createChannel();
			// Publisher confirms, so waitForConfirmsOrDie makes sure the broker has handled every
			// message before the queue is read.
			tOut.confirmSelect();
			for (String tKey : tKeys)
				tOut.basicPublish("tenant01.exchange", tKey, null, tKey.getBytes(StandardCharsets.UTF_8));
			// A key for another AP must not reach this queue; if it did, its empty body would
			// appear as an extra empty string in the set.
			tOut.basicPublish("tenant01.exchange", "tenant01.ap.other.job", null, new byte[0]);
			tOut.waitForConfirmsOrDie(5000);
			Channel tIn = tGateway.createChannel();
			Set<String> tReceived = new HashSet<>();
			// basicGet with auto-ack until it returns null, which means the queue is empty.
			for (GetResponse tMessage; (tMessage = tIn.basicGet(tConsumerTag + ".queue", true)) != null;)
				tReceived.add(new String(tMessage.getBody(), StandardCharsets.UTF_8));
			assertEquals(tKeys, tReceived);

			// Registering the same gateway name again keeps its gatewayId.
			assertEquals(tGatewayId, register("tenant01-secret", tGatewayName, "ap1").getAsJsonObject("mqInfo").get("gatewayId").getAsString());
			// A second AP under the same gateway registers as well.
			assertTrue(register("tenant01-secret", tGatewayName, "ap2").get("result").getAsBoolean());

			// Becomes the queue's consumer with the tag registration derives; the refusal appears
			// only once the management API sees the consumer, hence the await.
			tIn.basicConsume(tConsumerTag + ".queue", true, tConsumerTag, (tTag, tMessage) -> {}, tTag -> {});
			await(() -> !register("tenant01-secret", tGatewayName, "ap1").get("result").getAsBoolean());
			JsonObject tRefused = register("tenant01-secret", tGatewayName, "ap1");
			assertEquals("MQ", tRefused.get("error").getAsString());
			assertEquals("Queue has been listened by other consumer", tRefused.get("message").getAsString());

			// apName is inserted raw, so the test can pass either a quoted name or the JSON
			// literal null.
			String tQuery = "{\"tenantId\":\"tenant01\",\"apName\":%s,\"queryRegisterEnum\":\"%s\"}";
			// isOnline lags behind the consumer start, so the test polls until it is true.
			await(() -> findAp(answer("/api/queryRegister", tQuery, "\"ap1\"", "QUERY_REGISTER"), tGatewayName).get("isOnline").getAsBoolean());
			JsonObject tAp = findAp(answer("/api/queryRegister", tQuery, "\"ap1\"", "QUERY_REGISTER"), tGatewayName);
			assertEquals(tGatewayId, tAp.get("gatewayId").getAsString());
			assertTrue(tAp.get("isOnline").getAsBoolean());
			// apName null lists every AP of the tenant, ap2 included.
			JsonArray tAll = answer("/api/queryRegister", tQuery, "null", "QUERY_REGISTER").getAsJsonArray("apList");
			assertTrue(tAll.toString().contains("\"apName\":\"ap2\""));
			// QUERY_ONLINE_REGISTER returns only APs whose queue has a consumer.
			await(() -> findAp(answer("/api/queryRegister", tQuery, "null", "QUERY_ONLINE_REGISTER"), tGatewayName) != null);
			assertEquals(tGatewayId, findAp(answer("/api/queryRegister", tQuery, "null", "QUERY_ONLINE_REGISTER"), tGatewayName).get("gatewayId").getAsString());
		}

		// The consumer connections are closed by now, and the token from the first registration
		// still yields the SaaS user.
		JsonObject tSaasAnswer = answer("/api/saasConnecation", "{\"token\":\"%s\"}", tBody.get("token").getAsString());
		assertTrue(tSaasAnswer.get("success").getAsBoolean());
		assertEquals(ProcessorParameter.MQ_SAAS_USER, tSaasAnswer.getAsJsonObject("mqInfo").get("mqUser").getAsString());
		// The SaaS password comes back as Base64 of its UTF-8 bytes.
		assertEquals(Base64.getEncoder().encodeToString(ProcessorParameter.MQ_SAAS_PASSWORD.getBytes(StandardCharsets.UTF_8)),
				tSaasAnswer.getAsJsonObject("mqInfo").get("mqPasswordEncoded").getAsString());
	}

	@Test
	void registerV01ByUserThenByKnownGatewayId() throws Exception {
		// registerV01 by userId and pwHash, with the hash passed as is.
		JsonObject tBody = answer("/api/registerV01", "{\"userId\":\"user01\",\"pwHash\":\"6d7970617373776f7264\",\"gatewayName\":\"gwv\",\"apName\":\"apv\"}");
		assertTrue(tBody.get("result").getAsBoolean(), tBody.toString());
		assertEquals("tenant01", tBody.get("tenantId").getAsString());
		String tGatewayId = tBody.getAsJsonObject("mqInfo").get("gatewayId").getAsString();
		// A v01 gateway queue is tenant.gatewayId.queue and is bound with the gateway's wildcard
		// key.
		String tBindings = management("/api/bindings/tenant01_vhost/e/tenant01.exchange/q/tenant01." + tGatewayId + ".queue").body();
		assertTrue(tBindings.contains("\"routing_key\":\"tenant01." + tGatewayId + ".#\""), tBindings);

		// A known gatewayId alone registers again into the same tenant with the same id.
		JsonObject tAgain = answer("/api/registerV01", "{\"gatewayId\":\"%s\",\"gatewayName\":\"gwv\",\"apName\":\"apv\"}", tGatewayId);
		assertEquals("tenant01", tAgain.get("tenantId").getAsString());
		assertEquals(tGatewayId, tAgain.getAsJsonObject("mqInfo").get("gatewayId").getAsString());

		// an AP's name is no gatewayId, though a queue's name ends in it
		register("tenant01-secret", "gwv", "apv");
		// Both ids are refused with AUTHENTY and "GatewayId not found".
		for (String tId : new String[] {"unknown" + System.nanoTime(), "apv"}) {
			JsonObject tUnknown = answer("/api/registerV01", "{\"gatewayId\":\"%s\",\"gatewayName\":\"gwv\",\"apName\":\"apv\"}", tId);
			assertEquals("AUTHENTY", tUnknown.get("error").getAsString(), tUnknown.toString());
			assertEquals("GatewayId not found", tUnknown.get("message").getAsString());
		}
	}

	@Test
	void refusalsOfIamAndBroker() throws Exception {
		// For an unknown secret, IAM's refusal text is passed on after "IAM response: ".
		JsonObject tRefused = register("unknown-secret", "gw", "ap");
		assertFalse(tRefused.get("result").getAsBoolean());
		assertEquals("AUTHENTY", tRefused.get("error").getAsString());
		assertEquals("IAM response: Identity secretKey is not valid", tRefused.get("message").getAsString());

		// A token that was never issued is refused the same way, as AUTHENTY with IAM's text.
		JsonObject tSaasRefused = answer("/api/saasConnecation", "{\"token\":\"not-issued\"}");
		assertFalse(tSaasRefused.get("success").getAsBoolean());
		assertEquals("AUTHENTY", tSaasRefused.get("error").getAsString());
		assertEquals("IAM response: Token is invalid", tSaasRefused.get("message").getAsString());

		// For a tenant without a vhost, the management API's not-found text reaches errorMessage,
		// with success false.
		JsonObject tNoVhost = answer("/api/queryRegister", "{\"tenantId\":\"novhost\",\"queryRegisterEnum\":\"QUERY_REGISTER\"}");
		assertFalse(tNoVhost.get("success").getAsBoolean());
		assertTrue(tNoVhost.get("errorMessage").getAsString().contains("Object Not Found"));

		// Saved and restored in finally, because the setting is static and shared with the other
		// tests.
		String tProtocol = ProcessorParameter.IAM_PROTOCOL;
		// nothing answers on the https port of this machine
		ProcessorParameter.IAM_PROTOCOL = "https";
		try {
			// An unreachable IAM gives UNEXPECTED with a message starting "Connect to IAM failed:
			// ", on register and on registerV01 alike.
			JsonObject tUnreachable = register("tenant01-secret", "gw", "ap");
			assertEquals("UNEXPECTED", tUnreachable.get("error").getAsString());
			assertTrue(tUnreachable.get("message").getAsString().startsWith("Connect to IAM failed: "));
			JsonObject tUnreachableV01 = answer("/api/registerV01", "{\"userId\":\"user01\",\"pwHash\":\"6d7970617373776f7264\",\"gatewayName\":\"gw\",\"apName\":\"ap\"}");
			assertEquals("UNEXPECTED", tUnreachableV01.get("error").getAsString());
			assertTrue(tUnreachableV01.get("message").getAsString().startsWith("Connect to IAM failed: "));
		} finally {
			ProcessorParameter.IAM_PROTOCOL = tProtocol;
		}
	}
}
