/*
 * Registry of pending long-poll responses keyed by publish key, shared as a singleton between the
 * code that parks a poll and the listener that answers it. The map is concurrent, and remove
 * returns the parked result, so only one caller gets it and completes it.
 */
package com.drarenor.processor.polling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.async.DeferredResult;

@Component
public class MessagePollingClient {
    private ConcurrentHashMap<String, DeferredResult<ResponseEntity<Map<String, String>>>> clients = new ConcurrentHashMap<>();

    public void put(String publishKey, DeferredResult<ResponseEntity<Map<String, String>>> deferredResult) {
        clients.put(publishKey, deferredResult);
    }

    public DeferredResult<ResponseEntity<Map<String, String>>> remove(String publishKey) {
        return clients.remove(publishKey);
    }

    public DeferredResult<ResponseEntity<Map<String, String>>> get(String publishKey) {
        return clients.get(publishKey);
    }

    public boolean isContain(String publishKey) {
        return clients.containsKey(publishKey);
    }
}
