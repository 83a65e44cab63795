/*
 * Maps request uuids to publish keys with a deadline for each entry, so a publish key can be
 * traced back to its uuid only until that deadline passes. Values and deadlines live in two
 * concurrent maps that every write keeps in step. A single-thread scheduler started in the
 * constructor sweeps expired entries each second, and getUuid also drops an expired match it
 * finds. shutdown stops the sweeper.
 */
package com.drarenor.processor.polling;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class ExpiringMap {

    private final Map<String, String> map = new ConcurrentHashMap<>();
    private final Map<String, Long> expiryMap = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public ExpiringMap() {
        scheduler.scheduleAtFixedRate(this::cleanUp, 1, 1, TimeUnit.SECONDS);
    }

    public void remove(String uuid) {
        map.remove(uuid);
        expiryMap.remove(uuid);
    }

    /**
     * The deadline is absolute: a put at time 1000 with duration 500 stays readable through 1500
     * and is swept from 1501 on.
     */
    public void put(String uuid, String publishKey, long durationInMillis) {
        map.put(uuid, publishKey);
        expiryMap.put(uuid, System.currentTimeMillis() + durationInMillis);
    }

    /**
     * Linear scan over all entries; when several uuids share a publish key, whichever one the
     * iteration meets first is chosen.
     */
    public String getUuid(String publishKey) {
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        String uuid = null;
        for (Map.Entry<String, String> entry : entrySet) {
            String value = entry.getValue();
            if (publishKey.equals(value)) {
                uuid = entry.getKey();
                break;
            }
        }
        if (uuid == null) {
            return null;
        }
        Long expiryTime = expiryMap.get(uuid);
        if (expiryTime != null && System.currentTimeMillis() <= expiryTime) {
            return uuid;
        } else {
            map.remove(uuid);
            expiryMap.remove(uuid);
            return null;
        }
    }

    private void cleanUp() {
        long currentTime = System.currentTimeMillis();
        Set<Map.Entry<String, Long>> entrySet = expiryMap.entrySet();
        for (Map.Entry<String, Long> entry : entrySet) {
            long value = entry.getValue();
            if (currentTime > value) {
                String key = entry.getKey();
                map.remove(key);
                expiryMap.remove(key);
            }
        }
    }

    public void shutdown() {
        scheduler.shutdown();
    }
}
