/*
 * Groups audit consumers by event type and channel and passes each event to every consumer
 * registered for its type. The first constructor registers the consumers it is given for the three
 * listed types. The second keeps only the types and channels named in a user configuration.
 * dispatch calls the consumers one after another on the caller's thread, and ignores an event
 * whose type has no entry.
 */
package com.veldeza.ws.audit;

import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDto;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AuditEventConsumerRegistry {

    /**
     * Each inner map is keyed by channel, so a type holds at most one consumer per channel.
     */
    private final Map<AuditTypeEnum, Map<AuditConsumerEnum, AuditEventConsumer>> consumerMap =
            new EnumMap<>(AuditTypeEnum.class);

    /**
     * Consumers whose type is not one of the three registered below are left out.
     */
    public AuditEventConsumerRegistry(List<AuditEventConsumer> allConsumers) {

        // Register defaults for all 3 domains

        // 1. Entity Logging (Console + Database + Email)
        register(AuditTypeEnum.entity_logging,
                findConsumers(allConsumers, AuditTypeEnum.entity_logging));

        // 2. Http Logging (Console + Database)
        register(AuditTypeEnum.http_logging,
                findConsumers(allConsumers, AuditTypeEnum.http_logging));

        // 3. Auditable (Console only)
        register(AuditTypeEnum.auditable,
                findConsumers(allConsumers, AuditTypeEnum.auditable));
    }

    /**
     * Constructor for Custom Configuration.
     * @param userConfig Map of AuditType -> List of Enabled Consumers (e.g. { entity_logging: [console, database] })
     */
    public AuditEventConsumerRegistry(
            List<AuditEventConsumer> allConsumers,
            Map<AuditTypeEnum, List<AuditConsumerEnum>> userConfig) {

        // The inner map here is whatever Collectors.toMap builds, not an EnumMap, so the order in
        // which consumers are called can differ from the default constructor.
        userConfig.forEach((type, enabledConsumers) -> {
            Map<AuditConsumerEnum, AuditEventConsumer> typeMap = allConsumers.stream()
                    .filter(c -> c.type() == type && enabledConsumers.contains(c.consumer()))
                    .collect(Collectors.toMap(AuditEventConsumer::consumer, c -> c));

            // If no consumer matches both the type and an enabled channel, the type gets no entry,
            // and dispatch then ignores events of that type.
            if (!typeMap.isEmpty()) {
                this.consumerMap.put(type, typeMap);
            }
        });
    }

    private List<AuditEventConsumer> findConsumers(List<AuditEventConsumer> consumers, AuditTypeEnum type) {
        return consumers.stream()
                .filter(c -> c.type().equals(type))
                .collect(Collectors.toList());
    }

    private void register(AuditTypeEnum type, List<AuditEventConsumer> consumerList) {
        // toMap throws IllegalStateException when two consumers of one type share a channel, so
        // construction fails rather than dropping one.
        Map<AuditConsumerEnum, AuditEventConsumer> map = consumerList.stream()
                .collect(Collectors.toMap(AuditEventConsumer::consumer, c -> c));

        for (Map.Entry<AuditConsumerEnum, AuditEventConsumer> entry : map.entrySet()) {
            // The inner EnumMap is created on the first entry only, so a type with no consumers
            // gets no entry; EnumMap keeps channels in enum declaration order.
            consumerMap.computeIfAbsent(type, t -> new EnumMap<>(AuditConsumerEnum.class)).put(entry.getKey(), entry.getValue());
        }
    }

    public void dispatch(AuditDto audit) {
        // An event with a null type also finds nothing, because EnumMap.get returns null for a
        // null key.
        Map<AuditConsumerEnum, AuditEventConsumer> typeConsumers = consumerMap.get(audit.getType());
        if (typeConsumers != null) {
            // An exception thrown by one consumer propagates here and skips the consumers after
            // it.
            typeConsumers.values().forEach(consumer -> consumer.consume(audit));
        }
    }

}
