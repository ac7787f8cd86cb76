package com.veldeza.common.catalog;

/**
 * Holds only shared setting keys and run request names used by the b2bhub sku optimization; it
 * declares no methods.
 */
public interface B2BHubSkuOptimization {


  /** Catalog setting where you store your prefix */
  public static final String SKU_PREFIX_CATALOG_SETTING = "b2bhub_sku_prefix";

  /** Catalog setting where store the prefix used for optimization */
  public static final String SKU_PREFIX_OPTIMIZED_CATALOG_SETTING = "b2bhub_sku_prefix_optimized";

  /** The action you use for the execution of the b2bhub sku optimization */
  public static final String SKU_OPTIMIZATION_RUNREQUEST_ACTION = "b2bhub_sku_optimization";

  /** Run request argument that marks the master */
  public static final String ISMASTER_RUNREQUEST_ARGUMENT = "master";


}
