/*
 * Spring configuration that is active only when detect.mq.enable is true and wires Redis pub/sub
 * and string access. Every PubSub bean in the context is registered as a listener on the channel
 * topic it reports. A RedisTemplate with string serializers for keys and values is provided. The
 * Lettuce client resources add a Netty idle handler so that connections without traffic are
 * closed.
 */
package com.drarenor.processor;

import com.drarenor.processor.pubsub.PubSub;

import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.resource.NettyCustomizer;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@ConditionalOnProperty(prefix = "detect.mq", name = "enable", havingValue = "true")
public class RedisAutoConfiguration {

	@Bean
	public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory redisConnectionFactory,
																	   List<PubSub> pubSubs) {
		RedisMessageListenerContainer redisMessageListenerContainer = new RedisMessageListenerContainer();
		redisMessageListenerContainer.setConnectionFactory(redisConnectionFactory);

		// Each PubSub is both the listener and the source of its own topic, so the subscriptions
		// are exactly the PubSub beans found in the context.
		for (PubSub pubSub : pubSubs) {
			ChannelTopic channelTopic = pubSub.getChannelTopic();
			redisMessageListenerContainer.addMessageListener(pubSub, channelTopic);
		}

		return redisMessageListenerContainer;
	}

	@Bean
	public RedisTemplate<String, String> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
		RedisTemplate<String, String> redis = new RedisTemplate<>();
		redis.setKeySerializer(new StringRedisSerializer());
		redis.setValueSerializer(new StringRedisSerializer());
		redis.setConnectionFactory(redisConnectionFactory);
		redis.afterPropertiesSet();
		return redis;
	}

	/**
	 * 设置读写超时
	 */
	@Bean
	public ClientResources clientResources() {
		NettyCustomizer nettyCustomizer = new NettyCustomizer() {
			@Override
			public void afterBootstrapInitialized(Bootstrap bootstrap) {}

			@Override
			public void afterChannelInitialized(Channel channel) {
				//读写30s未操作的话超时
				channel.pipeline().addLast(new IdleStateHandler(30, 30, 30));
				channel.pipeline().addLast(new ChannelDuplexHandler() {
					@Override
					public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
						if (evt instanceof IdleStateEvent) {
							// Reader, writer and all-idle events all disconnect, so a channel with
							// no reads for 30 seconds is dropped even while writes continue.
							ctx.disconnect();
						}
					}
				});
			}
		};
		// The customizer applies to channels opened by any Lettuce client built with these
		// resources.
		return DefaultClientResources.builder().nettyCustomizer(nettyCustomizer).build();
	}

}
