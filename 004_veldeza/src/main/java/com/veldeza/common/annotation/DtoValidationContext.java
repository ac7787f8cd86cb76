/*
 * Holds the immutable set of validation groups active for one validation run. The engine and the
 * validators query it to decide which group-restricted annotations apply.
 */
package com.veldeza.common.annotation;

import java.util.Set;

public class DtoValidationContext {

    private final Set<Class<?>> activeGroups;

    // Costruttore
    public DtoValidationContext(Class<?>... groups) {
        // Set.of throws on a duplicate or null group. Passing no groups gives an empty set, so
        // only annotations without groups are checked.
        this.activeGroups = Set.of(groups);
    }   

    public boolean isInGroup(Class<?> group) {
        return activeGroups.contains(group);
    }

    public Set<Class<?>> getGroups() {
        return activeGroups;
    }

    public static DtoValidationContext creation() {
        return new DtoValidationContext(OnCreate.class);
    }

    public static DtoValidationContext update() {
        return new DtoValidationContext(OnUpdate.class);
    }

}
