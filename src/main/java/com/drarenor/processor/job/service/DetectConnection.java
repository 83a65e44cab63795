/*
 * Counts repeated detections per name and hands back the names whose count reached the configured
 * threshold. add increments and returns a name's count, remove resets it, and getToDeletes both
 * reports and forgets every name at or above ProcessorParameter.DETECT_CONNECTION_COUNT.
 */
package com.drarenor.processor.job.service;

import com.drarenor.processor.ProcessorParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DetectConnection {

    private Map<String, Integer> detect = new HashMap<>();

    public int add(String name) {
        int count = detect.getOrDefault(name, 0);
        detect.put(name, ++count);
        return count;
    }

    public void remove(String name) {
        detect.remove(name);
    }

    public List<String> getToDeletes() {
        List<String> deletes = new ArrayList<>();
        detect.forEach((name, count) -> {
            int detectConnectionCount = Integer.valueOf(ProcessorParameter.DETECT_CONNECTION_COUNT);
            if (count >= detectConnectionCount) {
                deletes.add(name);
            }
        });
        // Removal runs after the forEach, because removing from a HashMap while iterating it would
        // throw ConcurrentModificationException.
        deletes.forEach(name -> detect.remove(name));
        return deletes;
    }
}
