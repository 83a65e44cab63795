/*
 * A Quartz job that empties the Blacklist service each time it fires and logs the count that
 * clear() returns.
 */
package com.drarenor.processor.job;

import com.drarenor.processor.job.service.Blacklist;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BlacklistJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(BlacklistJob.class);

    @Autowired
    private Blacklist blacklist;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The count is only logged; no value makes the job fail or retry.
        int size = blacklist.clear();
        log.info("[blacklist] clear: " + size);
    }
}
