/*
 * Completes a waiting HTTP request as soon as the shared circuit-breaker state in DetectMq differs
 * from the state the client last saw. run loops until it finds a change, then answers the
 * DeferredResult with a JSON body naming the new state and ends. It also ends when stop clears the
 * running flag from another thread.
 */
package com.drarenor.processor.polling;

import com.drarenor.processor.job.service.DetectMq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

public class CircuitBreakerMonitorTask implements Runnable {

    private static final String CIRCUIT_BREAKER_RESPONSE_TEMPLATE = "{\"circuitBreaker\":\"%s\"}";

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerMonitorTask.class);

    /**
     * volatile so that a stop call from another thread is seen by the loop in run.
     */
    private volatile boolean running = true;

    private CircuitBreaker clientCircuitBreaker;

    private DetectMq detectMq;

    private DeferredResult<ResponseEntity<String>> deferredResult;

    public CircuitBreakerMonitorTask(CircuitBreaker clientCircuitBreaker, DetectMq detectMq, DeferredResult<ResponseEntity<String>> deferredResult) {
        this.clientCircuitBreaker = clientCircuitBreaker;
        this.detectMq = detectMq;
        this.deferredResult = deferredResult;
    }

    @Override
    public void run() {
        while (running) {
            CircuitBreaker circuitBreaker = detectMq.getCircuitBreaker();
            // Compares against the client's copy on every pass; while the states are equal, the
            // loop keeps going and no reply is sent.
            if (!circuitBreaker.equals(clientCircuitBreaker)) {
                log.warn("[CircuitBreakerMonitorTask] circuitBreaker to " + circuitBreaker.name());
                String response = String.format(CIRCUIT_BREAKER_RESPONSE_TEMPLATE, circuitBreaker.value());
                deferredResult.setResult(new ResponseEntity<>(response, HttpStatus.OK));
                running = false;
            }
        }
    }

    public void stop() {
        running = false;
    }
}
