/*
 * Starts the Spring Boot processor after copying two detect switches from the processor settings
 * into system properties, and logs any startup failure instead of rethrowing it.
 */
package com.drarenor.processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MQProcessorApplication {
	private static final Logger log = LoggerFactory.getLogger(MQProcessorApplication.class);

    public static void main(String[] args) {
    	try {
    		// The detect switches decide which beans exist, so they are read before Spring starts.
    		ProcessorParameter tParameter = new ProcessorParameter();
    		// String.valueOf turns a missing setting into the text "null".
    		System.setProperty("detect.mq.enable", String.valueOf(tParameter.getValue("DETECT_MQ_ENABLE")));
    		System.setProperty("detect.connection.enable", String.valueOf(tParameter.getValue("DETECT_CONNECTION_ENABLE")));
    		SpringApplication.run(MQProcessorApplication.class, args);
    	} catch(Exception e) {
    		// Because the exception is only logged, main then returns normally.
    		log.error(e.getMessage(), e);
    	}
    }
}
