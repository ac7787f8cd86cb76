package com.veldeza.common.company.datasource;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Resolves application properties (placeholders) through the Spring bean factory for code that is
 * not a Spring bean itself.
 */
public class PropertiesSupplier {

	private final ConfigurableListableBeanFactory beanFactory;

	public PropertiesSupplier(ConfigurableListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	/**
	 * The value of the property, or null when it is not defined.
	 */
	public String getProperty(String key) {
		String placeholder = "${" + key + "}";
		String value = beanFactory.resolveEmbeddedValue(placeholder);
		// A placeholder the factory leaves unresolved comes back unchanged; that case is reported
		// as null.
		return placeholder.equals(value) ? null : value;
	}
}
