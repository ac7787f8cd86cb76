/*
 * Recursive key/value tree: value holds any JSON fragment and children nests further nodes. Keys
 * use the field names unchanged, and null fields are omitted.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SettingNode {
  private String key;
  private JsonNode value;
  private List<SettingNode> children;
}
