/*
 * Sets up Spring so that aspects are applied through class-based proxies and @Async methods run on
 * an executor, and scans the aspect, audit, event and notification packages for their beans. It
 * also defines a named thread pool for audit consumers and a registry that decides which consumers
 * receive each audit type.
 */
package com.veldeza.boot;

import com.veldeza.ws.audit.AuditEventConsumer;
import com.veldeza.ws.audit.AuditEventConsumerRegistry;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@EnableAsync
@ComponentScan(basePackages = {"com.veldeza.ws.aspects", "com.veldeza.ws.audit", "com.veldeza.ws.events",
		"com.veldeza.ws.notification"})
public class AOPConfig {

    /**
     * The async executor for audit consumers.
     */
    @Bean(name = "audit_consumer_internal")
    public ThreadPoolTaskExecutor auditConsumerInternal() {
        // The pool keeps 2 threads and queues up to 100 tasks. It adds threads, up to 10, only
        // once that queue is full. After that, new tasks are rejected.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("audit-consumer-");
        executor.initialize();
        return executor;
    }

    /**
     * Audit routing used to delegate audit to database / email or others.
     */
    @Bean
    public AuditEventConsumerRegistry auditEventConsumerRegistry(List<AuditEventConsumer> consumers) {
        // Map.of builds an immutable map. HTTP logging goes only to the database consumer, while
        // entity logging goes to both email and database.
        Map<AuditTypeEnum, List<AuditConsumerEnum>> routing = Map.of(
                AuditTypeEnum.http_logging, List.of(AuditConsumerEnum.database),
                AuditTypeEnum.entity_logging, List.of(AuditConsumerEnum.email, AuditConsumerEnum.database)
        );

        // Every AuditEventConsumer bean in the context is injected and handed to the registry
        // together with this routing.
        return new AuditEventConsumerRegistry(consumers, routing);
    }
}
