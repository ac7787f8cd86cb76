/*
 * Lists report issue severities in the order ERROR, WARNING, INFO, which ordinal and compareTo
 * follow.
 */
package com.veldeza.amazon_api.enums;

public enum ReportIssueSeverityEnum { 
   ERROR,
   WARNING,
   INFO;
      
}
