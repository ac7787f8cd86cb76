/*
 * Immutable request parameters for the b2bires origin: credentials, the company and catalog that
 * choose the cache folder, and the type that selects which export B2biresOriginSupplier produces.
 */
package com.veldeza.supplier.b2bires.origin;

import java.time.Duration;

public class B2biresOriginParams {
  private final String username;
  private final String password;
  private final String idCompany;
  private final String idCatalog;
  private final String type;
  
  public B2biresOriginParams(String username, String password, String idCompany, String idCatalog, String type) {
    super();
    this.username = username;
    this.password = password;
    this.idCompany = idCompany;
    this.idCatalog = idCatalog;
    this.type = type;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getIdCatalog() {
    return idCatalog;
  }

  public String getIdCompany() {
    return idCompany;
  }

  public String getType() {
    return type;
  }

  /**
   * Fixed two-hour lifetime passed as the cache duration for full exports; it does not depend on
   * any field.
   */
  public Duration getDuration() {
    return Duration.ofHours(2);
  }
  
}
