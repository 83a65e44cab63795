/*
 * Serves long polls and a request/response relay over HTTP. Every endpoint first checks the token
 * against the private key from PrivateKeyUtil, and a failed check answers 403. The circuitbreaker
 * and message endpoints hold a DeferredResult open for POLLING_INTERVAL milliseconds and answer
 * 204 if nothing arrives. The request endpoint parks its result in requestClient under a fresh
 * UUID and publishes the message through messagePubSub. The response endpoint completes that
 * parked result by UUID, or hands the reply to responsePubSub when this instance does not hold it.
 * The injected stores carry the shared state between these calls and the threads that complete
 * them.
 */
package com.drarenor.processor.controller;

import com.drarenor.processor.ProcessorParameter;
import com.drarenor.processor.job.service.DetectMq;
import com.drarenor.processor.polling.CircuitBreaker;
import com.drarenor.processor.polling.CircuitBreakerMonitorTask;
import com.drarenor.processor.polling.ExpiringMap;
import com.drarenor.processor.polling.MessagePollingClient;
import com.drarenor.processor.polling.RequestClient;
import com.drarenor.processor.pubsub.MessagePubSub;
import com.drarenor.processor.pubsub.ResponsePubSub;
import com.drarenor.queue.TokenUtil;
import com.drarenor.util.DmcUtil;
import com.drarenor.util.PrivateKeyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

@RestController
public class StandbyController {

    /**
     * Passed into each circuit breaker monitor task; the controller itself never reads it.
     */
    @Autowired
    private DetectMq detectMq;

    /**
     * Pending request results keyed by UUID: request adds one, and response or the request's own
     * timeout takes it out.
     */
    @Autowired
    private RequestClient requestClient;

    /**
     * Pending message polls keyed by publish key: message adds one, and its timeout removes it.
     */
    @Autowired
    private MessagePollingClient messagePollingClient;

    @Autowired
    private MessagePubSub messagePubSub;

    @Autowired
    private ResponsePubSub responsePubSub;

    /**
     * Looked up by publish key for a message UUID that is already waiting, so a poll can be
     * answered at once instead of parked.
     */
    @Autowired
    private ExpiringMap expiringMap;

    /**
     * The client's known breaker state is parsed and handed, with the detector and the pending
     * result, to a monitor task on its own thread. If no result is set within POLLING_INTERVAL
     * milliseconds, the timeout answers 204 and stops the task.
     */
    @GetMapping("/api/polling/circuitbreaker")
    public DeferredResult<ResponseEntity<String>> circuitbreaker(@RequestParam String status,
                                                                 @RequestParam String token) {
        String privateKeyString = PrivateKeyUtil.getTokenPrivateKey();
        boolean isVerify = TokenUtil.verify(privateKeyString, token);
        // A failed check returns a result that is already complete with 403, so no thread is
        // started.
        if(!isVerify) {
            DeferredResult<ResponseEntity<String>> deferredResult = new DeferredResult<>();
            deferredResult.setResult(new ResponseEntity<>(HttpStatus.FORBIDDEN));
            return deferredResult;
        }
        CircuitBreaker clientCircuitBreaker = CircuitBreaker.fromString(status);
        // POLLING_INTERVAL is read as milliseconds, the unit of the DeferredResult timeout. A
        // non-numeric value throws NumberFormatException before any task is created.
        long pollingInterval = Long.valueOf(ProcessorParameter.POLLING_INTERVAL);
        DeferredResult<ResponseEntity<String>> deferredResult = new DeferredResult<>(pollingInterval);

        CircuitBreakerMonitorTask circuitBreakerMonitorTask = new CircuitBreakerMonitorTask(clientCircuitBreaker
                , detectMq, deferredResult);
        // Stopping the task here keeps its thread from running past the poll. A later setResult on
        // the completed result is ignored by DeferredResult.
        deferredResult.onTimeout(() -> {
            deferredResult.setResult(new ResponseEntity<>(HttpStatus.NO_CONTENT));
            circuitBreakerMonitorTask.stop();
        });

        // A new plain thread is started for each poll rather than taken from a pool, so each open
        // poll holds one thread until the task ends or is stopped.
        Thread thread = new Thread(circuitBreakerMonitorTask);
        thread.start();

        return deferredResult;
    }

    /**
     * A UUID already waiting for the publish key is served at once from DmcUtil. Otherwise the
     * result is parked in messagePollingClient under the publish key for POLLING_INTERVAL
     * milliseconds.
     */
    @GetMapping("/api/polling/message")
    public DeferredResult<ResponseEntity<Map<String, String>>> message(@RequestParam String publishKey,
                                                                       @RequestParam String token,
                                                                       @RequestParam String tenantId) {
        String privateKeyString = PrivateKeyUtil.getTokenPrivateKey();
        boolean isVerify = TokenUtil.verify(privateKeyString, token);
        if(!isVerify) {
            DeferredResult<ResponseEntity<Map<String, String>>> deferredResult = new DeferredResult<>();
            deferredResult.setResult(new ResponseEntity<>(HttpStatus.FORBIDDEN));
            return deferredResult;
        }

        String uuid = expiringMap.getUuid(publishKey);
        // Fast path: the body is downloaded by tenant and UUID and the UUID entry is dropped, so
        // the message is served once. The reply map carries the keys uuid and message with status
        // 200.
        if(uuid != null) {
            DmcUtil dmcUtil = new DmcUtil();
            String toClientMessage = dmcUtil.download(tenantId, uuid);
            expiringMap.remove(uuid);
            Map<String, String> toClient = new HashMap<>();
            toClient.put("uuid", uuid);
            toClient.put("message", toClientMessage);
            DeferredResult<ResponseEntity<Map<String, String>>> deferredResult = new DeferredResult<>();
            deferredResult.setResult(new ResponseEntity<>(toClient, HttpStatus.OK));
            return deferredResult;
        }

        long pollingInterval = Long.valueOf(ProcessorParameter.POLLING_INTERVAL);
        DeferredResult<ResponseEntity<Map<String, String>>> deferredResult = new DeferredResult<>(pollingInterval);
        // on timeout, drop the pending poll for this publish key
        deferredResult.onTimeout(() -> {
            messagePollingClient.remove(publishKey);
            deferredResult.setResult(new ResponseEntity<>(HttpStatus.NO_CONTENT));
        });
        // Registered only after the timeout handler is attached, so an entry found in
        // messagePollingClient always has its cleanup in place.
        messagePollingClient.put(publishKey, deferredResult);
        return deferredResult;
    }

    /**
     * After the token check, the message is published under a fresh UUID. The HTTP call stays open
     * until /api/standby/response supplies a reply for that UUID or the caller's timeout passes.
     */
    @PostMapping("/api/standby/request")
    public DeferredResult<ResponseEntity<String>> request(@RequestBody Map<String, String> requestBody) {

        String token = requestBody.get("token");
        // A missing or blank token is refused before verification is attempted.
        if(StringUtils.isBlank(token)) {
            DeferredResult<ResponseEntity<String>> deferredResult = new DeferredResult<>();
            deferredResult.setResult(new ResponseEntity<>(HttpStatus.FORBIDDEN));
            return deferredResult;
        }

        String privateKeyString = PrivateKeyUtil.getTokenPrivateKey();
        boolean isVerify = TokenUtil.verify(privateKeyString, token);
        if(!isVerify) {
            DeferredResult<ResponseEntity<String>> deferredResult = new DeferredResult<>();
            deferredResult.setResult(new ResponseEntity<>(HttpStatus.FORBIDDEN));
            return deferredResult;
        }

        String tenantId = requestBody.get("tenantId");
        String publishKey = requestBody.get("publishKey");
        String timeoutString = requestBody.get("timeout");
        String message = requestBody.get("message");
        // The timeout field is required and is in milliseconds; a missing or non-numeric value
        // makes Long.valueOf throw, so nothing is stored or published. Example: "30000" keeps the
        // call open for 30 seconds before it ends with 408.
        long timeout = Long.valueOf(timeoutString);

        DeferredResult<ResponseEntity<String>> requestDeferredResult = new DeferredResult<>(timeout);

        String uuid = UUID.randomUUID().toString();
        // Stored before publishing so that a reply arriving through response for this UUID finds
        // the pending result in requestClient.
        requestClient.put(uuid, requestDeferredResult);
        // The entry is removed on timeout, so a late response no longer finds it here and takes
        // the responsePubSub path instead, while the caller gets 408.
        requestDeferredResult.onTimeout(() -> {
            requestClient.remove(uuid);
            requestDeferredResult.setResult(new ResponseEntity<>(HttpStatus.REQUEST_TIMEOUT));
        });

        // The UUID is the value the answering side must send back as uuid in the response body for
        // the match in response to succeed.
        messagePubSub.pub(tenantId, uuid, publishKey, message, timeout);

        return requestDeferredResult;
    }

    /**
     * When requestClient holds the UUID, the waiting request is completed with the response text
     * and 200. Otherwise the reply is published with its tenant through responsePubSub. The caller
     * gets 200 in both cases, even for an unknown UUID.
     */
    @PostMapping("/api/standby/response")
    public ResponseEntity<String> response(@RequestBody Map<String, String> responseBody) {

        String token = responseBody.get("token");
        if(StringUtils.isBlank(token)) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }

        String privateKeyString = PrivateKeyUtil.getTokenPrivateKey();
        boolean isVerify = TokenUtil.verify(privateKeyString, token);
        if(!isVerify) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }

        String tenantId = responseBody.get("tenantId");
        String uuid = responseBody.get("uuid");
        String response = responseBody.get("response");

        boolean contain = requestClient.isContain(uuid);
        if(contain) {
            DeferredResult<ResponseEntity<String>> requestDeferredResult = requestClient.remove(uuid);
            // null when the request's timeout took it in the meantime
            if(requestDeferredResult != null) {
                requestDeferredResult.setResult(new ResponseEntity<>(response, HttpStatus.OK));
            }
        } else {
            // A UUID not held here, including one whose request has already timed out, is passed
            // on through responsePubSub rather than dropped.
            responsePubSub.pub(tenantId, uuid, response);
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

}
