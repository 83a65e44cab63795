/*
 * Registers Quartz jobs and triggers for three periodic tasks. A message-queue check and a
 * connection check are each enabled by their own detect property and repeat at a configured
 * interval. A blacklist job fires hourly by cron regardless of any property. Each durable job
 * detail is paired with a trigger through its bean name. The trigger intervals come from static
 * ProcessorParameter fields, so that bean must be created first.
 */
package com.drarenor.processor;

import com.drarenor.processor.job.BlacklistJob;
import com.drarenor.processor.job.DetectConnectionJob;
import com.drarenor.processor.job.DetectMqJob;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

@Configuration
@DependsOn("ProcessorParameter")
public class ScheduleAutoConfiguration {

	@Bean("detectMqJobDetail")
	@ConditionalOnProperty(prefix = "detect.mq", name = "enable", havingValue = "true")
	public JobDetailFactoryBean detectMqJobDetail() {
		JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();

		jobDetailFactory.setJobClass(DetectMqJob.class);
		// Durable, so the job detail stays stored in the scheduler even when no trigger refers to
		// it.
		jobDetailFactory.setDurability(true);

		return jobDetailFactory;
	}

	@Bean("detectMqTrigger")
	@ConditionalOnProperty(prefix = "detect.mq", name = "enable", havingValue = "true")
	public SimpleTriggerFactoryBean detectMqTrigger(@Qualifier("detectMqJobDetail") JobDetail detectMqJobDetail) {
		long interval = Long.valueOf(ProcessorParameter.DETECT_MQ_INTERVAL).longValue();
		SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
		trigger.setGroup("detect");
		trigger.setName("mq");
		trigger.setJobDetail(detectMqJobDetail);
		// SimpleTrigger repeat intervals are in milliseconds, so a configured 60000 runs the check
		// once a minute.
		trigger.setRepeatInterval(interval);

		// REPEAT_INDEFINITELY keeps the trigger firing at every interval for as long as the
		// scheduler runs, with no end count.
		trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);

		return trigger;
	}

	@Bean("detectConnectionJobDetail")
	@ConditionalOnProperty(prefix = "detect.connection", name = "enable", havingValue = "true")
	public JobDetailFactoryBean detectConnectionJobDetail() {
		JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();

		jobDetailFactory.setJobClass(DetectConnectionJob.class);
		jobDetailFactory.setDurability(true);

		return jobDetailFactory;
	}

	@Bean("detectConnectionTrigger")
	@ConditionalOnProperty(prefix = "detect.connection", name = "enable", havingValue = "true")
	public SimpleTriggerFactoryBean detectConnectionTrigger(@Qualifier("detectConnectionJobDetail") JobDetail detectConnectionJobDetail) {
		long interval = Long.valueOf(ProcessorParameter.DETECT_CONNECTION_INTERVAL).longValue();
		SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
		trigger.setGroup("detect");
		// Both triggers share the group detect, and their names mq and connection keep their
		// trigger keys distinct.
		trigger.setName("connection");
		trigger.setJobDetail(detectConnectionJobDetail);
		trigger.setRepeatInterval(interval);

		trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);

		return trigger;
	}

	/**
	 * Unlike the detect jobs, the blacklist job and its trigger have no property condition and are
	 * always defined.
	 */
	@Bean("blacklistDetail")
	public JobDetailFactoryBean blacklistDetail() {
		JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();

		jobDetailFactory.setJobClass(BlacklistJob.class);
		jobDetailFactory.setDurability(true);

		return jobDetailFactory;
	}

	@Bean("blacklistTrigger")
	public CronTriggerFactoryBean blacklistTrigger(@Qualifier("blacklistDetail") JobDetail blacklistDetail) {
		CronTriggerFactoryBean trigger = new CronTriggerFactoryBean();
		trigger.setJobDetail(blacklistDetail);
		// Quartz cron fields are second, minute, hour, day-of-month, month and day-of-week, so
		// this fires at second 0 of minute 0 every hour. The ? leaves day-of-week unspecified
		// because day-of-month is already *.
		trigger.setCronExpression("0 0 * * * ?");

		return trigger;
	}


	/**
	 * Exposes the Scheduler owned by the injected SchedulerFactoryBean as its own bean, so other
	 * components can inject it directly.
	 */
	@Bean
	public Scheduler scheduler(SchedulerFactoryBean factory) throws SchedulerException {
		return factory.getScheduler();
	}
}
