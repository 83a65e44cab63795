/*
 * Starts the service and checks that its two health paths answer and that the detect and blacklist
 * triggers are scheduled under the test settings. Switching detection off must leave out the Redis
 * listener and the detect triggers. Settings must be read from the environment, fall back to
 * defaults and be Base64-decoded where needed.
 */
package com.drarenor.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

class ApplicationTest extends ProcessorTestSupport {

	@Autowired
	private Scheduler scheduler;

	@Test
	void startsWithItsJobsAndAnswersHealthCheck() throws Exception {
		assertEquals("Connect OK", get("/api").body());
		assertEquals("Connect OK", get("/forward").body());
		// scripts/processor.env switches both detect jobs on
		assertTrue(scheduler.checkExists(TriggerKey.triggerKey("mq", "detect")));
		assertTrue(scheduler.checkExists(TriggerKey.triggerKey("connection", "detect")));
		// The blacklist trigger has no group, so it sits in the default group.
		assertTrue(scheduler.checkExists(TriggerKey.triggerKey("blacklistTrigger")));
	}

	@Test
	void detectSwitchesOffLeaveOutListenerAndDetectTriggers() throws Exception {
		// A second context of its own, on a random port and with a differently named Quartz
		// scheduler, so that the triggers are looked up in a scheduler apart from the shared
		// context's; try-with-resources closes it at the end.
		try (ConfigurableApplicationContext tContext = new SpringApplicationBuilder(MQProcessorApplication.class)
				.run("--server.port=0", "--spring.quartz.scheduler-name=plain", "--detect.mq.enable=false",
						"--detect.connection.enable=false")) {
			// With both detect switches off, no Redis listener container bean is created.
			assertTrue(tContext.getBeansOfType(RedisMessageListenerContainer.class).isEmpty());
			Scheduler tScheduler = tContext.getBean("scheduler", Scheduler.class);
			assertFalse(tScheduler.checkExists(TriggerKey.triggerKey("mq", "detect")));
			assertFalse(tScheduler.checkExists(TriggerKey.triggerKey("connection", "detect")));
		}
	}

	@Test
	void settingsComeFromEnvironmentWithDefaultsAndBase64Decoded() {
		assertEquals(System.getenv("MQ_HOST"), ProcessorParameter.MQ_HOST);
		assertEquals(Integer.valueOf(System.getenv("MQ_PROTOCOL_PORT")), ProcessorParameter.MQ_PROTOCOL_PORT);
		// DETECT_MQ_PERCENTAGE is unset in the environment, so the setting shows its default of
		// 90.
		assertNull(System.getenv("DETECT_MQ_PERCENTAGE"));
		assertEquals("90", ProcessorParameter.DETECT_MQ_PERCENTAGE);
		// MQ_PASSWORD is kept Base64 in the environment and decoded into the setting.
		assertEquals(new String(Base64.getDecoder().decode(System.getenv("MQ_PASSWORD"))), ProcessorParameter.MQ_PASSWORD);
	}
}
