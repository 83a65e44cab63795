/*
 * Holds a sliding window of the last count availability probes, together with the circuit-breaker
 * state that other components read and set. available and unavailable append probes and drop the
 * oldest once the window is full. getDetectResult reports DETECTING until the window fills, ENABLE
 * if any probe succeeded, and DISABLE if all failed. Opening the breaker empties the window, so
 * detection restarts from scratch.
 */
package com.drarenor.processor.job.service;

import com.drarenor.processor.ProcessorParameter;
import com.drarenor.processor.polling.CircuitBreaker;

import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("ProcessorParameter")
public class DetectMq {

    public enum DetectResult {
        /**
         * count > size
         */
        DETECTING,
        /**
         * At least one detection was available
         */
        ENABLE,
        /**
         * All detections were unavailable
         */
        DISABLE;
    }

    private CircuitBreaker circuitBreaker = CircuitBreaker.CLOSED;

    /**
     * Window size is read from ProcessorParameter once, at construction; the DependsOn annotation
     * makes that bean initialise first.
     */
    private int count = Integer.valueOf(ProcessorParameter.DETECT_MQ_COUNT);

    private Deque<Boolean> detect = new ConcurrentLinkedDeque<>();

    public void unavailable() {
        setAvailable(false);
    }

    public void available() {
        setAvailable(true);
    }

    /**
     * With count 3, the window [true,false,false] plus a false becomes [false,false,false], and
     * the result turns DISABLE.
     */
    private synchronized void setAvailable(Boolean available) {
        if (detect.size() == count) {
            detect.pollFirst();
        }
        detect.addLast(available);
    }

    public DetectResult getDetectResult() {
        if (detect.size() < count) {
            return DetectResult.DETECTING;
        }
        Iterator<Boolean> iterator = detect.iterator();
        while (iterator.hasNext()) {
            Boolean available = iterator.next();
            if (available) {
                return DetectResult.ENABLE;
            }
        }
        return DetectResult.DISABLE;
    }

    public void setCircuitBreakerOpen() {
        circuitBreaker = CircuitBreaker.OPEN;
        detect.clear();
    }

    public void setCircuitBreakerClosed() {
        circuitBreaker = CircuitBreaker.CLOSED;
    }

    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }
}
