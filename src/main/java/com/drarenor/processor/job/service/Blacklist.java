/*
 * Keeps a map from secret key to the RegisterResponseBody recorded for it, shared as a Spring
 * singleton. Every read and write goes through one lock object, so add, lookup, membership test
 * and clear each see a consistent map.
 */
package com.drarenor.processor.job.service;

import com.drarenor.processor.http.model.RegisterResponseBody;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Blacklist {

    private Map<String, RegisterResponseBody> blacklist = new HashMap<>();

    private final Object lock = new Object();

    public void add(String secretKey, RegisterResponseBody responseBody) {
        synchronized (lock) {
            blacklist.put(secretKey, responseBody);
        }
    }

    public RegisterResponseBody getRegisterResponseBody(String secretKey) {
        RegisterResponseBody responseBody;
        synchronized (lock) {
            responseBody = blacklist.get(secretKey);
        }
        return responseBody;
    }

    public boolean isContains(String secretKey) {
        boolean contains;
        synchronized (lock) {
            contains = blacklist.containsKey(secretKey);
        }
        return contains;
    }

    /**
     * Returns how many entries were dropped; size and clear run under the same lock, so the count
     * matches exactly what was removed.
     */
    public int clear() {
        int size;
        synchronized (lock) {
            size = blacklist.size();
            blacklist.clear();
        }
        return size;
    }
}
