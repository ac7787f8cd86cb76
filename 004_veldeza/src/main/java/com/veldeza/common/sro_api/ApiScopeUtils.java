/*
 * Turns module permissions into API scope objects, and converts scope strings to and from those
 * objects. convertAclsToScopes walks every resource enum value and keeps the resource, or each
 * allowed level of it, whose required modules are present; build creates the objects. parseScopes
 * reads "resource" or "resource.level" strings, and expandScopes renders scopes back through
 * SroApiScope.toString. No state is kept between calls.
 */
package com.veldeza.common.sro_api;

import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ApiScopeUtils {
    public static List<SroApiScope> convertAclsToScopes(List<String> modules) {
        Set<ModuleEnum> moduleEnums = ModuleEnum.fromCodes(modules);
        return convertAclsToScopes(moduleEnums);
    }

    public static List<SroApiScope> convertAclsToScopes(Set<ModuleEnum> modules) {
        // Null or empty modules yield an immutable empty list without checking any resource.
        if (modules == null || modules.isEmpty()) return List.of();

        List<SroApiScope> scopes = new ArrayList<>();

        for (SroApiScopeResourceEnum resource : SroApiScopeResourceEnum.values()) {
            if (!resource.requiresLevel()) {
                // Resource non accetta livelli → controlliamo solo modules
                if (resource.hasRequiredModules(null, modules)) {
                    // For a resource without levels, build returns one scope with a null level
                    // whatever levels are passed.
                    scopes.addAll(build(resource, null));
                }
            } else {
                // Resource con livelli → controlliamo ciascun livello consentito
                for (SroApiScopeLevelEnum level : resource.getAllowedLevels()) {
                    if (resource.hasRequiredModules(level, modules)) {
                        // Passing a single level makes build return a one-element list for that
                        // level.
                        scopes.addAll(build(resource, level));
                    }
                }
            }
        }
        return scopes;
    }

    public static List<SroApiScope> parseScopes(List<String> scopeStrings) {
        List<SroApiScope> validScopes = new ArrayList<>();
        for (String scopeStr : scopeStrings) {
            // With three or more parts, a level-requiring resource falls into the all-levels
            // branch and a level-free resource ignores the suffix.
            String[] parts = scopeStr.split("\\.");
            SroApiScopeResourceEnum resource = SroApiScopeResourceEnum.fromName(parts[0]);
            if (resource == null) continue; // scope sconosciuto

            if (resource.requiresLevel()) {
                if (parts.length == 2) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown level name, so
                    // one bad level aborts the whole parse, while an unknown resource is only
                    // skipped.
                    SroApiScopeLevelEnum level = SroApiScopeLevelEnum.valueOf(parts[1]);
                    if (resource.getAllowedLevels().contains(level)) {
                        validScopes.add(new SroApiScope(resource, level));
                    } else {
                        throw new IllegalArgumentException("Level " + level + " not allowed for resource " + resource);
                    }
                } else {
                    // Solo risorsa senza livello → restituisci tutti i livelli consentiti
                    validScopes.addAll(resource.getAllowedLevels().stream()
                            .map(level -> new SroApiScope(resource, level))
                            .collect(Collectors.toList()));
                }
            } else {
                // Any level suffix on a resource without levels is dropped.
                validScopes.add(new SroApiScope(resource, null));
            }
        }
        return validScopes;
    }

    public static List<String> expandScopes(List<SroApiScope> scopes) {
        return scopes.stream().map(SroApiScope::toString).toList();
    }

    public static List<SroApiScope> build(SroApiScopeResourceEnum resource, SroApiScopeLevelEnum... levels) {
        if (!resource.requiresLevel()) {
            return List.of(new SroApiScope(resource, null));
        }

        // A null array or no levels means every allowed level of the resource; given levels are
        // used as passed, without checking them against the allowed set.
        SroApiScopeLevelEnum[] effectiveLevels = (levels == null || levels.length == 0)
                ? resource.getAllowedLevels().toArray(new SroApiScopeLevelEnum[0])
                : levels;

        return Arrays.stream(effectiveLevels)
                .map(level -> new SroApiScope(resource, level))
                .collect(Collectors.toList());
    }
}
