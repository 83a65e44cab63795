/*
 * A Quartz job that finds MQ connections with no open channels through the MQ's HTTP API and
 * closes the ones the DetectConnection service flags. execute builds the /api/connections URL and
 * a credentials context from ProcessorParameter, then runs detect and then delete. detect records
 * or clears each matching connection in DetectConnection. delete closes every name that service
 * returns from getToDeletes. The service's state carries over between runs, and any exception is
 * rethrown as a JobExecutionException.
 */
package com.drarenor.processor.job;

import com.drarenor.processor.ProcessorParameter;
import com.drarenor.processor.job.service.DetectConnection;
import com.drarenor.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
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
public class DetectConnectionJob implements Job {

	private static final Logger log = LoggerFactory.getLogger(DetectConnectionJob.class);

	@Autowired
	private DetectConnection detectConnection;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
            String protocol = ProcessorParameter.MQ_PROTOCOL;
            String host = ProcessorParameter.MQ_HOST;
            Integer port = ProcessorParameter.MQ_PROTOCOL_PORT;
            // The port is optional: host "mq" with port 8080 gives "mq:8080", and a null port
            // leaves the host unchanged.
            if(port != null) {
                host += (":" + port);
            }
            String url = protocol + "://" + host + "/api/connections";
            String userName = ProcessorParameter.MQ_USER;
            String password = ProcessorParameter.MQ_PASSWORD;

            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password);
            HttpClientContext httpClientContext = HttpClientContext.create();
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY lets the credentials answer a challenge from any host and realm. The
            // same context is reused for the GET and for every DELETE.
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            httpClientContext.setCredentialsProvider(credentialsProvider);
            // detect runs first so that this run's deletions use the state it has just updated.
            // delete still runs when detect returned early on a reply that is not an array.
            detect(url, httpClientContext);
            delete(url, httpClientContext);
		} catch (Exception e) {
		    throw new JobExecutionException(e);
        }
	}

	/**
	 * For each connection owned by a watched user, add is called when it has zero channels and
	 * remove is called otherwise. Connections of other users or vhosts are left untouched.
	 */
	private void detect(String url, HttpClientContext httpClientContext) throws Exception {
        HttpGet get = new HttpGet(url);

        String responseString;
        // The body is read to a string inside the try, so the client is closed only after the
        // entity has been consumed.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpResponse response = httpClient.execute(get, httpClientContext);
            responseString = EntityUtils.toString(response.getEntity());
        }

        boolean jsonArray = JsonUtil.isJsonArray(responseString);
        if (!jsonArray) {
            log.warn("[DetectConnectionJob] not array: " + responseString);
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map<Object, Object>>>(){}.getType();
        List<Map<Object, Object>> list = gson.fromJson(responseString, type);
        for(Map<Object, Object> map : list) {
            String vhost = String.valueOf(map.get("vhost"));
            String user = String.valueOf(map.get("user"));
            // Gson reads JSON numbers as Double, so a count of 3 arrives as 3.0 and goes through
            // the string "3.0" back to the int 3. An absent field defaults to "0" and counts as no
            // channels.
            int channels = Double.valueOf(String.valueOf(map.getOrDefault("channels", "0"))).intValue();
            String name = String.valueOf(map.get("name"));

            // Two groups are watched. One is the root vhost "/" with only the users drarenor and
            // drarenor_admin. The other is any vhost ending in "_vhost" with users ending in
            // "_user", other than those two.
            if("/".equals(vhost)) {
                if("drarenor".equals(user) || "drarenor_admin".equals(user)) {
                    if(channels == 0) {
                        // The count that add returns is only logged here; which names become
                        // deletions is decided by DetectConnection through getToDeletes.
                        int count = detectConnection.add(name);
                        log.warn("[DetectConnection][detect no consumer] count: " + count +
                                ", name: " + name + ", vhost: " + vhost + ", user: " + user);
                    } else {
                        // Seeing channels again on a connection drops its name from
                        // DetectConnection.
                        detectConnection.remove(name);
                    }
                }
            } else if(vhost.endsWith("_vhost")) {
                if(!"drarenor".equals(user) && !"drarenor_admin".equals(user) && user.endsWith("_user")) {
                    if(channels == 0) {
                        int count = detectConnection.add(name);
                        log.warn("[DetectConnection][detect no consumer] count: " + count +
                                ", name: " + name + ", vhost: " + vhost + ", user: " + user);
                    } else {
                        detectConnection.remove(name);
                    }
                }
            }
        }
    }

    /**
     * Each name from getToDeletes is closed with its own HTTP DELETE to /api/connections/{name},
     * using a fresh client. A failure on one name throws and skips the remaining names.
     */
    public void delete(String url, HttpClientContext httpClientContext) throws Exception {
        List<String> deletes = detectConnection.getToDeletes();
        for(String name : deletes) {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpDelete delete = new HttpDelete(url + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            delete.addHeader("X-Reason", "Closed via mqp");
            // Closing the client also releases the connection of the unread response.
            try (httpClient) {
                httpClient.execute(delete, httpClientContext);
            }
            log.warn("[DetectConnection][cut no consumer connection] " + name);
        }
    }
}
