/*
 * A Quartz job that checks MQ node memory through the MQ's HTTP API and moves a circuit breaker.
 * execute builds the /api/nodes URL and a credentials context from ProcessorParameter. detect
 * reports each run to DetectMq as available or unavailable. It then reads back DetectMq's verdict
 * and breaker state, publishes OPEN or CLOSED through CircuitBreakerPubSub, and sets DetectMq to
 * match. DetectMq holds the state shared across runs and with the monitor tasks that
 * StandbyController starts.
 */
package com.drarenor.processor.job;

import com.drarenor.processor.ProcessorParameter;
import com.drarenor.processor.job.service.DetectMq;
import com.drarenor.processor.polling.CircuitBreaker;
import com.drarenor.processor.pubsub.CircuitBreakerPubSub;
import com.drarenor.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetectMqJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(DetectMqJob.class);

    @Autowired
    private DetectMq detectMq;

    @Autowired
    private CircuitBreakerPubSub circuitBreakerPubSub;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            String protocol = ProcessorParameter.MQ_PROTOCOL;
            String host = ProcessorParameter.MQ_HOST;
            Integer port = ProcessorParameter.MQ_PROTOCOL_PORT;
            if(port != null) {
                host += (":" + port);
            }
            String url = protocol + "://" + host + "/api/nodes";
            String userName = ProcessorParameter.MQ_USER;
            String password = ProcessorParameter.MQ_PASSWORD;

            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password);
            HttpClientContext httpClientContext = HttpClientContext.create();
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            httpClientContext.setCredentialsProvider(credentialsProvider);
            // Failures of the request and the parsing are caught inside detect. What can still
            // arrive here, such as a failure while publishing the breaker change, becomes a
            // JobExecutionException.
            detect(url, httpClientContext);
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Availability is decided from one GET of the node list, and DetectMq's resulting verdict is
     * then turned into a circuit breaker change.
     */
    private void detect(String url, HttpClientContext httpClientContext) throws Exception {
        // Closing the client also closes the connection of the response.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);

            HttpResponse response = httpClient.execute(get, httpClientContext);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status counts as unavailable in the catch below, and the run goes on to the
            // circuit breaker step.
            if(statusCode != 200) {
                throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
            }

            String responseString = EntityUtils.toString(response.getEntity());

            boolean jsonArray = JsonUtil.isJsonArray(responseString);
            if (!jsonArray) {
                log.warn("[DetectMq] not array: " + responseString);
                // Returning here ends detect entirely, so neither available nor unavailable is
                // reported and the breaker step is skipped for this run.
                return;
            }
            Gson gson = new Gson();
            Type type = new TypeToken<List<Map<Object, Object>>>(){}.getType();
            List<Map<Object, Object>> list = gson.fromJson(responseString, type);
            // The flag starts true, so an empty node list counts as available. Any single node at
            // or above the threshold makes the whole run unavailable.
            boolean available = true;
            for(Map<Object, Object> map : list) {
                String name = String.valueOf(map.get("name"));
                // Gson gives numbers as Double, so each value is read through its string form and
                // truncated to a long. A missing field yields "null" and a NumberFormatException,
                // which the catch below treats as unavailable.
                long memUsed = Double.valueOf(String.valueOf(map.get("mem_used"))).longValue();
                long memLimit = Double.valueOf(String.valueOf(map.get("mem_limit"))).longValue();
                // Integer arithmetic truncates: mem_used 599 and mem_limit 1000 give 59, which
                // passes a DETECT_MQ_PERCENTAGE of "60", while 600 gives 60 and fails. A mem_limit
                // of 0 throws ArithmeticException, which counts as unavailable.
                long memoryUsagePercentage = memUsed * 100 / memLimit;
                long percentage = Long.valueOf(ProcessorParameter.DETECT_MQ_PERCENTAGE);
                if(memoryUsagePercentage >= percentage) {
                    available = false;
                    log.warn("[DetectMq][unavailable] name: " + name + " ,memoryUsagePercentage: " + memoryUsagePercentage);
                }
            }
            if(available) {
                detectMq.available();
            } else {
                detectMq.unavailable();
            }
        } catch(Throwable e) {
            log.error("[DetectMq] " + e.getMessage(), e);
            detectMq.unavailable();
        }

        // The switch acts on DetectMq's own verdict and breaker state, not directly on the flag
        // computed above.
        DetectMq.DetectResult detectResult = detectMq.getDetectResult();
        CircuitBreaker circuitBreaker = detectMq.getCircuitBreaker();
        switch (detectResult) {
            case ENABLE:
                // ENABLE publishes CLOSED only when the breaker is OPEN, so a breaker that is
                // already closed produces no message.
                if(CircuitBreaker.OPEN.equals(circuitBreaker)) {
                    log.info("[DetectMq] circuitBreaker to " + CircuitBreaker.CLOSED.name());
                    circuitBreakerPubSub.pubClosed();
                    detectMq.setCircuitBreakerClosed();
                }
                break;
            case DISABLE:
                // DISABLE publishes and sets OPEN on every such run, whether or not the breaker is
                // already open.
                log.info("[DetectMq] circuitBreaker to " + CircuitBreaker.OPEN.name());
                circuitBreakerPubSub.pubOpen();
                detectMq.setCircuitBreakerOpen();
                break;
            // Any other verdict leaves the breaker unchanged.
            default:
                break;
        }
    }
}
