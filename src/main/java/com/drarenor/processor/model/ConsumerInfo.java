package com.drarenor.processor.model;

import com.google.gson.annotations.SerializedName;

/**
 * One consumer of the management API's /api/consumers answer, as Gson reads it.
 */
public class ConsumerInfo {
	@SerializedName("consumer_tag")
	private String consumerTag;

	public String getConsumerTag() {
		return consumerTag;
	}
}
