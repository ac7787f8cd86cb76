/*
 * Spring configuration that loads the payment properties and exposes PaymentsConfig and
 * PaymentGatewayFactory as lazy beans, created only when first requested.
 */
package com.veldeza.payments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;

/**
 * The second file is listed after the default file, so for a key present in both, its value wins.
 * ignoreResourceNotFound lets either file be absent without failing startup.
 */
@Configuration
@PropertySource(value = {
	"classpath:payments.config.default.properties",
	"classpath:payments.config.properties"
}, ignoreResourceNotFound = true)
public class PaymentSpringConfig {
	private static final Logger logger = LoggerFactory.getLogger(PaymentSpringConfig.class);

	public PaymentSpringConfig() {
		System.out.println("xx");
	}

	@Lazy
	@Bean
	public PaymentsConfig PaymentsConfig() {
		return new PaymentsConfig();
	}

	@Lazy
	@Bean
	public PaymentGatewayFactory PaymentGatewayFactory(@Autowired PaymentsConfig paymentsConfig) {
		// Only logs which kind of Stripe public key prefix is configured; the factory is built the
		// same way in all three branches.
		if (paymentsConfig.getStripePublicKey().startsWith("pk_test")) {
			logger.info("PaymentsConfig contains test credentials");
		} else if (paymentsConfig.getStripePublicKey().startsWith("pk_live")) {
			logger.info("PaymentsConfig contains live credentials");
		} else {
			logger.info("PaymentsConfig contains unknown credentials");
		}
		return new PaymentGatewayFactory(paymentsConfig);
	}

}
