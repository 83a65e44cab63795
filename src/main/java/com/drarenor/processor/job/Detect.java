/*
 * Counts how often each name is added, then hands back and forgets the names whose count has
 * reached the DETECT_CONNECTION_COUNT threshold.
 */
package com.drarenor.processor.job;

import com.drarenor.processor.ProcessorParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Detect {

    @Autowired
    private ProcessorParameter PARAMETER;

    private Map<String, Integer> detect = new HashMap<>();

    /**
     * Returns the new count: the first call for a name gives 1, and the third gives 3.
     */
    public int add(String name) {
        int count = detect.getOrDefault(name, 0);
        detect.put(name, ++count);
        return count;
    }

    public void remove(String name) {
        detect.remove(name);
    }

    public List<String> getDeletes() {
        List<String> deletes = new ArrayList<>();
        detect.forEach((name, count) -> {
            int detectConnectionCount = Integer.valueOf(PARAMETER.DETECT_CONNECTION_COUNT);
            // A count equal to the threshold already qualifies.
            if (count >= detectConnectionCount) {
                deletes.add(name);
            }
        });
        // Names are removed after the loop, because removing entries inside the map's own forEach
        // throws ConcurrentModificationException.
        deletes.forEach(name -> detect.remove(name));
        return deletes;
    }
}
