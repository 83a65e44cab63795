package com.drarenor.queue;

/**
 * Names of one gateway AP's queue, its tenant's topic exchange and the routing keys it is bound
 * with. A message reaches this queue when it is sent to the gateway (tenantId.gatewayId.…), to
 * every gateway of the tenant (tenantId.all.…) or to every gateway of the AP (tenantId.ap.apName.…).
 */
public class RabbitmqTopicSupporter {

	private String tenantId;
	private String gatewayId;
	private String gatewayName;
	private String apName;

	public RabbitmqTopicSupporter(String pTenantId, String pGatewayId, String pGatewayName, String pApName) {
		tenantId = pTenantId;
		gatewayId = pGatewayId;
		gatewayName = pGatewayName;
		apName = pApName;
	}

	/**
	 * tenantId.gatewayId.gatewayName.apName.queue
	 */
	public String getQueueName() {
		return String.join(".", tenantId, gatewayId, gatewayName, apName, "queue");
	}

	/**
	 * tenantId.gatewayId.queue
	 */
	public String getQueueNameV01() {
		return String.join(".", tenantId, gatewayId, "queue");
	}

	public String getExchangeName() {
		return tenantId + ".exchange";
	}

	public String getWildcardTopic() {
		return tenantId + "." + gatewayId + ".#";
	}

	public String getTenantTopic() {
		return tenantId + ".all.#";
	}

	public String getApTopic() {
		return tenantId + ".ap." + apName + ".#";
	}
}
