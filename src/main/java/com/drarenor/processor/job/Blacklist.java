/*
 * Maps secret keys to RegisterResponseBody values, and every read and write goes through one
 * shared lock, so calls from different threads see a consistent map.
 */
package com.drarenor.processor.job;

import com.drarenor.processor.http.model.RegisterResponseBody;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("jobBlacklist")
public class Blacklist {
    private Map<String, RegisterResponseBody> blacklist = new HashMap<>();

    private final Object lock = new Object();

    /**
     * A second add for the same key replaces the earlier body.
     */
    public void add(String secretKey, RegisterResponseBody responseBody) {
        synchronized (lock) {
            blacklist.put(secretKey, responseBody);
        }
    }

    public RegisterResponseBody getRegisterResponseBody(String secretKey) {
        synchronized (lock) {
            return blacklist.get(secretKey);
        }
    }

    public boolean isContains(String secretKey) {
        synchronized (lock) {
            return blacklist.containsKey(secretKey);
        }
    }

    public int clear(){
        synchronized (lock){
            // The size is read under the same lock as the clear, so the returned count is exactly
            // what was dropped.
            int size = blacklist.size();
            blacklist.clear();
            return size;
        }
    }
}
