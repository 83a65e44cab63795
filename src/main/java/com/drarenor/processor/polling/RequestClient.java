/*
 * Registry of pending HTTP responses keyed by request uuid, which the response listener uses to
 * find and complete a waiting request. It is backed by a ConcurrentHashMap, so remove hands each
 * parked result to a single caller; a later remove for the same uuid returns null.
 */
package com.drarenor.processor.polling;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.async.DeferredResult;

@Component
public class RequestClient {

    private ConcurrentHashMap<String, DeferredResult<ResponseEntity<String>>> clients = new ConcurrentHashMap<>();

    public void put(String uuid, DeferredResult<ResponseEntity<String>> deferredResult) {
        clients.put(uuid, deferredResult);
    }

    public DeferredResult<ResponseEntity<String>> remove(String uuid) {
        return clients.remove(uuid);
    }

    public DeferredResult<ResponseEntity<String>> get(String uuid) {
        return clients.get(uuid);
    }

    public boolean isContain(String uuid) {
        return clients.containsKey(uuid);
    }
}
