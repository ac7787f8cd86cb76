/*
 * Holds the parameters for library product calls: ASIN and EAN lists, a catalog id, a language and
 * an insert flag, mapped to snake_case JSON with null fields omitted.
 */
package com.veldeza.common.sro_api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.veldeza.common.model.db.company.BooleanDeserializer;
import com.veldeza.common.model.json.ListToStringSerializer;
import com.veldeza.common.model.json.StringToListDeserializer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiLibraryProductParams {

  /**
   * NON_EMPTY drops the key for a null or empty list; otherwise ListToStringSerializer writes the
   * list as a single string, and StringToListDeserializer reads it back into a list.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonSerialize(using = ListToStringSerializer.class)
  @JsonDeserialize(using = StringToListDeserializer.class)
  private List<String> asin;

  /**
   * Uses the same single-string mapping and empty-list omission as asin.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonSerialize(using = ListToStringSerializer.class)
  @JsonDeserialize(using = StringToListDeserializer.class)
  private List<String> ean;

  @Getter
  @Setter
  private Long catalog;

  @Getter
  @Setter
  private String lang;

  /**
   * Read through BooleanDeserializer and written under the key library_insert.
   */
  @Getter
  @Setter
  @JsonDeserialize(using = BooleanDeserializer.class)
  private Boolean libraryInsert;

  public void setAsin(List<String> asin) {
    this.asin = asin;
  }

  public void setEan(List<String> ean) {
    this.ean = ean;
  }

  public List<String> getAsin() {
    return asin;
  }

  public List<String> getEan() {
    return ean;
  }
}
