/*
 * Opens RabbitMQ connections to a given virtual host using the host, port and credentials from the
 * static processor settings. Each call builds a new factory and connection, and nothing is cached
 * here. Failed connects are retried before giving up with MqConnectFailException.
 */
package com.drarenor.processor.queue.rabbitmq;

import com.drarenor.processor.ProcessorParameter;
import com.drarenor.queue.exceptions.MqConnectFailException;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DWRabbitmqChannel {
	private static final Logger log = LoggerFactory.getLogger(DWRabbitmqChannel.class);

	@Autowired
	ProcessorParameter parameter;
	
	public Connection getConnection(String pVhost) throws MqConnectFailException {
		Connection tConnection = null;
		ConnectionFactory tFactory = new ConnectionFactory();
		tFactory.setHost(parameter.MQ_HOST);
		// When no port is set, the client library's default port is used.
		if (parameter.MQ_AMQP_PORT != null)
			tFactory.setPort(parameter.MQ_AMQP_PORT);
		tFactory.setVirtualHost(pVhost);
		tFactory.setUsername(parameter.MQ_USER);
		tFactory.setPassword(parameter.MQ_PASSWORD);
		tFactory.setAutomaticRecoveryEnabled(true);// Connection 设置自动重连机制
		tFactory.setTopologyRecoveryEnabled(true);
		tFactory.setNetworkRecoveryInterval(10000);// 重连间隔10秒 重试

		int tCount = 0;

		// At most three attempts, 5 seconds apart, before throwing. An interrupt during the wait
		// ends the attempts and stays set on the thread.
		while (true) {
			try {
				tConnection = tFactory.newConnection();
				log.info("Successful connection to MQ server: " + parameter.MQ_HOST);
				break;
			} catch (Exception e) {
				log.warn(e.getMessage() + ",retry!");
				// Trace: attempt 1 fails and sleeps, attempt 2 fails and sleeps, then attempt 3
				// fails and throws. At most two waits, 10 seconds in all, are spent.
				if (++tCount == 3)
					throw new MqConnectFailException(
							"Unable to connect to MQ server, please check the connection information", e);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw new MqConnectFailException("Interrupted while connecting to MQ server", e1);
				}
			}
		}
		// This is reached only through the break, so the connection is never null here.
		return tConnection;
	}

}
