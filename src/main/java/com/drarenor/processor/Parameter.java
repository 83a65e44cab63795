/*
 * Fills the public fields of a settings subclass from one of two sources. The source is a
 * properties file named by the subclass when it is on the classpath, otherwise environment
 * variables. The constructor picks the source once. After Spring builds the bean, loadProperties
 * reads each field by its name through getValue. It then applies defaults and Base64 decoding,
 * converts the text to the field's type and logs the result.
 */
package com.drarenor.processor;

import com.drarenor.util.PropertiesUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Base64;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class Parameter {
	protected Logger log;

	private boolean propertiesFile = false;
	protected final PropertiesUtil PROPS = new PropertiesUtil();

	public Parameter(Class<? extends Parameter> pClass, String pFileName) throws Exception {
		log = LoggerFactory.getLogger(pClass);
		// Whether the file exists is checked through the system class loader, but the file is read
		// relative to the application class.
		URL tPropertiesURL = ClassLoader.getSystemResource(pFileName);
		if (tPropertiesURL != null) {
			PROPS.load(MQProcessorApplication.class.getResourceAsStream("/" + pFileName));
			propertiesFile = true;
		}
	}

	/**
	 * Reads one setting as the fields are read, before Spring starts or for a name that is no
	 * field.
	 */
	public String getValue(String pName) {
		if (propertiesFile) {
			// For example, MQ_AMQP_PORT is looked up as mq.amqp.port.
			String tKey = pName.toLowerCase().replaceAll("_", ".");
			return PROPS.getProperty(tKey);
		}
		return System.getenv(pName);
	}

	@PostConstruct
	private void loadProperties() {
		Class<? extends Parameter> c = getClass();
		// getFields returns public fields, including static ones, so the values land in the static
		// settings every class reads.
		for (Field tField : c.getFields()) {
			try {
				String tValue = getValue(tField.getName());
				if (tValue != null)
					tValue = tValue.trim();

				// 沒有設定值,從ParameterInfo取預設值
				ParameterInfo tParameterInfo = tField.getAnnotation(ParameterInfo.class);
				if (tParameterInfo != null) {
					if (tValue == null)
						tValue = tParameterInfo.defaultValue();
					if (tParameterInfo.base64()) {
						// The default value is decoded as well, so a Base64 default must also be
						// written in Base64.
						tValue = new String(Base64.getDecoder().decode(tValue));
					}
				}

				Class<?> tClass = tField.getType();
				if (tClass.equals(String.class)) {
					tField.set(this, tValue);
				} else {
					// 取得Integer.valueOf
					try {
						// Any type with a static valueOf(String), such as Integer, is supported. A
						// null or empty value leaves the field as it was.
						Method tMethod = tClass.getMethod("valueOf", String.class);
						if (!StringUtils.isEmpty(tValue))
							tField.set(this, tMethod.invoke(null, tValue));
					} catch (NoSuchMethodException | InvocationTargetException e) {
						log.warn("Not support properties type:" + tClass.getName());
						log.error(e.getMessage(), e);
					}
				}
				// Base64 fields are logged masked, so decoded secrets never reach the log.
				log.info(tField.getName() + "=" + (tParameterInfo != null && tParameterInfo.base64() ? "******" : tValue));
			} catch (Exception e) {
				// A failure on one field is logged, and the loop goes on with the next field.
				log.error(e.getMessage(), e);
			}

		}
	}
}
