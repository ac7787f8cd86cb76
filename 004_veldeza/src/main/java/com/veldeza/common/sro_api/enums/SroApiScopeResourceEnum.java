/*
 * Defines the API scope resources, each with its allowed levels, a mandatory flag and the customer
 * modules it requires per level. A scope string is the resource alone when the resource has no
 * levels, or resource.level otherwise, and that one rule drives building, validation and the
 * mandatory and optional scope lists. Module requirements sit in a map keyed by level, or by null
 * for a resource-wide requirement, which only auth uses.
 */
package com.veldeza.common.sro_api.enums;

import com.veldeza.common.enums.ModuleEnum;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum SroApiScopeResourceEnum {

  // Auth resources
  auth("auth",
          EnumSet.noneOf(SroApiScopeLevelEnum.class),
          true,
          createRequiredMap(new AbstractMap.SimpleEntry<>(null, Set.of(ModuleEnum.sro_api)))
  ),

  // Products
  products("products",
          EnumSet.of(SroApiScopeLevelEnum.read, SroApiScopeLevelEnum.write),
          false,
          Map.of(
                  SroApiScopeLevelEnum.read, Set.of(ModuleEnum.sro_api, ModuleEnum.pre_sales, ModuleEnum.export_products),
                  SroApiScopeLevelEnum.write, Set.of(ModuleEnum.sro_api, ModuleEnum.pre_sales, ModuleEnum.api_products)
          )
  ),

  // Shops (solo read)
  shops("shops",
          EnumSet.of(SroApiScopeLevelEnum.read),
          false,
          Map.of(
                  SroApiScopeLevelEnum.read, Set.of(ModuleEnum.sro_api, ModuleEnum.pre_sales)
          )
  ),

  // Orders
  orders("orders",
          EnumSet.of(SroApiScopeLevelEnum.read, SroApiScopeLevelEnum.write),
          false,
          Map.of(
                  SroApiScopeLevelEnum.read, Set.of(ModuleEnum.sro_api, ModuleEnum.post_sales),
                  SroApiScopeLevelEnum.write, Set.of(ModuleEnum.sro_api, ModuleEnum.post_sales)
          )
  ),

  // Catalog Suppliers (solo read)
  catalog_suppliers("catalog_suppliers",
          EnumSet.of(SroApiScopeLevelEnum.read),
          false,
          Map.of(
                  SroApiScopeLevelEnum.read, Set.of(ModuleEnum.sro_api, ModuleEnum.post_sales)
          )
  );

  // ============ Metodi helper ============

  public boolean hasRequiredModules(SroApiScopeLevelEnum level, Set<ModuleEnum> customerModules) {
    // A missing or empty entry yields false, and auth has only a null-keyed entry, so any non-null
    // level gives false for auth. A null level on the leveled resources throws, because their
    // Map.of maps reject null lookups.
    Set<ModuleEnum> required = requiredAclsByLevel.get(level);
    return required != null && !required.isEmpty() && customerModules.containsAll(required);
  }

  // Metodo statico per ottenere moduli richiesti
  public static Set<ModuleEnum> getRequiredAcls(SroApiScopeResourceEnum resource, SroApiScopeLevelEnum level) {
    // The level must be non-null for leveled resources, since their Map.of maps throw on
    // get(null).
    Set<ModuleEnum> required = resource.getRequiredAclsByLevel().get(level);
    if (required == null) {
      // Copying into a HashMap lets get(null) run on a Map.of map without throwing. For example,
      // auth with read finds no entry and falls back to {sro_api}, while shops with write finds
      // neither and returns an empty set.
      required = new HashMap<>(resource.getRequiredAclsByLevel()).get(null); // fallback a resource-level
    }
    return required != null ? required : Set.of();
  }

  public static String buildScope(SroApiScopeResourceEnum resource, SroApiScopeLevelEnum level) {
    // The level is ignored when the resource has no levels, and it is never checked against
    // allowedLevels, so shops with write still yields shops.write.
    if (!resource.requiresLevel()) {
      return resource.getResource(); // es: "auth"
    }
    return resource.getResource() + "." + level.name(); // es: "products.read"
  }

  public static Set<String> buildScopes(SroApiScopeResourceEnum resource, SroApiScopeLevelEnum[] levels) {
    // Levels are ignored for auth, even when null.
    if (!resource.requiresLevel()) {
      return Set.of(resource.getResource()); // risorse senza livelli (es: "auth")
    }
    if (levels == null || levels.length == 0) {
      throw new IllegalArgumentException("Resource " + resource + " requires at least one level");
    }
    // The LinkedHashSet keeps input order and collapses repeats, so read, write, read gives
    // products.read and products.write.
    return Arrays.stream(levels)
            .map(level -> buildScope(resource, level))
            .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public boolean isLevelAllowed(SroApiScopeLevelEnum level) {
    return allowedLevels.contains(level);
  }

  public boolean isScopeAllowed(String scope) {
    // This is an exact string match: shops accepts only shops.read, and auth accepts only auth.
    if (!requiresLevel()) {
      return scope.equals(resource);
    }
    return allowedLevels.stream()
            .anyMatch(level -> scope.equals(buildScope(this, level)));
  }

  public boolean requiresLevel() {
    // An empty allowedLevels set is what marks a resource as having no levels.
    return !allowedLevels.isEmpty();
  }

  public static SroApiScopeResourceEnum fromName(String resource) {
    // Matches on the scope string, not the constant name, and returns null when nothing matches.
    return Stream.of(SroApiScopeResourceEnum.values()).filter(a -> a.resource.equals(resource)).findFirst().orElse(null);
  }

  public static List<String> getMandatoryScopesAsString() {
    // With the constants defined here this yields [auth], and Stream.toList makes the list
    // unmodifiable.
    return Stream.of(values())
            .filter(SroApiScopeResourceEnum::isMandatory)
            .flatMap((resource) -> {
              if (resource.requiresLevel()) {
                return resource.allowedLevels.stream().map((level) -> {
                  return buildScope(resource, level);
                });
              } else {
                return Stream.of(resource.getResource());
              }
            }).toList();
  }

  public static List<String> getOptionalScopesAsString() {
    // Follows declaration order and EnumSet order, giving products.read, products.write,
    // shops.read, orders.read, orders.write and catalog_suppliers.read.
    return Stream.of(values())
            .filter(resource -> !resource.isMandatory())
            .flatMap((resource) -> {
              if (resource.requiresLevel()) {
                return resource.allowedLevels.stream().map((level) ->
                        buildScope(resource, level)
                );
              } else {
                return Stream.of(resource.getResource());
              }
            }).toList();
  }

  // Campi dell'enum
  private final String resource;
  private final Set<SroApiScopeLevelEnum> allowedLevels;
  private final boolean mandatory;
  /**
   * A null key holds a resource-wide requirement, and a null map becomes an empty map at
   * construction.
   */
  private final Map<SroApiScopeLevelEnum, Set<ModuleEnum>> requiredAclsByLevel;  // Dettaglio livello

  // Constructor
  SroApiScopeResourceEnum(String resource, Set<SroApiScopeLevelEnum> allowedLevels,
                          boolean mandatory, Map<SroApiScopeLevelEnum, Set<ModuleEnum>> requiredAclsByLevel) {
    this.resource = resource;
    this.allowedLevels = allowedLevels;
    this.mandatory = mandatory;
    this.requiredAclsByLevel = requiredAclsByLevel != null ? requiredAclsByLevel : Map.of();
  }

  // Helper per creare mappa da elementi
  @SafeVarargs
  private static Map<SroApiScopeLevelEnum, Set<ModuleEnum>> createRequiredMap(
          Map.Entry<SroApiScopeLevelEnum, Set<ModuleEnum>>... entries) {
    // A HashMap is used because Map.of rejects the null key that auth needs; a null entries array
    // gives an empty map.
    Map<SroApiScopeLevelEnum, Set<ModuleEnum>> map = new HashMap<>();
    if (entries != null) {
      for (Map.Entry<SroApiScopeLevelEnum, Set<ModuleEnum>> e : entries) {
        map.put(e.getKey(), e.getValue());
      }
    }
    return map;
  }
}
