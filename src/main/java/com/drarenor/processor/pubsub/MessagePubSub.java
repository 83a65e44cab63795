/*
 * Announces stored messages to all instances over the Redis channel mqp:message and wakes the
 * matching long poll. pub first uploads the message body through DmcUtil under a key built from
 * the uuid, then publishes the uuid, publish key and timeout. On each instance, onMessage records
 * uuid to publish key in ExpiringMap for that timeout. It then completes any poll parked under the
 * publish key with 204 No Content.
 */
package com.drarenor.processor.pubsub;

import com.drarenor.processor.polling.ExpiringMap;
import com.drarenor.processor.polling.MessagePollingClient;
import com.drarenor.util.DmcUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.async.DeferredResult;

@Component
public class MessagePubSub implements PubSub {

    private static final String TOPIC = "mqp:message";

    private static final String MESSAGE_KEY_TEMPLATE = "mqp:standby:message:%s";

    private static final String PUB_TEMPLATE = "{\"uuid\":\"%s\", \"publishKey\":\"%s\", \"timeout\":\"%s\"}";

    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Autowired
    private MessagePollingClient messagePollingClient;
    @Autowired
    private ExpiringMap expiringMap;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String messageString = message.toString();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> messageMap = gson.fromJson(messageString, type);
        String uuid = messageMap.get("uuid");
        String publishKey = messageMap.get("publishKey");
        String timeoutString = messageMap.get("timeout");
        // The timeout travels as a string and is parsed back; Long.valueOf throws
        // NumberFormatException if it is missing or not numeric.
        long timeout = Long.valueOf(timeoutString);
        // Recorded before the poll is woken, so a lookup by publish key made after the 204 can
        // already find the uuid.
        expiringMap.put(uuid, publishKey, timeout);

        boolean contain = messagePollingClient.isContain(publishKey);
        if (contain) {
            DeferredResult<ResponseEntity<Map<String, String>>> clientDeferredResult = messagePollingClient.remove(publishKey);
            // null when the poll's timeout took it in the meantime
            if (clientDeferredResult != null) {
                clientDeferredResult.setResult(new ResponseEntity<>(HttpStatus.NO_CONTENT));
            }
        }
    }

    public void pub(String tenantId, String uuid, String publishKey, String message, long timeout) {
        String topic = getTopic();
        String messageKey = getMessageKey(uuid);
        DmcUtil dmcUtil = new DmcUtil();
        dmcUtil.upload(tenantId, uuid, messageKey, message, timeout);
        // For uuid u1, key k1 and timeout 5000, this gives JSON with uuid u1, publishKey k1 and
        // timeout "5000".
        String pubMessage = String.format(PUB_TEMPLATE, uuid, publishKey, String.valueOf(timeout));
        redisTemplate.convertAndSend(topic, pubMessage);
    }

    /**
     * Public so that other code can derive the same key, for instance mqp:standby:message:u1 for
     * uuid u1.
     */
    public String getMessageKey(String uuid) {
        return String.format(MESSAGE_KEY_TEMPLATE, uuid);
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public ChannelTopic getChannelTopic() {
        return new ChannelTopic(TOPIC);
    }
}
