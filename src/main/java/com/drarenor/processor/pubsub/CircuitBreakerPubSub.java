/*
 * Spreads circuit-breaker changes across instances through the Redis channel mqp:circuitBreaker.
 * pubOpen and pubClosed send a small JSON message. onMessage runs for each message received,
 * parses it and switches the local DetectMq, and opening the breaker there also clears DetectMq's
 * probe window.
 */
package com.drarenor.processor.pubsub;

import com.drarenor.processor.job.service.DetectMq;
import com.drarenor.processor.polling.CircuitBreaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.stereotype.Component;

@Component
public class CircuitBreakerPubSub implements PubSub {

    private static final String TOPIC = "mqp:circuitBreaker";

    private static final String PUB_TEMPLATE = "{\"circuitBreaker\":\"%s\"}";

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerPubSub.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Autowired
    private DetectMq detectMq;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String messageString = message.toString();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // Gson reads the body into a string map, and only the circuitBreaker field is used.
        Map<String, String> messageMap = gson.fromJson(messageString, type);
        String circuitBreakerString = messageMap.get("circuitBreaker");
        CircuitBreaker circuitBreaker = CircuitBreaker.fromString(circuitBreakerString);

        // Any parsed state other than CLOSED takes the open branch and is logged as a warning.
        if (CircuitBreaker.CLOSED.equals(circuitBreaker)) {
            log.info("[CircuitBreakerPubSub] onMessage: " + circuitBreaker.value());
            detectMq.setCircuitBreakerClosed();
        } else {
            log.warn("[CircuitBreakerPubSub] onMessage: " + circuitBreaker.value());
            detectMq.setCircuitBreakerOpen();
        }
    }

    public void pubOpen() {
        pub(CircuitBreaker.OPEN);
    }

    public void pubClosed() {
        pub(CircuitBreaker.CLOSED);
    }

    private void pub(CircuitBreaker circuitBreaker) {
        log.info("[CircuitBreakerPubSub] pub: " + circuitBreaker.value());
        String topic = getTopic();
        String message = String.format(PUB_TEMPLATE, circuitBreaker.value());
        // If the sending instance also listens on this channel, it receives its own message, so
        // its DetectMq changes through onMessage rather than here.
        redisTemplate.convertAndSend(topic, message);
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    /**
     * Builds a new ChannelTopic on each call, naming the same channel as getTopic.
     */
    @Override
    public ChannelTopic getChannelTopic() {
        return new ChannelTopic(TOPIC);
    }
}
