/*
 * Maps a JSON object of return and shipping-origin settings onto seven fields. An instance is
 * built empty, or from a JsonNode handed to ParsedEntity's constructor, and is then filled by
 * parse or by dummyValues with fixed values. parse reads each field from the JSON key spelled
 * exactly like the field, through ParsedEntity's static helpers, so keys and field names must stay
 * in step. Getters and setters pass the fields through with no checks.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

public class PolicySetting extends ParsedEntity {

  String marketplace_rule;
  String return_policy;
  /**
   * The only numeric field, read with parseInteger; the other six are strings.
   */
  Integer return_days;
  String shipped_from_description;
  String shipped_from_country;
  String item_note;
  String shipped_from_zip;
  
  public PolicySetting(){};
  
  public PolicySetting(JsonNode definition) {
    super(definition);
  }

  public String getShipped_from_zip() {
    return shipped_from_zip;
  }

  public void setShipped_from_zip(String shipped_from_zip) {
    this.shipped_from_zip = shipped_from_zip;
  }

  public String getMarketplace_rule() {
    return marketplace_rule;
  }

  public void setMarketplace_rule(String marketplace_rule) {
    this.marketplace_rule = marketplace_rule;
  }

  public String getReturn_policy() {
    return return_policy;
  }

  public void setReturn_policy(String return_policy) {
    this.return_policy = return_policy;
  }

  public Integer getReturn_days() {
    return return_days;
  }

  public void setReturn_days(Integer return_days) {
    this.return_days = return_days;
  }

  public String getShipped_from_description() {
    return shipped_from_description;
  }

  public void setShipped_from_description(String shipped_from_description) {
    this.shipped_from_description = shipped_from_description;
  }

  public String getShipped_from_country() {
    return shipped_from_country;
  }

  public void setShipped_from_country(String shipped_from_country) {
    this.shipped_from_country = shipped_from_country;
  }

  public String getItem_note() {
    return item_note;
  }

  public void setItem_note(String item_note) {
    this.item_note = item_note;
  }

  /**
   * A null node throws RuntimeException; any other node overwrites all seven fields, whatever they
   * held before.
   */
  @Override
  public void parse(JsonNode n) {
    if (null != n) {
      this.marketplace_rule = ParsedEntity.parseString(n, "marketplace_rule");
      this.item_note = ParsedEntity.parseString(n, "item_note");
      this.return_policy = ParsedEntity.parseString(n, "return_policy");
      this.shipped_from_country = ParsedEntity.parseString(n, "shipped_from_country");
      this.shipped_from_description = ParsedEntity.parseString(n, "shipped_from_description");
      this.return_days = ParsedEntity.parseInteger(n, "return_days");
      this.shipped_from_zip = ParsedEntity.parseString(n, "shipped_from_zip");
    } else {
      throw new RuntimeException("Input json node can't be null");
    }
  }
  
  /**
   * Sets every field to a fixed value: empty strings for rule, note and zip, 7 return days,
   * country code ITA, a one-line shipping description, and a return-policy text with <br> tags
   * between its lines.
   */
  public void dummyValues()
  {
    this.marketplace_rule="";
    this.return_policy="Regole Sulla Restituzione<br>"+
    "Come da Decreto leg/vo 22/05/1999 N.185 in materia di contratti a distanza per la tutela del consumatore.<br>"+
    "La restituzione va chiesta entro 5 giorni lavorativi:<br>"+
    "1. Non verrà rimborsato il costo del trasporto.<br>"+
    "2. Le spese di restituzione sono a carico del cliente.";          
    this.shipped_from_description="Nostro magazzino via Esempio 10, Cittadina";
    this.shipped_from_country="ITA";
    this.return_days=7;
    this.item_note="";     
    this.shipped_from_zip="";
  }
  
}
