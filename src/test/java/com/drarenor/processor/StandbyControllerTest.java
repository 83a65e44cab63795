/*
 * Integration tests drive the standby request/response and polling endpoints over HTTP against a
 * running application backed by Redis. A standby request stays open until a poller fetches its
 * message by publish key and a response is posted with that message's uuid. The tests cover this
 * on one instance and across a second instance started in the same JVM, plus timeouts, circuit
 * breaker changes published on a Redis channel, and token rejection. Tests that depend on Redis
 * delivery first wait for fresh subscriptions, so a publish does not land during a resubscription.
 */
package com.drarenor.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.processor.job.service.DetectMq;
import com.drarenor.processor.polling.CircuitBreaker;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.types.RedisClientInfo;
import org.springframework.data.redis.core.StringRedisTemplate;

class StandbyControllerTest extends ProcessorTestSupport {

	@Autowired
	private StringRedisTemplate redis;

	@Autowired
	private DetectMq detectMq;

	/**
	 * RedisAutoConfiguration's idle handler drops each subscription 30 s after it subscribed, and a
	 * message published while it reconnects is lost: wait until every instance's subscription is
	 * younger than 20 s.
	 */
	private void awaitFreshSubscriptions(int pInstances) throws Exception {
		await(() -> {
			// CLIENT LIST reports each connection's subscription count in "sub" and its idle
			// seconds; only connections with at least one subscription and under 20 s idle are
			// counted.
			List<RedisClientInfo> tClients = redis.execute((RedisCallback<List<RedisClientInfo>>) c -> c.serverCommands().getClientList());
			return tClients.stream().filter(tClient -> !"0".equals(tClient.get("sub"))).filter(tClient -> tClient.getIdle() < 20)
					.count() == pInstances;
		});
	}

	private String pollPath(String pPublishKey, String pToken) {
		return "/api/polling/message?tenantId=tenant01&publishKey=" + pPublishKey + "&token=" + encode(pToken);
	}

	private CompletableFuture<HttpResponse<String>> request(int pPort, String pPublishKey, String pToken, long pTimeout) {
		return postAsync(pPort, "/api/standby/request", String.format(
				"{\"token\":\"%s\",\"tenantId\":\"tenant01\",\"publishKey\":\"%s\",\"timeout\":\"%d\",\"message\":\"run job 7\"}",
				pToken, pPublishKey, pTimeout));
	}

	private HttpResponse<String> respond(int pPort, String pUuid, String pToken) throws Exception {
		return postAsync(pPort, "/api/standby/response", String.format(
				"{\"token\":\"%s\",\"tenantId\":\"tenant01\",\"uuid\":\"%s\",\"response\":\"job 7 done\"}", pToken, pUuid)).get();
	}

	@Test
	void requestReachesWaitingPollAndGetsItsResponse() throws Exception {
		awaitFreshSubscriptions(1);
		// The nanoTime suffix gives each run its own publish key, so messages left by earlier
		// tests cannot match.
		String tPublishKey = "key" + System.nanoTime();
		CompletableFuture<HttpResponse<String>> tWaitingPoll = getAsync(port, pollPath(tPublishKey, token()));
		// Gives the poll time to be waiting before the request is published.
		Thread.sleep(500);
		CompletableFuture<HttpResponse<String>> tRequest = request(port, tPublishKey, token(), 10000);
		// The poll that was already waiting is expected to end with 204 and no message; a fresh
		// poll then receives it.
		assertEquals(204, tWaitingPoll.get().statusCode());

		HttpResponse<String> tPoll = get(pollPath(tPublishKey, token()));
		assertEquals(200, tPoll.statusCode());
		JsonObject tMessage = json(tPoll).getAsJsonObject();
		assertEquals("run job 7", tMessage.get("message").getAsString());

		assertEquals(200, respond(port, tMessage.get("uuid").getAsString(), token()).statusCode());
		// The request only completes after the response is posted with the message's uuid, and its
		// body is that response text.
		assertEquals(200, tRequest.get().statusCode());
		assertEquals("job 7 done", tRequest.get().body());
	}

	@Test
	void secondInstanceSeesMessageAndAnswersThroughRedisAndDmc() throws Exception {
		// The second context listens on a random port and gets its own scheduler name;
		// try-with-resources closes it when the test ends.
		try (ConfigurableApplicationContext tSecond = new SpringApplicationBuilder(MQProcessorApplication.class)
				.run("--server.port=0", "--spring.quartz.scheduler-name=second")) {
			int tSecondPort = Integer.parseInt(tSecond.getEnvironment().getProperty("local.server.port"));
			// Two instances now run, so two subscribed connections are expected.
			awaitFreshSubscriptions(2);
			String tPublishKey = "key" + System.nanoTime();
			CompletableFuture<HttpResponse<String>> tRequest = request(port, tPublishKey, token(), 10000);
			Thread.sleep(1000);

			HttpResponse<String> tPoll = getAsync(tSecondPort, pollPath(tPublishKey, token())).get();
			assertEquals(200, tPoll.statusCode());
			String tUuid = json(tPoll).getAsJsonObject().get("uuid").getAsString();
			assertEquals(200, respond(tSecondPort, tUuid, token()).statusCode());
			// The request made on the first instance gets the answer posted to the second.
			assertEquals("job 7 done", tRequest.get().body());
		}
	}

	@Test
	void unansweredRequestAndEmptyPollTimeOut() throws Exception {
		// With a 1000 ms timeout and no poller, the request ends with 408; a poll on an unused key
		// ends with 204.
		assertEquals(408, request(port, "nobody" + System.nanoTime(), token(), 1000).get().statusCode());
		assertEquals(204, get(pollPath("nobody" + System.nanoTime(), token())).statusCode());
	}

	@Test
	void breakerPollSeesOpeningAnnouncedOnRedis() throws Exception {
		String tPath = "/api/polling/circuitbreaker?status=closed&token=" + encode(token());
		// While the breaker is closed, a poll with status=closed returns 204.
		assertEquals(204, get(tPath).statusCode());
		awaitFreshSubscriptions(1);

		CompletableFuture<HttpResponse<String>> tPoll = getAsync(port, tPath);
		Thread.sleep(300);
		redis.convertAndSend("mqp:circuitBreaker", "{\"circuitBreaker\":\"open\"}");
		try {
			assertEquals("{\"circuitBreaker\":\"open\"}", tPoll.get().body());
		} finally {
			// Publishes closed again and waits until the breaker reads CLOSED, so later tests
			// start with it closed.
			redis.convertAndSend("mqp:circuitBreaker", "{\"circuitBreaker\":\"closed\"}");
			await(() -> detectMq.getCircuitBreaker() == CircuitBreaker.CLOSED);
		}
	}

	@Test
	void everyEndpointRefusesBlankOrForeignToken() throws Exception {
		// Both a blank token and a foreign token must be refused with 403 by all four endpoints.
		for (String tToken : new String[] {"", foreignToken()}) {
			assertEquals(403, get("/api/polling/circuitbreaker?status=closed&token=" + encode(tToken)).statusCode());
			assertEquals(403, get(pollPath("key", tToken)).statusCode());
			assertEquals(403, request(port, "key", tToken, 1000).get().statusCode());
			assertEquals(403, respond(port, "uuid", tToken).statusCode());
		}
	}
}
