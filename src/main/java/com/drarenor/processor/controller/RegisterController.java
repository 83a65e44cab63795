/*
 * Exposes HTTP endpoints that check callers against an IAM service and then set up per-tenant
 * RabbitMQ resources for gateway applications (APs), and that report which APs are registered or
 * connected. Registration first logs in to IAM to learn the tenant. It then uses the RabbitMQ
 * management HTTP API, with admin credentials from ProcessorParameter, to ensure a vhost named
 * tenantId_vhost, a tenant user and permissions. Finally it opens an AMQP connection through
 * DWRabbitmqChannel to declare a topic exchange, a durable queue and its bindings. Queue names of
 * the form tenant.gatewayId.gatewayName.apName.queue tie the steps together: registration scans
 * them to reuse a gateway id, and the query endpoint splits them back into those four fields. The
 * registration and query endpoints report failures through a result or success flag and a message
 * in the returned body.
 */
package com.drarenor.processor.controller;

import com.drarenor.processor.AppToken;
import com.drarenor.processor.ProcessorParameter;
import com.drarenor.processor.enums.HttpMethod;
import com.drarenor.processor.enums.RegisterErrorTypeEnum;
import com.drarenor.processor.http.model.QueryRegisterRequestBody;
import com.drarenor.processor.http.model.QueryRegisterResponseBody;
import com.drarenor.processor.http.model.RegisterRequestBody;
import com.drarenor.processor.http.model.RegisterResponseBody;
import com.drarenor.processor.http.model.SaasConnectionRequestBody;
import com.drarenor.processor.http.model.SaasConnectionResponseBody;
import com.drarenor.processor.model.ConsumerInfo;
import com.drarenor.processor.model.IAMLoginRequestBody;
import com.drarenor.processor.model.MqInfo;
import com.drarenor.processor.model.QueueInfo;
import com.drarenor.processor.model.RegisterAP;
import com.drarenor.processor.queue.rabbitmq.DWRabbitmqChannel;
import com.drarenor.queue.HttpUtil;
import com.drarenor.queue.RabbitmqTopicSupporter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no state of its own beyond the injected beans, so each request builds its own URLs,
 * credentials and MQ channel. The management base URL is rebuilt in every method from MQ_PROTOCOL,
 * MQ_HOST and an optional port.
 */
@RestController
public class RegisterController {
	private static final Logger log = LoggerFactory.getLogger(RegisterController.class);

	/**
	 * Format template for QUERY_REGISTER: the first %s takes the tenant id and the second the AP
	 * name, and each is replaced by \\w+ when the request leaves it null. The gateway id segment
	 * is \\w+ and the gateway name segment is any run without dots, so with tenant t1 and AP ap it
	 * matches t1.ab12.gw-1.ap.queue. The values are inserted unquoted, so they are read as regex
	 * text.
	 */
	private static final String QUEUE_REGEX = "%s\\.\\w+\\.[^\\.]+\\.%s\\.queue";
	/**
	 * Same layout as QUEUE_REGEX without the trailing .queue, applied to consumer tags in
	 * QUERY_ONLINE_REGISTER. The tag t1.ab12.gw-1.ap matches, and splitting it on dots yields
	 * exactly the four fields copied into RegisterAP.
	 */
	private static final String CONSUMER_TAG_REGEX = "%s\\.\\w+\\.[^\\.]+\\.%s";

	/**
	 * Configuration source for the IAM host and protocol, the MQ management endpoint and admin
	 * credentials, and the MQ addresses returned to clients.
	 */
	@Autowired
	ProcessorParameter PARAMETER;

	/**
	 * Supplies AMQP connections per vhost. register and registerV01 take one only after all HTTP
	 * provisioning has succeeded, and close it in their finally blocks.
	 */
	@Autowired
	DWRabbitmqChannel rabbitmqChannel;
  
	/**
	 * Suffix appended to a tenant id to form its vhost; for example, tenant t1 uses vhost
	 * t1_vhost. register, registerV01 and queryRegister all derive the name this way, so they must
	 * agree on it.
	 */
	private final static String VHOST_NAMESPACE = "_vhost";
	
	/**
	 * A server-side forward rather than a redirect: the client gets the /api health-check reply
	 * under the /forward URL.
	 */
	@GetMapping("/forward")
	public ModelAndView testForward() {
		return new ModelAndView("forward:/api");
	}

	/**
	 * Liveness probe only; it touches neither IAM nor MQ, so a 200 here says nothing about those
	 * services.
	 */
	@GetMapping("/api")
	public ResponseEntity<String> testConnect() {
		log.info("Health check");

		return ResponseEntity.status(HttpStatus.OK).body("Connect OK");
	}


	/**
	 * Checks the caller's authKey with IAM, then provisions the tenant's vhost, HA policy, MQ
	 * user, permissions, exchange and queue, and returns MQ connection details. Repeating it for
	 * the same names reuses what exists. The order is fixed: the tenant id from IAM names the
	 * vhost and user, the vhost must exist before policies and permissions are set on it, and the
	 * queue check must come before declaration so that an AP whose queue already has a consumer is
	 * refused. Errors are UNEXPECTED for transport or MQ failures, AUTHENTY for an IAM refusal,
	 * and MQ for a queue that is already consumed.
	 */
	@PostMapping("/api/register")
	public RegisterResponseBody register(@RequestBody(required = true) RegisterRequestBody pRegisterRequestBody) {
		
		RegisterResponseBody tResponseBody = new RegisterResponseBody();

		
		// These request fields are read without null checks. The gateway and AP names later become
		// parts of queue names and of the lookup regex.
		String tGatewayName = pRegisterRequestBody.getGatewayName();
		String tApName = pRegisterRequestBody.getApName();
		String tAuthKey = pRegisterRequestBody.getAuthKey();
		
		log.info(String.format(" Get register request: GatewayName=%s, ApName=%s", tGatewayName, tApName));
		
		
		//check auth
		int tHttpStatusCodeFromIAM = -1;
		// The -1 status above is a sentinel: it survives only when the IAM call throws before a
		// status is read, and the switch below maps it to a connection failure. These strings stay
		// empty unless IAM answers or an IOException supplies a message.
		String tResFromIAM = "";
		String tMessage = "";
		
		// Filled only on an IAM 200 reply and returned to the caller on success; the tenant id
		// also names the vhost and the MQ user.
		String tTenantId = null;
		String tTenantSid = null;
		String tToken = null;

		log.info("Get Tenant from IAM");
		
		//call IAM service to check auth
		try {
			//call IAM service to check auth map to tenantId
			URL tIamLoginURL = new URL(PARAMETER.IAM_PROTOCOL, PARAMETER.IAM_HOST, "/api/iam/v2/identity/login");
			// The login body carries the authKey with the literal type secretKey. The request also
			// sends the application id header so IAM can identify the calling application.
			IAMLoginRequestBody tRequest = new IAMLoginRequestBody(tAuthKey, "secretKey");
			String tJsonStr = new Gson().toJson(tRequest);
			
			//add IAM app token for access control
			Map<String, String> tHeaders = new HashMap<>();
			tHeaders.put("digi-middleware-auth-app", AppToken.getAppId());
				
			// try-with-resources releases the HTTP response once the status and body are captured.
			// Both are read here so the switch below works on plain values after the response is
			// closed.
			try(CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tIamLoginURL.toString(), HttpMethod.POST, tHeaders, tJsonStr)){
					
				tHttpStatusCodeFromIAM = tResponse.getStatusLine().getStatusCode();
				tResFromIAM = EntityUtils.toString(tResponse.getEntity());
			}
				
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			tMessage = e.getMessage();
			
		}
		
		// Three outcomes: 200 yields tenant data, -1 means IAM was never reached, and any other
		// status is treated as an authentication refusal whose message is taken from IAM's JSON
		// when possible.
		switch(tHttpStatusCodeFromIAM) {
		
			case 200: {
			
				// A 200 body is expected to be a JSON object holding tenantId, tenantSid and token
				// as strings.
				JsonObject tJsonObject = new JsonParser().parse(tResFromIAM).getAsJsonObject();
				tTenantId = tJsonObject.get("tenantId").getAsString();
				tTenantSid = tJsonObject.get("tenantSid").getAsString();
				tToken = tJsonObject.get("token").getAsString();
				log.info(String.format("Auth passed by IAM, TenantId: %s" , tTenantId));
				break;
				
			}
			
			case -1: {
				
				//connect to IAM error
				tResponseBody.setResult(false);
				tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
				tResponseBody.setMessage("Connect to IAM failed: "+tMessage);
				
				return tResponseBody;
			}
			
			default: {
				
				//auth failed, return errorMessage from IAM
				try {
					// When the refusal body is not JSON or lacks a message field, the catch logs
					// the raw status and body and falls back to the bare status code. For example,
					// a 403 with an HTML page yields the message "IAM response: 403".
					tMessage = new JsonParser().parse(tResFromIAM).getAsJsonObject().get("message").getAsString();
				} catch(Exception e) {
					log.error(e.getMessage(), e);
					StringBuilder tIamResponse = new StringBuilder("IAM response: ")
							.append(System.lineSeparator());
					tIamResponse.append(tHttpStatusCodeFromIAM).append(System.lineSeparator());
					tIamResponse.append(tResFromIAM);
					log.error(tIamResponse.toString());
					tMessage = String.valueOf(tHttpStatusCodeFromIAM);
				}
				
				tResponseBody.setResult(false);
				tResponseBody.setError(RegisterErrorTypeEnum.AUTHENTY);
				tResponseBody.setMessage("IAM response: "+tMessage);
				
				return tResponseBody;
			}
		}

		
		//check GatewayId and create middware
		Connection tConnection = null;
		Channel tChannel = null;
		
		// Stays null unless an existing queue for this tenant, gateway name and AP is found; null
		// triggers generation of a fresh id below.
		String tGatewayId = null;
		
		//vhostName: tenantId_vhost
		String tVhostName =tTenantId + VHOST_NAMESPACE; 
		
		String tProtocolPort = "";
		if(PARAMETER.MQ_PROTOCOL_PORT != null) {
			tProtocolPort = ":" + PARAMETER.MQ_PROTOCOL_PORT;
		}
				
		// Management API admin credentials, reused for every HTTP call to MQ in this request. AMQP
		// work later goes through rabbitmqChannel instead.
		UsernamePasswordCredentials tCredentials =  new UsernamePasswordCredentials(
				PARAMETER.MQ_USER, PARAMETER.MQ_PASSWORD);
		
		try {
			//call MQ api to check
			log.info("Query queues from MQ server");
			
			// Lists the queues visible to the admin user, so the scan below can find a queue
			// created by an earlier registration of the same tenant, gateway name and AP.
			String tQueuesUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + "/api/queues";

			try(CloseableHttpResponse tQueuesResponse = HttpUtil.executHttpRequest(tQueuesUrl,HttpMethod.GET,tCredentials)){
				
				// The body is read before the status switch so that it is available as the error
				// text on failure.
				String tQueuesStr = EntityUtils.toString(tQueuesResponse.getEntity());

				switch(tQueuesResponse.getStatusLine().getStatusCode()) {
				
					case 200: {
						
						JsonArray tJsonArray = new JsonParser().parse(tQueuesStr).getAsJsonArray();
						
						for(JsonElement tJsonElement: tJsonArray) {
							
							JsonObject tQueueInfoObject = tJsonElement.getAsJsonObject();
							String tQueueName = tQueueInfoObject.get("name").getAsString();	
							
							// The tenant id and the .gatewayName.apName.queue tail are quoted
							// literally; only the gateway id is captured, as word characters. With
							// tenant t1, gateway gw and AP ap, the name t1.9f3c.gw.ap.queue
							// matches and group 1 is 9f3c. matches() needs the whole name, so the
							// lazy quantifier still spans the full id.
							String tRegex = Pattern.quote(tTenantId) + "\\.(\\w+?)" + Pattern.quote("." + tGatewayName + "." + tApName + ".queue");
							
							Pattern tPattern = Pattern.compile(tRegex);
							Matcher tMatcher = tPattern.matcher(tQueueName);
							if(tMatcher.matches()) {
								
								tGatewayId = tMatcher.group(1);
								
								log.info("GatewayId found: " + tGatewayId);
								// Stops at the first match. This break leaves only the for loop;
								// the break after the loop leaves the switch.
								break;
							}
						}
					break;
					} 
				
					default:{
						
						String tErrorMessage = "";
						// EntityUtils.toString returns null for a response without an entity, and
						// only then is the status line used as the error text.
						if(tQueuesStr != null) {
							tErrorMessage = tQueuesStr; 
						}else {
							tErrorMessage = tQueuesResponse.getStatusLine().toString();
						}
						
						throw new Exception("Check gatewayId failed: "+tErrorMessage);
						
					}
				
				}
			
			}
			
			// A fresh id is derived from the tenant, both names and two clock readings, so
			// repeated registrations that find no existing queue produce different ids.
			if(tGatewayId==null) {

				//generate GatewayId by tenantId, gatewayName, apName
				Long currentTimeMillis = System.currentTimeMillis();
				Long nanoTime = System.nanoTime();

				StringBuilder seed = new StringBuilder();
				seed.append(tTenantId);
				seed.append(tGatewayName);
				seed.append(tApName);
				seed.append(currentTimeMillis.toString());
				seed.append(nanoTime.toString());

				// nameUUIDFromBytes makes an MD5-based version 3 UUID from the seed. Without
				// dashes it has 32 hex digits, where index 12 holds the version digit 3 and index
				// 16 the variant digit. Deleting index 16 first keeps index 12 in place, leaving a
				// 30-digit id made only of hash digits.
				UUID uuid = UUID.nameUUIDFromBytes(seed.toString().getBytes("UTF-8"));
				StringBuilder stringBuilder = new StringBuilder(uuid.toString().replaceAll("-", ""));
				stringBuilder.deleteCharAt(16);
				stringBuilder.deleteCharAt(12);
				tGatewayId = stringBuilder.toString();
			}
			
			//create queue
			RabbitmqTopicSupporter tTopicSupporter = new RabbitmqTopicSupporter(tTenantId, tGatewayId, tGatewayName, tApName);
			
			//1. create vhost server
			log.info("Create vhost on MQ server");

			// A PUT on a vhost creates it or keeps an existing one, so repeated registrations pass
			// this step. Both 201 and 204 count as success, and anything else aborts into the
			// catch at the end.
			String tVhostUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + 
					"/api/vhosts/" + tVhostName;
		
			try(CloseableHttpResponse tVhostResponse = HttpUtil.executHttpRequest(tVhostUrl,HttpMethod.PUT,tCredentials)){
				
				switch(tVhostResponse.getStatusLine().getStatusCode()) {
				
					case 201:
					case 204:{
						log.info("Create vhost: " + tVhostName);
					break;
					}
					
					default:{
						
						String tErrorMessage = "";
						// The error text prefers the response body and falls back to the status
						// line when there is no entity.
						if(tVhostResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tVhostResponse.getEntity());
						}else {
							tErrorMessage = tVhostResponse.getStatusLine().toString();
						}
						
						throw new Exception("Create vhost failed: "+tErrorMessage);
					}
				}
			}
			
			//2. set ha-all
	        log.info("ha-all");

	        // Policy named ha-all on the tenant vhost: pattern ^ matches every name, ha-mode all
	        // mirrors queues on all cluster nodes, and ha-sync-mode automatic syncs new mirrors
	        // without manual action.
	        String tHaAllUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + 
	        		"/api/policies/" + tVhostName + "/ha-all";
	        
	        JsonObject tHaAllJsonObject = new JsonObject();
	        tHaAllJsonObject.addProperty("pattern", "^");
	         
	        JsonObject tDefinitionJsonObject = new JsonObject();
	        // The definition object is attached before it is filled. The parent keeps a reference
	        // to it, so the properties added next still appear in the serialized policy.
	        tHaAllJsonObject.add("definition", tDefinitionJsonObject);
	        tDefinitionJsonObject.addProperty("ha-mode", "all");
	        tDefinitionJsonObject.addProperty("ha-sync-mode", "automatic");
	
	        try(CloseableHttpResponse tHaAllResponse = HttpUtil.executHttpRequest(tHaAllUrl, HttpMethod.PUT, tHaAllJsonObject.toString(),tCredentials)){
	
				switch(tHaAllResponse.getStatusLine().getStatusCode()) {
				
					case 201:
					case 204:{
						log.info("Vhost ha-all: " + tVhostName);
					break;
					}
					
					default:{
						
						String tErrorMessage = "";
						if(tHaAllResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tHaAllResponse.getEntity());
						}else {
							tErrorMessage = tHaAllResponse.getStatusLine().toString();
						}
						
						throw new Exception("Vhost ha-all failed: "+tErrorMessage);
					}
				}
			}
			
			//3. create or set user
			String tMqUser = tTenantId + "_user"; //mqUserName: tenantId_user
			// The MQ password is the lowercase hex SHA-256 of the tenant id, 64 characters long.
			// Every registration of the tenant therefore computes the same value without storing
			// it. It is returned to the caller Base64-encoded at the end.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(tTenantId.getBytes(StandardCharsets.UTF_8)); // initial password
			String tMqPassword = Hex.encodeHexString(hash);
			
			log.info("Find tenant user");
			
			String tUserURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + 
					"/api/users/" + tMqUser;
			
			//check if User exists
			try(CloseableHttpResponse tUserInfoResponse = HttpUtil.executHttpRequest(tUserURL,HttpMethod.GET,tCredentials)){
				
				// Only a missing user (404) is created. An existing user (200) is left unchanged,
				// so its password stays whatever was set at creation, and any other status aborts.
				if(tUserInfoResponse.getStatusLine().getStatusCode() == 404) {
					
					// passwordHash gets a null salt, so a random 4-byte salt is generated and the
					// broker receives only the salted hash in password_hash.
					String tMqPwHash = passwordHash(null , tMqPassword);
					
					//create User
					JsonObject tUserInfoJson = new JsonObject();
					tUserInfoJson.addProperty("password_hash", tMqPwHash);
					tUserInfoJson.addProperty("tags", "none");
					
					log.info("User not found, create user");
					// Only 201 counts as success here, unlike the other PUTs, which also accept
					// 204, because the user was just confirmed absent.
					try(CloseableHttpResponse tCreateUserResponse = HttpUtil.executHttpRequest(tUserURL,HttpMethod.PUT,tUserInfoJson.toString(),tCredentials)){
						
						//create user
						if(tCreateUserResponse.getStatusLine().getStatusCode() != 201) {
							
							String tErrorMessage = "";
							if(tCreateUserResponse.getEntity() != null) {
								tErrorMessage = EntityUtils.toString(tCreateUserResponse.getEntity());
							}else {
								tErrorMessage = tCreateUserResponse.getStatusLine().toString();
							}
							
							throw new Exception("Create MQ user failed:" + tErrorMessage);	
						}
						
						log.info("Create user: " + tMqUser);
					}
				
				}else if(tUserInfoResponse.getStatusLine().getStatusCode() == 200) {
					
					log.info("Update user: " + tMqUser);
					
				}else {
					
					String tErrorMessage = "";
					if(tUserInfoResponse.getEntity() != null) {
						tErrorMessage = EntityUtils.toString(tUserInfoResponse.getEntity());
					}else {
						tErrorMessage = tUserInfoResponse.getStatusLine().toString();
					}
					
					throw new Exception("Check MQ user failed:" + tErrorMessage);
					
				}
			}
	
			//4. set Permission
			log.info("Set permission to user");
	
			// Rights for the tenant user on its vhost: configure is limited to server-named
			// amq.gen queues, write matches nothing (^$ matches only the empty name), and read
			// matches everything. The gateway can consume its queue but cannot publish to it.
			String tPermissionURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + 
					"/api/permissions/" + tVhostName + "/" + tMqUser;

			JsonObject tPermissionObject = new JsonObject();
			tPermissionObject.addProperty("configure", "^amq\\.gen.*$");
			tPermissionObject.addProperty("write", "^$");
			tPermissionObject.addProperty("read", ".*");
			
			try(CloseableHttpResponse tPermissionResponse = HttpUtil.executHttpRequest(tPermissionURL,HttpMethod.PUT,tPermissionObject.toString(),tCredentials)){

				switch(tPermissionResponse.getStatusLine().getStatusCode()) {
				
					case 201:
					case 204:{
						log.info("Set read permission on "+ tVhostName +": " + tMqUser);
					break;
					}
					
					default:{
						
						String tErrorMessage = "";
						if(tPermissionResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tPermissionResponse.getEntity());
						}else {
							tErrorMessage = tPermissionResponse.getStatusLine().toString();
						}
						
						throw new Exception("Set read permission on "+ tMqUser + " failed:" + tErrorMessage);
					}
				}
			}
			log.info("Set permission to drarenor");

			// A second fixed account gets the opposite rights on the tenant vhost: write
			// everywhere and no configure or read, which lets it publish to the tenant exchange.
			String tDrarenorPermissionURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + 
					"/api/permissions/" + tVhostName + "/drarenor";

			JsonObject tDrarenorPermissionObject = new JsonObject();
			tDrarenorPermissionObject.addProperty("configure", "^$");
			tDrarenorPermissionObject.addProperty("write", ".*");
			tDrarenorPermissionObject.addProperty("read", "^$");
			
			try(CloseableHttpResponse tDrarenorPermissionResponse = HttpUtil.executHttpRequest(tDrarenorPermissionURL,HttpMethod.PUT,tDrarenorPermissionObject.toString(),tCredentials)){

				switch(tDrarenorPermissionResponse.getStatusLine().getStatusCode()) {
				
					case 201:
					case 204:{
						log.info("Set write permission on "+ tVhostName +": drarenor");
					break;
					}
					
					default:{
						
						String tErrorMessage = "";
						if(tDrarenorPermissionResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tDrarenorPermissionResponse.getEntity());
						}else {
							tErrorMessage = tDrarenorPermissionResponse.getStatusLine().toString();
						}
						
						throw new Exception("Set write permission on drarenor failed:" + tErrorMessage);
					}
				}
			}
			
			//set saas vhost permission for query the metadata
			log.info("Set saas permission to user");

			// %2F is the URL-encoded default vhost /. The tenant user may write there but may not
			// read or configure.
			String tSaasPermissionURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort +
	    	        "/api/permissions/%2F/" + tMqUser;

			JsonObject tSaasPermissionObject = new JsonObject();
			tSaasPermissionObject.addProperty("configure", "^$");
			tSaasPermissionObject.addProperty("write", ".*");
			tSaasPermissionObject.addProperty("read", "^$");
			try( CloseableHttpResponse tSaasPermissionResponse = HttpUtil.executHttpRequest(tSaasPermissionURL,HttpMethod.PUT,tSaasPermissionObject.toString(),tCredentials)){
				switch(tSaasPermissionResponse.getStatusLine().getStatusCode()) {
				
					case 201:
					case 204:{
						log.info("Set write permission on saas vhost: " + tMqUser);
					break;
					}
					
					default:{
						
						String tErrorMessage = "";
						if(tSaasPermissionResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tSaasPermissionResponse.getEntity());
						}else {
							tErrorMessage = tSaasPermissionResponse.getStatusLine().toString();
						}
						
						throw new Exception("Set write permission failed:" + tErrorMessage);
					}
				}

			}

			//5. query queue
			log.info("Query queue");
			
			// Looks up this AP's queue by name in the tenant vhost to learn whether something
			// already consumes it.
			String tQueryQueueUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + 
					"/api/queues/" + tVhostName + "/" + tTopicSupporter.getQueueName();
			
			try(CloseableHttpResponse tQueryQueueResponse = HttpUtil.executHttpRequest(tQueryQueueUrl,HttpMethod.GET,tCredentials)){

				switch(tQueryQueueResponse.getStatusLine().getStatusCode()) {
					
					case 200:{
						
						String tResponseStr = EntityUtils.toString(tQueryQueueResponse.getEntity());
				
						JsonElement tResponseJson = new JsonParser().parse(tResponseStr).getAsJsonObject();
						JsonElement tConsumerDetailsJson = tResponseJson.getAsJsonObject().get("consumer_details");
						
						// A queue with at least one consumer is treated as taken. The request is
						// refused with error MQ before any AMQP connection is opened, so the
						// finally block finds nothing to close.
						if(tConsumerDetailsJson != null && tConsumerDetailsJson.getAsJsonArray().size()>0) {
							
							//Queue already created and has been listened by anyone, return error
							log.warn("Queue has been listened by other consumer");
            
							tResponseBody.setResult(false);
							tResponseBody.setError(RegisterErrorTypeEnum.MQ);
							tResponseBody.setMessage("Queue has been listened by other consumer");
							
							return tResponseBody;
						}
						
					break;
					}
					
					// A missing queue is the normal case for a first registration; it is declared
					// below.
					case 404:{
						//queue not exist, create queue later
					break;
					}
					
					default:{
						
						String tErrorMessage = "";
						if(tQueryQueueResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tQueryQueueResponse.getEntity());
						}else {
							tErrorMessage = tQueryQueueResponse.getStatusLine().toString();
						}
						
						throw new Exception("Check queue failed:" + tErrorMessage);

					}
					
				}
			}

			//prepare to register
			tConnection = rabbitmqChannel.getConnection(tVhostName);
			// The channel belongs to the connection, which is why finally closes the channel
			// before the connection. The exchange declared next is a durable topic exchange;
			// redeclaring it with the same arguments is accepted by the broker, so repeat
			// registrations pass it.
			tChannel = tConnection.createChannel();

			//exchange declare
			tChannel.exchangeDeclare(tTopicSupporter.getExchangeName(), BuiltinExchangeType.TOPIC, true);
			log.info("Create exchange: "+tTopicSupporter.getExchangeName());
			
			//queue declare
			tChannel.queueDeclare(tTopicSupporter.getQueueName(), true, false, false, null);
			
			//queue bind
			tChannel.queueBind(tTopicSupporter.getQueueName(), tTopicSupporter.getExchangeName(), tTopicSupporter.getWildcardTopic());
			// With the binding above, the queue is bound three times to the same exchange, using
			// the wildcard, tenant and AP topics, so it receives messages published under any of
			// those routing keys. It was declared durable, non-exclusive and not auto-deleted, so
			// it outlives this short-lived connection.
			tChannel.queueBind(tTopicSupporter.getQueueName(), tTopicSupporter.getExchangeName(), tTopicSupporter.getTenantTopic());
			tChannel.queueBind(tTopicSupporter.getQueueName(), tTopicSupporter.getExchangeName(), tTopicSupporter.getApTopic());
			log.info("Create queue: "+tTopicSupporter.getQueueName());

			// The success response carries the IAM tenant data plus MqInfo. The host and ports in
			// MqInfo are the gateway-facing MQ_GATEWAY_* values, not the management host used
			// above.
			tResponseBody.setResult(true);
			tResponseBody.setTenantId(tTenantId);
			tResponseBody.setTenantSid(tTenantSid);
			tResponseBody.setToken(tToken);
			
			MqInfo tMqInfo = new MqInfo();
			tMqInfo.setMqHost(PARAMETER.MQ_GATEWAY_HOST);
			tMqInfo.setMqAmqpPort(PARAMETER.MQ_GATEWAY_AMQP_PORT);
			tMqInfo.setMqAmqpSslPort(PARAMETER.MQ_GATEWAY_AMQP_SSL_PORT);
			tMqInfo.setMqUser(tMqUser);
			// The client gets the plain tenant password Base64-encoded, while the broker holds
			// only the salted hash created earlier.
			tMqInfo.setMqPasswordEncoded(Base64Utils.encodeToString(tMqPassword.getBytes(StandardCharsets.UTF_8)));
			tMqInfo.setGatewayId(tGatewayId);
			tResponseBody.setMqInfo(tMqInfo);
			
		} catch (Exception e) {
			// Any failure in the MQ phase, including the exceptions thrown on unexpected statuses,
			// ends here as UNEXPECTED with the exception message. Resources already created on MQ
			// are left in place.
			log.error(e.getMessage(),e);

			tResponseBody.setResult(false);
			tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
			tResponseBody.setMessage(e.getMessage());
			
			return tResponseBody;

		}finally {
			
			// Close failures are only logged, so they cannot replace the response already built.
			if(tChannel != null) {
				try {
					tChannel.close();
				} catch (IOException | TimeoutException e) {
					log.error(e.getMessage(),e);
				}
			}
			
			if(tConnection != null) {
				try {
					tConnection.close();
				} catch (IOException e) {
					log.error(e.getMessage(),e);
				}
			}
				
		}
	
		// Reached only after full success; every failure path returns earlier.
		return tResponseBody;
	}

	
	/**
	 * Older registration flow with two modes, chosen by whether both userId and pwHash are
	 * present. One mode is IAM login, which always generates a new gateway id; the other looks up
	 * the given gateway id among existing queues to recover its tenant. Provisioning then follows
	 * register but skips the HA policy and the second account's permissions, uses getQueueNameV01,
	 * and binds only the wildcard topic.
	 */
	@Deprecated

	@PostMapping("/api/registerV01")
	public RegisterResponseBody registerV01(@RequestBody(required = true) RegisterRequestBody registerRequestBody) {

		String tProtocolPort = "";
		if (PARAMETER.MQ_PROTOCOL_PORT != null) {
			tProtocolPort = ":" + PARAMETER.MQ_PROTOCOL_PORT;
		}

		UsernamePasswordCredentials tCredentials = new UsernamePasswordCredentials(
				PARAMETER.MQ_USER, PARAMETER.MQ_PASSWORD);

		String tenantId = null;

		RegisterResponseBody tResponseBody = new RegisterResponseBody();

		// The gatewayId from the request is used only in the lookup mode; the IAM mode overwrites
		// it.
		String gatewayId = registerRequestBody.getGatewayId();
		String userId= registerRequestBody.getUserId();
		String pwHash = registerRequestBody.getPwHash();
		String gatewayName = registerRequestBody.getGatewayName();
		String apName = registerRequestBody.getApName();

		log.info(String.format(" Get registerV01 request: GatewayId=%s, GatewayName=%s, ApName=%s", gatewayId, gatewayName, apName));

		// Both fields are needed for the IAM mode; if either is null, the request falls through to
		// the gateway-id lookup.
		if (userId != null && pwHash != null) {
			byte[] tmp = null;
			try {
				// The password encryption should be done by processor
				tmp = Hex.decodeHex(pwHash.toCharArray());
				tmp = MessageDigest.getInstance("SHA-256").digest(tmp);
			} catch (Exception e) {
				log.error(e.getMessage());
				tResponseBody.setResult(false);
				tResponseBody.setError(RegisterErrorTypeEnum.AUTHENTY);
				tResponseBody.setMessage("password encode failed.");
				return tResponseBody;
			}
			tmp = Base64.encodeBase64(tmp);
			String passwordHashForIAM = new String(tmp);
			//call IAM service to check auth
			int httpStatusCodeFromIAM = -1;
			String resFromIAM = "";
			String tMessage = "";
			try {
				// call IAM service to check auth and get tenantId
				URL tIamApiLoginUrl = new URL(PARAMETER.IAM_PROTOCOL, PARAMETER.IAM_HOST, "/api/iam/v2/identity/login");

				// tenantId is still null at this point; the body is built from the user id, the
				// derived hash and the literal type token.
				IAMLoginRequestBody tRequestBody = new IAMLoginRequestBody(tenantId,userId,passwordHashForIAM,"token");
				
				String tJsonStr = new Gson().toJson(tRequestBody);
				
				//add IAM app token for access control
				Map<String, String> tHeaders = new HashMap<>();
				tHeaders.put("digi-middleware-auth-app", AppToken.getAppId());
				
				try(CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tIamApiLoginUrl.toString(), HttpMethod.POST, tHeaders, tJsonStr)){
					httpStatusCodeFromIAM = tResponse.getStatusLine().getStatusCode();
					resFromIAM = EntityUtils.toString(tResponse.getEntity());
					// Unlike register, the switch runs inside the response block: a 200 stores the
					// tenant id, and a non-200 status returns at once with IAM's message. A failed
					// connection ends in the IOException catch below.
					switch (httpStatusCodeFromIAM) {
						case 200: {

							JsonObject tResJsonObject = new JsonParser().parse(resFromIAM).getAsJsonObject();
							tenantId = tResJsonObject.get("tenantId").getAsString();
							log.info(String.format("/api/register: User(userId: '%s' ) passed by IAM, tenantId: '%s'.", userId, tenantId));
							break;
						}
						case -1: {

							log.warn("/api/register: error-" + tMessage);
							//connect to IAM error
							tResponseBody.setResult(false);
							tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
							tResponseBody.setMessage("Connect to IAM failed: " + tMessage);

							return tResponseBody;
						}
						default: {
							//auth failed, return errorMessage from IAM
							tMessage = new JsonParser().parse(resFromIAM).getAsJsonObject().get("message").getAsString();
							log.warn("/api/register: IAM-" + tMessage);
							tResponseBody.setResult(false);
							tResponseBody.setError(RegisterErrorTypeEnum.AUTHENTY);
							tResponseBody.setMessage("IAM response: " + tMessage);
							return tResponseBody;
						}
					}
				}

			} catch (IOException e) {
				log.error(e.getMessage(), e);
				tMessage = e.getMessage();
				//connect to IAM error, no tenantId to register for
				tResponseBody.setResult(false);
				tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
				tResponseBody.setMessage("Connect to IAM failed: " + tMessage);
				return tResponseBody;
			}
			// Same 30-hex-digit id construction as in register: a version 3 UUID seeded from the
			// tenant, names and clock readings, with the dashes and the version and variant digits
			// removed.
			try {
				//gatewayId to UUID
				Long currentTimeMillis = System.currentTimeMillis();
				Long nanoTime = System.nanoTime();
				StringBuilder seed = new StringBuilder();
				seed.append(tenantId);
				seed.append(gatewayName);
				seed.append(apName);
				seed.append(currentTimeMillis.toString());
				seed.append(nanoTime.toString());
				UUID uuid = UUID.nameUUIDFromBytes(seed.toString().getBytes("UTF-8"));
				StringBuilder stringBuilder = new StringBuilder(uuid.toString().replaceAll("-", ""));
				stringBuilder.deleteCharAt(16);
				stringBuilder.deleteCharAt(12);
				gatewayId = stringBuilder.toString();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				tResponseBody.setResult(false);
				tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
				tResponseBody.setMessage("Prossor response: " + e.getMessage());
				return tResponseBody;
			}
		} else {
			//request not contain userId and pwHash
			//check gatewayId exist or not
			try {
				log.info("Request does not contain IAM information, check GatewayID");

				//call MQ api to check gatewayId
				String tQueuesUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + "/api/queues";

				try (CloseableHttpResponse tQueuesResponse = HttpUtil.executHttpRequest(tQueuesUrl, HttpMethod.GET, tCredentials)) {
					String tMessage = EntityUtils.toString(tQueuesResponse.getEntity());
					switch (tQueuesResponse.getStatusLine().getStatusCode()) {
						case 200: {

							boolean tCheck = false;
							JsonArray tJsonArray = new JsonParser().parse(tMessage).getAsJsonArray();

							for (JsonElement tJsonElement : tJsonArray) {
								JsonObject tQueueInfoObject = tJsonElement.getAsJsonObject();
								String tQueueName = tQueueInfoObject.get("name").getAsString();

								// This pattern differs from register's: it expects names of the
								// form tenant.gatewayId.queue with no gateway or AP name, and
								// captures the tenant from the first segment. For gateway id 9f3c,
								// the queue t1.9f3c.queue yields tenant t1.
								String tRegex = "(\\w+?)" + Pattern.quote("." + gatewayId + ".queue");
								Pattern tPattern = Pattern.compile(tRegex);
								Matcher tMatcher = tPattern.matcher(tQueueName);
								if (tMatcher.matches()) {

									//IMPORTANT: this tenantId is not from IAM
									//If the queue already exists, the tenantId can be found by the gatewayId
									tenantId = tMatcher.group(1);
									tCheck = true;
									log.info("GatewayId found, tenantId:" + tenantId);
								}
								if (tCheck) {
									break;
								}
							}
							// No matching queue means MQ does not know the gateway id, so the
							// request is refused as AUTHENTY without further MQ calls.
							if (tCheck == false) {
								log.warn("GatewayId not found.");
								tResponseBody.setResult(false);
								tResponseBody.setError(RegisterErrorTypeEnum.AUTHENTY);
								tResponseBody.setMessage("GatewayId not found");
								return tResponseBody;
							}
							break;
						}
						default: {
							String tErrorMessage = "";
							if (tMessage != null) {
								tErrorMessage = tMessage;
							} else {
								tErrorMessage = tQueuesResponse.getStatusLine().toString();
							}

							throw new Exception("Check gatewayId failed: " + tErrorMessage);
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				tResponseBody.setResult(false);
				tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
				tResponseBody.setMessage(e.getMessage());
				return tResponseBody;
			}
		}

		//create queue
		RabbitmqTopicSupporter tTopicSupporter = new RabbitmqTopicSupporter(tenantId, gatewayId, gatewayName, apName);

		//check GatewayId and create middware
		Connection tConnection = null;
		// Both modes share the path from here on: tenantId comes from IAM or from the queue name,
		// and gatewayId is the generated or looked-up one.
		Channel tChannel = null;

		//vhostName: tenantId_vhost
		String tVhostName = tenantId + VHOST_NAMESPACE;

		// The steps here are vhost, user, tenant-vhost permission followed by default-vhost
		// permission, queue check, and then the AMQP declarations.
		try {
			//1. create vhost server
			String tVhostUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort +
					"/api/vhosts/" + tVhostName;
			try (CloseableHttpResponse tVhostResponse = HttpUtil.executHttpRequest(tVhostUrl, HttpMethod.PUT, tCredentials)) {
				switch (tVhostResponse.getStatusLine().getStatusCode()) {
					case 201:
					case 204: {
						log.info("Create vhost: " + tVhostName);
						break;
					}
					default: {
						String tErrorMessage = "";
						if (tVhostResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tVhostResponse.getEntity());
						} else {
							tErrorMessage = tVhostResponse.getStatusLine().toString();
						}

						throw new Exception("Create vhost failed: " + tErrorMessage);
					}
				}
			}
			//2. create or set user
			String tMqUser = tenantId + "_user"; //mqUserName: tenantId_user
			// Same tenant-derived password as in register, so a tenant registered through either
			// endpoint ends up with identical MQ credentials.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(tenantId.getBytes(StandardCharsets.UTF_8)); // initial password
			String tMqPassword = Hex.encodeHexString(hash);
			String tUserURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + "/api/users/" + tMqUser;
			//check if User exists
			try (CloseableHttpResponse tUserInfoResponse = HttpUtil.executHttpRequest(tUserURL, HttpMethod.GET, tCredentials)) {
				if (tUserInfoResponse.getStatusLine().getStatusCode() == 404) {
					String tMqPwHash = passwordHash(null, tMqPassword);
					//create User
					JsonObject tUserInfoJson = new JsonObject();
					tUserInfoJson.addProperty("password_hash", tMqPwHash);
					tUserInfoJson.addProperty("tags", "none");
					try (CloseableHttpResponse tCreateUserResponse = HttpUtil.executHttpRequest(tUserURL, HttpMethod.PUT, tUserInfoJson.toString(), tCredentials)) {
						//create user
						if (tCreateUserResponse.getStatusLine().getStatusCode() != 201) {
							String tErrorMessage = "";
							if (tCreateUserResponse.getEntity() != null) {
								tErrorMessage = EntityUtils.toString(tCreateUserResponse.getEntity());
							} else {
								tErrorMessage = tCreateUserResponse.getStatusLine().toString();
							}

							throw new Exception("Create MQ user failed:" + tErrorMessage);
						}
						log.info("Create user: " + tMqUser);
					}
				} else if (tUserInfoResponse.getStatusLine().getStatusCode() == 200) {
					log.info("Update user: " + tMqUser);
				} else {
					String tErrorMessage = "";
					if (tUserInfoResponse.getEntity() != null) {
						tErrorMessage = EntityUtils.toString(tUserInfoResponse.getEntity());
					} else {
						tErrorMessage = tUserInfoResponse.getStatusLine().toString();
					}
					throw new Exception("Check MQ user failed:" + tErrorMessage);
				}
			}
			//3. set Permission
			String tPermissionURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort +
					"/api/permissions/" + tVhostName + "/" + tMqUser;
			JsonObject tPermissionObject = new JsonObject();
			// Here the tenant user gets no configure right at all (^$), whereas register allows
			// amq.gen names.
			tPermissionObject.addProperty("configure", "^$");
			tPermissionObject.addProperty("write", "^$");
			tPermissionObject.addProperty("read", ".*");
			try (CloseableHttpResponse tPermissionResponse = HttpUtil.executHttpRequest(tPermissionURL, HttpMethod.PUT, tPermissionObject.toString(), tCredentials)) {
				switch (tPermissionResponse.getStatusLine().getStatusCode()) {
					case 201:
					case 204: {
						log.info("Set read permission on " + tVhostName + ": " + tMqUser);

						//set saas vhost permission for query the metadata
						String tSaasPermissionURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort +
								"/api/permissions/%2F/" + tMqUser;
						// The default-vhost write permission is requested only after the
						// tenant-vhost permission has succeeded, because it sits in that success
						// branch.
						JsonObject tSaasPermissionObject = new JsonObject();
						tSaasPermissionObject.addProperty("configure", "^$");
						tSaasPermissionObject.addProperty("write", ".*");
						tSaasPermissionObject.addProperty("read", "^$");
						CloseableHttpResponse tSaasPermissionResponse = null;
						try {
							tSaasPermissionResponse = HttpUtil.executHttpRequest(tSaasPermissionURL, HttpMethod.PUT, tSaasPermissionObject.toString(), tCredentials);
						} finally {
							if (tSaasPermissionResponse != null) {
								tSaasPermissionResponse.close();
							}
						}

						switch (tSaasPermissionResponse.getStatusLine().getStatusCode()) {
							case 201:
							case 204: {
								log.info("Set write permission on saas vhost: " + tMqUser);
								break;
							}

							default: {

								String tErrorMessage = "";
								if (tPermissionResponse.getEntity() != null) {
									tErrorMessage = EntityUtils.toString(tPermissionResponse.getEntity());
								} else {
									tErrorMessage = tPermissionResponse.getStatusLine().toString();
								}

								throw new Exception("Set write permission failed:" + tErrorMessage);
							}
						}
						break;
					}
					default: {

						String tErrorMessage = "";
						if (tPermissionResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tPermissionResponse.getEntity());
						} else {
							tErrorMessage = tPermissionResponse.getStatusLine().toString();
						}

						throw new Exception("Set read permission failed:" + tErrorMessage);
					}
				}
			}

			//4. query queue
			String tQueryQueueUrl = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort +
					"/api/queues/" + tVhostName + "/" + tTopicSupporter.getQueueNameV01();
			// The queue check uses the V01 queue name; a queue that already has a consumer is
			// refused just as in register.
			try (CloseableHttpResponse tQueryQueueResponse = HttpUtil.executHttpRequest(tQueryQueueUrl, HttpMethod.GET, tCredentials)) {
				switch (tQueryQueueResponse.getStatusLine().getStatusCode()) {
					case 200: {
						String tResponseStr = EntityUtils.toString(tQueryQueueResponse.getEntity());
						JsonElement tResponseJson = new JsonParser().parse(tResponseStr).getAsJsonObject();
						JsonElement tConsumerDetailsJson = tResponseJson.getAsJsonObject().get("consumer_details");
						if (tConsumerDetailsJson != null && tConsumerDetailsJson.getAsJsonArray().size() > 0) {
							//Queue already created and has been listened by anyone, return error
							tResponseBody.setResult(false);
							tResponseBody.setError(RegisterErrorTypeEnum.MQ);
							tResponseBody.setMessage("Queue has been listened by other consumer");
							return tResponseBody;
						}
						break;
					}

					case 404: {
						//queue not exist, create queue later
						break;
					}
					default: {
						String tErrorMessage = "";
						if (tQueryQueueResponse.getEntity() != null) {
							tErrorMessage = EntityUtils.toString(tQueryQueueResponse.getEntity());
						} else {
							tErrorMessage = tQueryQueueResponse.getStatusLine().toString();
						}
						throw new Exception("Check queue failed:" + tErrorMessage);
					}
				}
			}

			//prepare to register
			tConnection = rabbitmqChannel.getConnection(tVhostName);
			// Declares the same durable topic exchange as register, but the V01 queue is bound
			// only to the wildcard topic.
			tChannel = tConnection.createChannel();
			//exchange declare
			tChannel.exchangeDeclare(tTopicSupporter.getExchangeName(), BuiltinExchangeType.TOPIC, true);
			log.info("Create exchange: " + tTopicSupporter.getExchangeName());
			//queue declare
			tChannel.queueDeclare(tTopicSupporter.getQueueNameV01(), true, false, false, null);
			//queue bind
			tChannel.queueBind(tTopicSupporter.getQueueNameV01(), tTopicSupporter.getExchangeName(), tTopicSupporter.getWildcardTopic());
			log.info("Create queue: " + tTopicSupporter.getQueueNameV01());

			// The V01 response carries the tenant id and MqInfo but no tenantSid or token.
			tResponseBody.setResult(true);
			tResponseBody.setTenantId(tenantId);
			MqInfo tMqInfo = new MqInfo();
			tMqInfo.setMqHost(PARAMETER.MQ_GATEWAY_HOST);
			tMqInfo.setMqAmqpPort(PARAMETER.MQ_GATEWAY_AMQP_PORT);
			tMqInfo.setMqAmqpSslPort(PARAMETER.MQ_GATEWAY_AMQP_SSL_PORT);
			tMqInfo.setMqUser(tMqUser);
			tMqInfo.setMqPasswordEncoded(Base64Utils.encodeToString(tMqPassword.getBytes(StandardCharsets.UTF_8)));
			tMqInfo.setGatewayId(gatewayId);
			tResponseBody.setMqInfo(tMqInfo);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			tResponseBody.setResult(false);
			tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
			tResponseBody.setMessage(e.getMessage());
			return tResponseBody;
		} finally {
			if(tChannel != null) {
				try {
					tChannel.close();
				} catch (IOException | TimeoutException e) {
					log.error(e.getMessage(),e);
				}
			}
			if(tConnection != null) {
				try {
					tConnection.close();
				} catch (IOException e) {
					log.error(e.getMessage(),e);
				}
			}
		}
		return tResponseBody;
	}
	

	/**
	 * Lists registered APs in a tenant's vhost. QUERY_REGISTER reads queue names and marks an AP
	 * online when its queue has at least one consumer; QUERY_ONLINE_REGISTER reads consumer tags,
	 * so it returns only connected APs. A null tenant id or AP name widens the match to any
	 * word-character value.
	 */
	@PostMapping("/api/queryRegister")
	public QueryRegisterResponseBody queryRegister(@RequestBody(required = true) QueryRegisterRequestBody pQueryRegisterRequestBody) {
		
		QueryRegisterResponseBody tResponseBody = new QueryRegisterResponseBody();
		List<RegisterAP> tRegisterAPs = new ArrayList<>();
		
		String tTenantId = pQueryRegisterRequestBody.getTenantId();
		String tApName = pQueryRegisterRequestBody.getApName();
		
		Gson tGson = new Gson();
		
		// With a null tenant the vhost segment is empty, so the URL ends in /api/queues/ or
		// /api/consumers/ and the tenant part of the regex becomes \\w+.
		String tVhostName = (tTenantId == null)? "" : tTenantId + VHOST_NAMESPACE;

		String tProtocolPort = "";
		if(PARAMETER.MQ_PROTOCOL_PORT != null) {
			tProtocolPort = ":" + PARAMETER.MQ_PROTOCOL_PORT;
		}

		UsernamePasswordCredentials tCredentials =  new UsernamePasswordCredentials(
																PARAMETER.MQ_USER, PARAMETER.MQ_PASSWORD);
		
		try {
			String tQueryQueueURL = null;
			
			// A null enum makes the switch throw NullPointerException, which the outer catch turns
			// into an error response. An enum value without a case leaves the response as
			// constructed.
			switch(pQueryRegisterRequestBody.getQueryRegisterEnum()) {
			
				case QUERY_REGISTER:{

					tQueryQueueURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + "/api/queues/" + tVhostName;
					
					try(CloseableHttpResponse tHttpResponse = HttpUtil.executHttpRequest(tQueryQueueURL, HttpMethod.GET, tCredentials)){
						
						if(tHttpResponse.getStatusLine().getStatusCode() == 200) {
							
							String tResponse = EntityUtils.toString(tHttpResponse.getEntity(), StandardCharsets.UTF_8);
							
							Type tType = new TypeToken<ArrayList<QueueInfo>>(){}.getType();
							// Gson maps each queue object onto QueueInfo; only name and consumers
							// are read here.
							List<QueueInfo> tQueueInfos = tGson.fromJson(tResponse, tType);
							
							for(QueueInfo tQueueInfo : tQueueInfos) {
								if(tQueueInfo.getName().
										matches(String.format(QUEUE_REGEX,
												(tTenantId == null)? "\\w+" : tTenantId, 
														(tApName == null)? "\\w+" : tApName))) {
									
									// Splitting t1.9f3c.gw.ap.queue on dots gives five parts.
									// Indexes 0 to 3 are tenant, gateway id, gateway name and AP
									// name, and the regex has already ensured that none of them
									// contains a dot.
									String[] tQueueInfoParts = tQueueInfo.getName().split("\\.");
									
									RegisterAP tAp = new RegisterAP();
									tAp.setTenantId(tQueueInfoParts[0]);
									tAp.setGatewayId(tQueueInfoParts[1]);
									tAp.setGatewayName(tQueueInfoParts[2]);
									tAp.setApName(tQueueInfoParts[3]);
									// Online means the queue has at least one consumer. consumers
									// is unboxed, so the field is expected in every queue entry.
									tAp.setIsOnline((tQueueInfo.getConsumers().intValue() > 0));
									tRegisterAPs.add(tAp);
								}
							}
							
							tResponseBody.setSuccess(true);
							tResponseBody.setApList(tRegisterAPs);
							
							
						}else {
							// On a non-200 status the raw body text becomes the error message.
							String tErrorMessage = "";
							if(tHttpResponse.getEntity() != null) {
								tErrorMessage = EntityUtils.toString(tHttpResponse.getEntity());
							}
							
							JsonObject tJsonObject = new JsonObject();
							tJsonObject.addProperty("status_code", tHttpResponse.getStatusLine().getStatusCode());
							
							JsonElement tJsonElement = new JsonParser().parse(tErrorMessage);
							
							tJsonObject.add("message", tJsonElement);
							tJsonObject.addProperty("message", tErrorMessage);

							tResponseBody.setSuccess(false);
							tResponseBody.setErrorMessage(tErrorMessage);
						
						}
					}
					
					
					break;
				}
				
				case QUERY_ONLINE_REGISTER:{
					
					// Consumers endpoint for the vhost; each entry's consumer tag is matched
					// rather than a queue name.
					tQueryQueueURL = PARAMETER.MQ_PROTOCOL + "://" + PARAMETER.MQ_HOST + tProtocolPort + "/api/consumers/" + tVhostName;
					
					try(CloseableHttpResponse tHttpResponse = HttpUtil.executHttpRequest(tQueryQueueURL, HttpMethod.GET, tCredentials)){
						
						if(tHttpResponse.getStatusLine().getStatusCode() == 200) {
							
							String tResponse = EntityUtils.toString(tHttpResponse.getEntity(), StandardCharsets.UTF_8);
							
							Type tType = new TypeToken<ArrayList<ConsumerInfo>>(){}.getType();
							List<ConsumerInfo> tConsumerInfos = tGson.fromJson(tResponse, tType);
							
							for(ConsumerInfo tConsumerInfo : tConsumerInfos) {
								
								if(tConsumerInfo.getConsumerTag().
										matches(String.format(CONSUMER_TAG_REGEX,
												(tTenantId == null)? "\\w+" : tTenantId, 
														(tApName == null)? "\\w+" : tApName))) {

									
									// The tag splits into exactly four parts; isOnline is not set
									// on these entries.
									String[] tConsumerTagParts = tConsumerInfo.getConsumerTag().split("\\.");
									
									RegisterAP tRegisterAP = new RegisterAP();
									tRegisterAP.setTenantId(tConsumerTagParts[0]);
									tRegisterAP.setGatewayId(tConsumerTagParts[1]);
									tRegisterAP.setGatewayName(tConsumerTagParts[2]);
									tRegisterAP.setApName(tConsumerTagParts[3]);
									tRegisterAPs.add(tRegisterAP);
								}
								
							}
							
							tResponseBody.setSuccess(true);
							tResponseBody.setApList(tRegisterAPs);
							
						}else {
							
							String tErrorMessage = "";
							if(tHttpResponse.getEntity() != null) {
								tErrorMessage = EntityUtils.toString(tHttpResponse.getEntity());
							}
							
							JsonObject tJsonObject = new JsonObject();
							tJsonObject.addProperty("status_code", tHttpResponse.getStatusLine().getStatusCode());
							
							// The error body is embedded as JSON when it parses and as a plain
							// string otherwise. The whole object, with status_code, is returned as
							// the message, e.g. {"status_code":404,"message":{...}}.
							try {
								JsonElement tJsonElement = new JsonParser().parse(tErrorMessage);
								
								tJsonObject.add("message", tJsonElement);
								
							}catch(JsonParseException e) {
								tJsonObject.addProperty("message", tErrorMessage);
							}
							
							tResponseBody.setSuccess(false);
							tResponseBody.setErrorMessage(tJsonObject.toString());
						}
					}
					
					break;
					
				}
				default:{
					break;
				}	
			
			}

		} catch (Exception e) {
			// Transport or parsing failures end as success=false, with a small JSON object holding
			// the exception message.
			log.error(e.getMessage(),e);
			JsonObject tJsonObject = new JsonObject();
			tJsonObject.addProperty("erroe", e.getMessage());
			tResponseBody.setSuccess(false);
			tResponseBody.setErrorMessage(tJsonObject.toString());
		}
		
		return tResponseBody;

	}
	
	
	/**
	 * Validates a user token with IAM's token-analyze endpoint and, on 200, returns connection
	 * details for the shared SaaS MQ account. Other statuses are reported as AUTHENTY and I/O
	 * errors as UNEXPECTED.
	 */
	@PostMapping("/api/saasConnecation")
	public SaasConnectionResponseBody saasConnection(@RequestBody SaasConnectionRequestBody pSaasConnectionRequestBody){
		
		//check auth
		SaasConnectionResponseBody tResponseBody = new SaasConnectionResponseBody();
		
		// A missing token becomes an empty string, so the user header is still sent.
		String tToken = Objects.toString(pSaasConnectionRequestBody.getToken(), "");
		
		int tHttpStatusCodeFromIAM = -1;
		String tResFromIAM = "";
		String tMessage = "";
		
		Map<String,String> tHeaders = new HashMap<>();
		tHeaders.put("digi-middleware-auth-user", tToken);
		tHeaders.put("digi-middleware-auth-app", AppToken.getAppId());
		
		try {
			URL tIamTokenUrl = new URL(PARAMETER.IAM_PROTOCOL, PARAMETER.IAM_HOST, "/api/iam/v2/identity/token/analyze");
			
			// A POST with headers only and no body; the token travels in the user auth header
			// alongside the application id.
			try(CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tIamTokenUrl.toString(), HttpMethod.POST, tHeaders)){
				tHttpStatusCodeFromIAM = tResponse.getStatusLine().getStatusCode();
				switch (tHttpStatusCodeFromIAM) {
					case 200: {
						log.info("/api/saasConnecation: token passed by IAM");
			        	//return MQ connection info for saas
						tResponseBody.setSuccess(true);
						MqInfo tMqInfo = new MqInfo();
						// The internal MQ_HOST and MQ_AMQP ports are returned here, not the
						// MQ_GATEWAY_* values that register gives to gateways.
						tMqInfo.setMqHost(PARAMETER.MQ_HOST);
						tMqInfo.setMqAmqpPort(PARAMETER.MQ_AMQP_PORT);
						tMqInfo.setMqAmqpSslPort(PARAMETER.MQ_AMQP_SSL_PORT);
						tMqInfo.setMqUser(PARAMETER.MQ_SAAS_USER);
						// The password is Base64-encoded, the same transport form register uses
						// for tenant passwords.
						tMqInfo.setMqPasswordEncoded(Base64Utils.encodeToString(PARAMETER.MQ_SAAS_PASSWORD.getBytes()));
						tResponseBody.setMqInfo(tMqInfo);
						break;
					}
					
					case -1: {
						
						log.warn("/api/saasConnecation: error-"+tMessage);
						
						//connect to IAM error
						tResponseBody.setSuccess(false);
						tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
						tResponseBody.setMessage("Connect to IAM failed: "+tMessage);
						
						return tResponseBody;
					}
					
					default: {
						
						//auth failed, return errorMessage from IAM
						try {
							// The body is read only on this failure path; if reading or parsing
							// fails, the message falls back to the status code.
							tResFromIAM = EntityUtils.toString(tResponse.getEntity());
							tMessage = new JsonParser().parse(tResFromIAM).getAsJsonObject().get("message").getAsString();
						} catch(Exception e) {
							log.error(e.getMessage(), e);
							StringBuilder tIamResponse = new StringBuilder("IAM response: ")
									.append(System.lineSeparator());
							tIamResponse.append(tHttpStatusCodeFromIAM).append(System.lineSeparator());
							tIamResponse.append(tResFromIAM);
							log.error(tIamResponse.toString());
							tMessage = String.valueOf(tHttpStatusCodeFromIAM);
						}
						
						log.warn("/api/saasConnecation: IAM-"+tMessage);
						
						tResponseBody.setSuccess(false);
						tResponseBody.setError(RegisterErrorTypeEnum.AUTHENTY);
						tResponseBody.setMessage("IAM response: "+tMessage);
						
						return tResponseBody;
					}
				} 
			}
			

		} catch (IOException e) {
			log.error(e.getMessage(), e);
			tMessage = e.getMessage();
			//connect to IAM error
			tResponseBody.setSuccess(false);
			tResponseBody.setError(RegisterErrorTypeEnum.UNEXPECTED);
			tResponseBody.setMessage("Connect to IAM failed: "+tMessage);
		}
		return tResponseBody;
	}
	
	
	/**
	 * Builds a salted SHA-256 value in the layout the RabbitMQ management API accepts as
	 * password_hash: the salt bytes, then SHA-256 of salt plus the UTF-8 password, all
	 * Base64-encoded. With the default 4-byte salt the result is 4 + 32 = 36 bytes, which Base64
	 * renders as 48 characters. A caller-supplied salt of another length changes those sizes.
	 */
	private String passwordHash(byte[] pSalt, String pPassword) throws NoSuchAlgorithmException {

		if (pSalt == null) {
			// generateSeed draws fresh bytes from SecureRandom, so each call, and thus each
			// created user, gets a different salt.
			pSalt = new SecureRandom().generateSeed(4);
		}

		byte[] tmp = pPassword.getBytes(StandardCharsets.UTF_8);
		tmp = ArrayUtils.addAll(pSalt, tmp);

		tmp = MessageDigest.getInstance("SHA-256").digest(tmp);

		// The salt is prepended again to the digest so the broker can recover it when verifying a
		// password.
		tmp = ArrayUtils.addAll(pSalt, tmp);

		return Base64Utils.encodeToString(tmp);

	}
}
