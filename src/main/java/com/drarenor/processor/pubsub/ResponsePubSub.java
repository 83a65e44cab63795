/*
 * Carries a request's response back to whichever instance holds the waiting HTTP request. pub
 * uploads the response through DmcUtil under a key built from the uuid, then publishes the uuid
 * and tenant on mqp:response. On every instance, onMessage acts only if RequestClient holds that
 * uuid. It then downloads the body and completes the waiting request with 200 OK.
 */
package com.drarenor.processor.pubsub;

import com.drarenor.processor.polling.RequestClient;
import com.drarenor.util.DmcUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.async.DeferredResult;

@Component
public class ResponsePubSub implements PubSub {

    private static final String TOPIC = "mqp:response";

    private static final String RESPONSE_KEY_TEMPLATE = "mqp:standby:response:%s";

    /**
     * Only identifiers are published; the response body itself travels through DmcUtil.
     */
    private static final String PUB_TEMPLATE = "{\"uuid\":\"%s\", \"tenantId\":\"%s\"}";

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RequestClient requestClient;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String messageString = message.toString();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> messageMap = gson.fromJson(messageString, type);
        String uuid = messageMap.get("uuid");
        String tenantId = messageMap.get("tenantId");

        // Instances with no parked request for this uuid skip the download entirely.
        boolean contain = requestClient.isContain(uuid);

        if (contain) {
            DmcUtil dmcUtil = new DmcUtil();
            // The download happens before remove, so the body is fetched even if the request's
            // timeout then takes the result and the body goes unused.
            String toRequestMessage = dmcUtil.download(tenantId, uuid);

            DeferredResult<ResponseEntity<String>> requestDeferredResult = requestClient.remove(uuid);
            // null when the request's timeout took it in the meantime
            if (requestDeferredResult != null) {
                requestDeferredResult.setResult(new ResponseEntity<>(toRequestMessage, HttpStatus.OK));
            }
        }
    }

    public void pub(String tenantId, String uuid, String response) {
        String topic = getTopic();
        String responseKey = String.format(RESPONSE_KEY_TEMPLATE, uuid);
        DmcUtil dmcUtil = new DmcUtil();
        // Three minutes is 180000 ms, passed as DmcUtil's timeout for the stored response.
        dmcUtil.upload(tenantId, uuid, responseKey, response, TimeUnit.MINUTES.toMillis(3));
        String pubMessage = String.format(PUB_TEMPLATE, uuid, tenantId);
        redisTemplate.convertAndSend(topic, pubMessage);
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
