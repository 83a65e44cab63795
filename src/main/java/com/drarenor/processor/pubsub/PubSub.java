/*
 * Redis message listener that also names its channel, both as a string and as a ChannelTopic.
 */
package com.drarenor.processor.pubsub;

import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;

public interface PubSub extends MessageListener {

    public String getTopic();

    public ChannelTopic getChannelTopic();
}
