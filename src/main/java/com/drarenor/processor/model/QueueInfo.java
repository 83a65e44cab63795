package com.drarenor.processor.model;

/**
 * One queue of the management API's /api/queues answer, as Gson reads it.
 */
public class QueueInfo {
	private String name;
	private Integer consumers;

	public String getName() {
		return name;
	}

	public Integer getConsumers() {
		return consumers;
	}
}
