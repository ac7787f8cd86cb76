/*
 * Holds one statement of a catalog or catalog template, built from a JSON object and tagged with
 * the kind and id of its source. parseCatalogStatements walks a definition's "statements" array,
 * builds one instance per non-empty element, and returns them keyed by id in array order,
 * rejecting a missing or repeated id. parse copies each known key of the statement object into a
 * field, creating fresh url_options and fields_map maps and upper-casing the error level. The
 * remaining members are accessors over those fields, and a setter changes only its field without
 * re-reading the JSON.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A single statement of a catalog or a catalog template. A source can have more statements,
 * each identified by a unique id.
 */
public class CatalogStatement extends ParsedEntity {
  /**
   * Records which kind of source a statement came from; the constructor stores it as given and
   * parsing never reads it.
   */
  public enum SourceType {
    CATALOG_TEMPLATE,
    CATALOG;
  }

  /**
   * Known values for the "action" key; parse stores action exactly as found and never checks it
   * against these constants.
   */
  public static final class ACTION {
    public static final String NONE = "none";
    public static final String SQL = "sql";
    public static final String IMPORT_FILE = "import_file";
    public static final String EXECUTE = "execute";
  }

  public Long getSourceId() {
    return sourceId;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  private SourceType sourceType;
  private Long sourceId;

  public CatalogStatement(SourceType sourceType, Long sourceId, JsonNode definition) {
    super(definition);
    // Both source fields are assigned only after super(definition) returns, so any code that runs
    // inside the superclass constructor still sees them as null.
    this.sourceType = sourceType;
    this.sourceId = sourceId;
  }

  /**
   * These fields have no initializers, so field initialization cannot reset a value assigned while
   * the superclass constructor runs; each reference field stays null until parse or a setter
   * assigns it.
   */
  Integer id;
  List<String> statement_match;
  String action;
  String execute_before_bulk;
  String execute_before_url;
  String encoding;
  String url;
  String username;
  String password;
  String url_post_data;
  String fields_separator;
  String rows_separator;
  String text_qualifier;
  String decimal_separator;
  String thousand_separator;
  String catalog_category_separator;
  String url_image_separator;
  String bulk_table;
  String error_level;
  Long skip_rows;
  Boolean bulk_append;
  Boolean continue_on_error;
  Boolean enabled;
  Boolean bulk_table_is_temporary;
  Boolean finalize;
  Boolean bulk_abort;
  Boolean no_cache;
  Boolean clean_description;
  HashMap<String, Object> url_options;
  LinkedHashMap<String, String> fields_map; // keeps the order of the mapped fields
  List<String> bulk_sql;
  List<String> sql;



  public List<String> getStatement_match() {
    return statement_match;
  }

  public void setStatement_match(List<String> statement_match) {
    this.statement_match = statement_match;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getExecute_before_bulk() {
    return execute_before_bulk;
  }

  public void setExecute_before_bulk(String execute_before_bulk) {
    this.execute_before_bulk = execute_before_bulk;
  }

  public String getExecute_before_url() {
    return execute_before_url;
  }

  public void setExecute_before_url(String execute_before_url) {
    this.execute_before_url = execute_before_url;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getUrl_post_data() {
    return url_post_data;
  }

  public void setUrl_post_data(String url_post_data) {
    this.url_post_data = url_post_data;
  }

  public String getFields_separator() {
    return fields_separator;
  }

  public void setFields_separator(String fields_separator) {
    this.fields_separator = fields_separator;
  }

  public String getRows_separator() {
    return rows_separator;
  }

  public void setRows_separator(String rows_separator) {
    this.rows_separator = rows_separator;
  }

  public String getText_qualifier() {
    return text_qualifier;
  }

  public void setText_qualifier(String text_qualifier) {
    this.text_qualifier = text_qualifier;
  }

  public String getBulk_table() {
    return bulk_table;
  }

  public void setBulk_table(String bulk_table) {
    this.bulk_table = bulk_table;
  }

  public String getError_level() {
    return error_level;
  }

  public void setError_level(String error_level) {
    this.error_level = error_level;
  }

  public Long getSkip_rows() {
    return skip_rows;
  }

  public void setSkip_rows(Long skip_rows) {
    this.skip_rows = skip_rows;
  }

  public Boolean getBulk_append() {
    return bulk_append;
  }

  public void setBulk_append(Boolean bulk_append) {
    this.bulk_append = bulk_append;
  }

  public Boolean getContinue_on_error() {
    return continue_on_error;
  }

  public void setContinue_on_error(Boolean continue_on_error) {
    this.continue_on_error = continue_on_error;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public Boolean getBulk_table_is_temporary() {
    return bulk_table_is_temporary;
  }

  public void setBulk_table_is_temporary(Boolean bulk_table_is_temporary) {
    this.bulk_table_is_temporary = bulk_table_is_temporary;
  }

  /**
   * Returns the map held by this statement, not a copy, so changes the caller makes to it show up
   * here.
   */
  public HashMap<String, Object> getUrl_options() {
    return url_options;
  }

  public void setUrl_options(HashMap<String, Object> url_options) {
    this.url_options = url_options;
  }

  public LinkedHashMap<String, String> getFields_map() {
    return fields_map;
  }

  public void setFields_map(LinkedHashMap<String, String> fields_map) {
    this.fields_map = fields_map;
  }

  public List<String> getBulk_sql() {
    return bulk_sql;
  }

  public void setBulk_sql(List<String> bulk_sql) {
    this.bulk_sql = bulk_sql;
  }

  public List<String> getSql() {
    return sql;
  }

  public void setSql(List<String> sql) {
    this.sql = sql;
  }

  public Boolean getFinalize() {
    return finalize;
  }

  public void setFinalize(Boolean finalize) {
    this.finalize = finalize;
  }

  public Boolean getBulk_abort() {
    return bulk_abort;
  }

  public void setBulk_abort(Boolean bulk_abort) {
    this.bulk_abort = bulk_abort;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getDecimal_separator() {
    return decimal_separator;
  }

  public void setDecimal_separator(String decimal_separator) {
    this.decimal_separator = decimal_separator;
  }

  public String getThousand_separator() {
    return thousand_separator;
  }

  public void setThousand_separator(String thousand_separator) {
    this.thousand_separator = thousand_separator;
  }

  public Boolean getNo_cache() {
    return no_cache;
  }

  public void setNo_cache(Boolean no_cache) {
    this.no_cache = no_cache;
  }

  public Boolean getFinalize_category() {
    return finalize_category;
  }

  public void setFinalize_category(Boolean finalize_category) {
    this.finalize_category = finalize_category;
  }

  public Boolean getClean_description() {
    return clean_description;
  }

  public void setClean_description(Boolean clean_description) {
    this.clean_description = clean_description;
  }

  public List<String> getSkip_match_fields() {
    return skip_match_fields;
  }

  public String getCatalog_category_separator() {
    return catalog_category_separator;
  }

  public void setCatalog_category_separator(String catalog_category_separator) {
    this.catalog_category_separator = catalog_category_separator;
  }

  public String getUrl_image_separator() {
    return url_image_separator;
  }

  public void setUrl_image_separator(String url_image_separator) {
    this.url_image_separator = url_image_separator;
  }

  public void setSkip_match_fields(List<String> skip_match_fields) {
    this.skip_match_fields = skip_match_fields;
  }

  Boolean finalize_category;
  List<String> skip_match_fields;
  Boolean split_variations;
  Boolean allow_duplicated;

  /**
   * Filled from the JSON key "skip_unmapped_cols", which does not follow the camel-case field
   * name.
   */
  Boolean skipUnmappedCols;

  public Boolean getAllow_duplicated() {
    return allow_duplicated;
  }

  public void setAllow_duplicated(Boolean allow_duplicated) {
    this.allow_duplicated = allow_duplicated;
  }

  public Boolean getSkipUnmappedCols() {
    return skipUnmappedCols;
  }

  public void setSkipUnmappedCols(Boolean skipUnmpappedCols) {
    this.skipUnmappedCols = skipUnmpappedCols;
  }

  public Boolean getSplit_variations() {
    return split_variations;
  }

  public void setSplit_variations(Boolean split_variations) {
    this.split_variations = split_variations;
  }

  /**
   * Parses the "statements" array of a catalog definition into a map keyed by statement id.
   * Empty statements are skipped; a missing or duplicated id raises an error.
   */
  public static HashMap<Integer, CatalogStatement> parseCatalogStatements(SourceType sourceType,
      Long sourceId, JsonNode catalogDefinition) {
    // The map is declared as HashMap but created as a LinkedHashMap, so iterating the result
    // follows the order of the statements in the array.
    HashMap<Integer, CatalogStatement> ret = new LinkedHashMap<Integer, CatalogStatement>();

    // If "statements" is absent or is not an array, no error is raised and the method returns an
    // empty map.
    if (catalogDefinition.has("statements")
        && catalogDefinition.get("statements").isArray() == true) {

      Integer count = 0;

      for (JsonNode node : catalogDefinition.get("statements")) {
        // Only an empty object is skipped. A JSON null or an empty array has a different string
        // form and goes on to the constructor.
        if (node.isMissingNode() || node.toString().equals("{}")) {
          continue;
        }
        // count numbers only the elements that were not skipped, so error messages use that
        // position. Example: for [{}, {"id":1}, {"id":1}], the first element is skipped, the
        // second becomes #1 and is stored, and the third becomes #2 and fails as a duplicate of id
        // 1.
        count++;
        try {
          CatalogStatement stmt = new CatalogStatement(sourceType, sourceId, node);

          // Statements are keyed by id, so a statement without one cannot be stored and the whole
          // parse stops.
          if (stmt.getId() == null) {
            throw new RuntimeException(
                "Error parsing statement #" + count.toString() + ", missing statement.id");
          }

          // Keys are compared with Integer.equals, which compares by value. A repeated id throws
          // instead of overwriting, so the caller receives no partial map.
          if (ret.containsKey(stmt.getId()) == false) {
            ret.put(stmt.getId(), stmt);
          } else {
            throw new RuntimeException("Error parsing statement #" + count.toString()
                + ", duplicated statement.id: " + stmt.getId().toString());
          }

        } catch (RuntimeException ex) {
          // Only an exception of exactly RuntimeException, such as the two messages above, is
          // rethrown unchanged. Any subclass, for example a NullPointerException or
          // NumberFormatException from parsing, is wrapped with the statement number so the
          // failing element can be found. Checked exceptions are not caught here.
          if (ex.getClass().equals(RuntimeException.class)) {
            throw ex;
          } else {
            throw new RuntimeException("Error parsing statement #" + count.toString(), ex);
          }
        }

      }

    }

    return ret;
  }

  @Override
  public void parse(JsonNode definition) {
    // With a null definition nothing is assigned, so every field keeps its earlier value. On a new
    // instance that includes url_options and fields_map staying null and error_level not getting
    // its ERROR default.
    if (null != definition) {

      statement_match = parseStringArray(definition, "statement_match");

      id = parseInteger(definition, "id");
      action = parseString(definition, "action");
      execute_before_bulk = parseString(definition, "execute_before_bulk");
      execute_before_url = parseString(definition, "execute_before_url");
      encoding = parseString(definition, "encoding");
      url = parseString(definition, "url");

      // A new map replaces any earlier one on each parse. Without a "url_options" key the map
      // stays empty. With the key present, both "passive" and "security_protocol" entries are
      // always added, holding whatever the helpers return for a missing sub-key.
      url_options = new HashMap<String, Object>();

      if (definition.has("url_options")) {
        JsonNode n = definition.get("url_options");

        url_options.put("passive", parseBoolean(n, "passive"));
        url_options.put("security_protocol", parseString(n, "security_protocol"));
      }

      url_post_data = parseString(definition, "url_post_data");
      username = parseString(definition, "username");
      password = parseString(definition, "password");

      // Rebuilt on every parse. Entries are added in the order the node reports its fields, and
      // each value is stored as its asText form, so a number 3 becomes "3".
      fields_map = new LinkedHashMap<String, String>();
      if (definition.has("fields_map")) {
        JsonNode mapNode = definition.get("fields_map");
        Iterator<Map.Entry<String, JsonNode>> entries = mapNode.fields();

        while (entries.hasNext()) {
          Map.Entry<String, JsonNode> e = entries.next();
          fields_map.put(e.getKey(), e.getValue().asText());
        }
      }

      fields_separator = parseString(definition, "fields_separator");
      catalog_category_separator = parseString(definition, "catalog_category_separator");
      url_image_separator = parseString(definition, "url_image_separator");
      rows_separator = parseString(definition, "rows_separator");
      text_qualifier = parseString(definition, "text_qualifier");
      skip_rows = parseLong(definition, "skip_rows");
      no_cache = parseBoolean(definition, "no_cache"); // true to NOT cache the downloaded catalog

      bulk_append = parseBoolean(definition, "bulk_append");
      bulk_abort = parseBoolean(definition, "bulk_abort");
      bulk_table = parseString(definition, "bulk_table");
      bulk_table_is_temporary = parseBoolean(definition, "bulk_table_is_temporary");
      bulk_sql = parseStringArray(definition, "bulk_sql");
      sql = parseStringArray(definition, "sql");
      skip_match_fields = parseStringArray(definition, "skip_match_fields");
      finalize = parseBoolean(definition, "finalize");
      finalize_category = parseBoolean(definition, "finalize_category");
      // The value is upper-cased before the empty check below, so "warn" is stored as "WARN" and
      // an empty value ends up as "ERROR".
      error_level = parseString(definition, "error_level").toUpperCase();
      continue_on_error = parseBoolean(definition, "continue_on_error");
      enabled = parseBoolean(definition, "enabled");
      decimal_separator = parseString(definition, "decimal_separator");
      thousand_separator = parseString(definition, "thousand_separator");

      clean_description = parseBoolean(definition, "clean_description");

      split_variations = parseBoolean(definition, "split_variations");
      allow_duplicated = parseBoolean(definition, "allow_duplicated");
      skipUnmappedCols = parseBoolean(definition, "skip_unmapped_cols");

      // an empty error level defaults to ERROR
      if (error_level.equals("")) {
        error_level = "ERROR";
      }
    }
  }
}
