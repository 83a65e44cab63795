/*
 * Runs the three Quartz jobs directly against the live broker and Redis. DetectMqJob runs in
 * counted bursts to open and close the circuit breaker through a zero memory threshold, a wrong
 * management port and a wrong password. DetectConnectionJob runs until idle tenant and SaaS
 * connections are closed, while a busy connection and one of MQ_USER stay open. BlacklistJob must
 * empty the blacklist. The settings these tests change are static fields and are restored in
 * finally blocks.
 */
package com.drarenor.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.processor.http.model.RegisterResponseBody;
import com.drarenor.processor.job.BlacklistJob;
import com.drarenor.processor.job.DetectConnectionJob;
import com.drarenor.processor.job.DetectMqJob;
import com.drarenor.processor.job.service.Blacklist;
import com.drarenor.processor.job.service.DetectMq;
import com.drarenor.processor.polling.CircuitBreaker;
import com.google.gson.JsonElement;
import com.rabbitmq.client.Connection;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;

class JobsTest extends ProcessorTestSupport {

	@Autowired
	private Scheduler scheduler;

	@Autowired
	private DetectMqJob detectMqJob;

	@Autowired
	private DetectMq detectMq;

	@Autowired
	private DetectConnectionJob detectConnectionJob;

	@Autowired
	private BlacklistJob blacklistJob;

	@Autowired
	private Blacklist blacklist;

	/**
	 * Runs the job pTimes in a row on this thread, passing no Quartz context.
	 */
	private void runDetectMq(int pTimes) throws Exception {
		for (int i = 0; i < pTimes; i++)
			detectMqJob.execute(null);
	}

	@Test
	void detectMqOpensAfterCountUnavailableRunsAndClosesWhenOneRunFindsBrokerAgain() throws Exception {
		// the trigger's first run, at start, is over and the window starts empty
		await(() -> scheduler.getTrigger(TriggerKey.triggerKey("mq", "detect")).getPreviousFireTime() != null
				&& scheduler.getCurrentlyExecutingJobs().isEmpty());
		// Forcing OPEN and then CLOSED makes the test start from CLOSED, whatever earlier runs
		// left behind.
		detectMq.setCircuitBreakerOpen();
		detectMq.setCircuitBreakerClosed();
		// The three static settings are saved so that finally can put them back for the other
		// tests in the shared context.
		String tPercentage = ProcessorParameter.DETECT_MQ_PERCENTAGE;
		Integer tPort = ProcessorParameter.MQ_PROTOCOL_PORT;
		String tPassword = ProcessorParameter.MQ_PASSWORD;
		// Count of established sockets to the management port before the runs, compared at the
		// end.
		long tSockets = managementSockets();
		try {
			// every node uses at least 0 % of its memory limit
			ProcessorParameter.DETECT_MQ_PERCENTAGE = "0";
			// With a zero threshold every run counts as unavailable: two runs leave the breaker
			// CLOSED and the third opens it, so three runs in a row are needed.
			runDetectMq(2);
			assertEquals(CircuitBreaker.CLOSED, detectMq.getCircuitBreaker());
			runDetectMq(1);
			assertEquals(CircuitBreaker.OPEN, detectMq.getCircuitBreaker());
			// the opening comes back through Redis and empties the window once more
			Thread.sleep(1000);

			ProcessorParameter.DETECT_MQ_PERCENTAGE = tPercentage;
			// Nothing on port 1 answers as the management API, so each run fails; two such runs
			// keep it OPEN, and one run with the right port then closes it.
			ProcessorParameter.MQ_PROTOCOL_PORT = 1;
			runDetectMq(2);
			ProcessorParameter.MQ_PROTOCOL_PORT = tPort;
			assertEquals(CircuitBreaker.OPEN, detectMq.getCircuitBreaker());
			runDetectMq(1);
			assertEquals(CircuitBreaker.CLOSED, detectMq.getCircuitBreaker());

			// a management API that keeps answering 401 opens it as well
			ProcessorParameter.MQ_PASSWORD = "not-the-password";
			// Three runs that each get 401 open it, the same count of three as above.
			runDetectMq(3);
			assertEquals(CircuitBreaker.OPEN, detectMq.getCircuitBreaker());
			Thread.sleep(1000);
			ProcessorParameter.MQ_PASSWORD = tPassword;
			// After the wait, three runs with the right password close it again.
			runDetectMq(3);
			assertEquals(CircuitBreaker.CLOSED, detectMq.getCircuitBreaker());
			// A higher socket count than before means some run left its HTTP connection to the
			// management API open.
			assertTrue(managementSockets() <= tSockets, "the runs left connections open");
		} finally {
			ProcessorParameter.DETECT_MQ_PERCENTAGE = tPercentage;
			ProcessorParameter.MQ_PROTOCOL_PORT = tPort;
			ProcessorParameter.MQ_PASSWORD = tPassword;
		}
	}

	/**
	 * True once the management API lists a connection under this client-given name, and when
	 * pMinChannels is above zero, only if it has at least that many channels; false when the name
	 * is not listed yet.
	 */
	private boolean listed(String pName, int pMinChannels) throws Exception {
		for (JsonElement tConnection : json(management("/api/connections")).getAsJsonArray()) {
			JsonElement tName = tConnection.getAsJsonObject().get("user_provided_name");
			JsonElement tChannels = tConnection.getAsJsonObject().get("channels");
			if (tName != null && tName.getAsString().equals(pName))
				return pMinChannels == 0 || (tChannels != null && tChannels.getAsInt() >= pMinChannels);
		}
		return false;
	}

	@Test
	void detectConnectionClosesIdleConnectionsOfProcessorAndTenantUsersAfterCount() throws Exception {
		// Registering first ensures the tenant01 vhost and user exist; the test logs in as that
		// user with the SHA-256 hex of "tenant01".
		post("/api/register", "{\"authKey\":\"tenant01-secret\",\"gatewayName\":\"gwc\",\"apName\":\"apc\"}");
		String tTenantPassword = DigestUtils.sha256Hex("tenant01");
		// A suffix per run keeps these connection names apart from those left by earlier runs on
		// the same broker.
		String tRun = "-" + System.nanoTime();
		Connection tTenant = amqp("tenant01_user", tTenantPassword, "tenant01_vhost", "tenant" + tRun);
		Connection tSaas = amqp(ProcessorParameter.MQ_SAAS_USER, ProcessorParameter.MQ_SAAS_PASSWORD, "/", "saas" + tRun);
		// busy will gain a channel after the first run, and other belongs to MQ_USER; both are
		// expected to stay open.
		Connection tBusy = amqp("tenant01_user", tTenantPassword, "tenant01_vhost", "busy" + tRun);
		Connection tOther = amqp(ProcessorParameter.MQ_USER, ProcessorParameter.MQ_PASSWORD, "tenant01_vhost", "other" + tRun);
		try {
			// Runs start only after the management API lists all four connections.
			await(() -> listed("tenant" + tRun, 0) && listed("saas" + tRun, 0) && listed("busy" + tRun, 0) && listed("other" + tRun, 0));
			long tSockets = managementSockets();
			// First run, with all four connections idle.
			detectConnectionJob.execute(null);
			tBusy.createChannel();
			await(() -> listed("busy" + tRun, 1));
			// Second run, while busy now has a channel.
			detectConnectionJob.execute(null);
			// After two idle runs the tenant connection is still open, so closing takes a third
			// run.
			assertTrue(tTenant.isOpen());
			detectConnectionJob.execute(null);

			// The broker's close reaches the client asynchronously, so the test waits for it.
			await(() -> !tTenant.isOpen() && !tSaas.isOpen());
			assertFalse(tTenant.isOpen());
			assertFalse(tSaas.isOpen());
			assertTrue(tBusy.isOpen());
			assertTrue(tOther.isOpen());
			assertTrue(managementSockets() <= tSockets, "the runs left connections open");
		} finally {
			// abort closes without throwing, including for connections the job already closed.
			for (Connection tConnection : new Connection[] {tTenant, tSaas, tBusy, tOther})
				tConnection.abort();
		}
	}

	@Test
	void blacklistJobEmptiesBlacklist() throws Exception {
		// Two entries keyed by secret; a single run must remove both.
		blacklist.add("secret-a", new RegisterResponseBody());
		blacklist.add("secret-b", new RegisterResponseBody());
		blacklistJob.execute(null);
		assertFalse(blacklist.isContains("secret-a"));
		assertFalse(blacklist.isContains("secret-b"));
	}
}
