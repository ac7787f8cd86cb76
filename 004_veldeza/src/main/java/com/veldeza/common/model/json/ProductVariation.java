package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.model.db.company.Product;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * One variation of a product, keyed by sku and by its attribute map (for example size=M,
 * color=red).
 */
public class ProductVariation extends ParsedEntity {

  String sku;
  String ean;
  String asin;
  String mpn;
  String isbn;
  String title;
  String url_image;
  String url_image_attribute;
  Double price;
  Double price_base;
  Double marketplace_fee;
  Integer quantity;
  Double weight;
  Map<String, String> attributes;

  public ProductVariation() {
  }

  public ProductVariation(JsonNode definition) {
    super(definition);
  }

  public String getSku() {
    return sku;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public String getEan() {
    return ean;
  }

  public void setEan(String ean) {
    this.ean = ean;
  }

  public String getMpn() {
    return mpn;
  }

  public void setMpn(String mpn) {
    this.mpn = mpn;
  }

  public String getIsbn() {
    return isbn;
  }

  public void setIsbn(String isbn) {
    this.isbn = isbn;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getUrl_image() {
    return url_image;
  }

  public void setUrl_image(String url_image) {
    this.url_image = url_image;
  }

  /**
   * An empty string, unlike null, means "pick one": the first key of attributes is returned, so
   * with a HashMap which key comes first is not fixed; null is returned unchanged.
   */
  public String getUrl_image_attribute() {
    String ret = url_image_attribute;

    if (ret != null && ret.equals("")) {
      //url_image_attribute empty, but which variation attribute can be used as image tumbnail?
      // Assume first one!
      if (attributes != null && attributes.size() > 0) {
        //entry of map not support index access
        for (String k : attributes.keySet()) {
          ret = k;
          break;
        }
      }

    }

    return ret;
  }

  public void setUrl_image_attribute(String url_image_attribute) {
    this.url_image_attribute = url_image_attribute;
  }

  public Double getPrice() {
    return price;
  }

  public void setPrice(Double price) {
    this.price = price;
  }

  public Double getPrice_base() {
    return this.price_base;
  }

  public void setPrice_base(Double price_base) {
    this.price_base = price_base;
  }

  public Integer getQuantity() {
    return quantity;
  }

  public void setQuantity(Integer quantity) {
    this.quantity = quantity;
  }

  public Double getWeight() {
    return weight;
  }

  public void setWeight(Double weight) {
    this.weight = weight;
  }

  /**
   * Creates the map lazily so callers, including merge and readAttributeValue_bySimilarName, never
   * see null here.
   */
  public Map<String, String> getAttributes() {
    if (this.attributes == null) {
      this.attributes = new HashMap<String, String>();
    }
    return this.attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public Double getMarketplace_fee() {
    return marketplace_fee;
  }

  public void setMarketplace_fee(Double marketplace_fee) {
    this.marketplace_fee = marketplace_fee;
  }

  public String getAsin() {
    return asin;
  }

  public void setAsin(String asin) {
    this.asin = asin;
  }

  /**
   * merge the information from source list into the dest list if they have the same set of attribute names;
   * source variations not found in dest are appended with quantity 0.
   * If one of the parameters is null, dest is returned unchanged
   * @param source the list of product to append
   * @param dest the list of the product to update
   * @return the dest list, possibly extended
   *
   */
  public static List<ProductVariation> merge(List<ProductVariation> source, List<ProductVariation> dest) {
    if (null == source || null == dest) {
      return dest;
    }

    List<String> source_attributes = new ArrayList<String>();
    for (ProductVariation _v : source) {
      Map<String, String> _attr = _v.getAttributes();
      for (Entry<String, String> _kv : _attr.entrySet()) {
        if (!source_attributes.contains(_kv.getKey())) {
          source_attributes.add(_kv.getKey());
        }
      }
    }
    List<String> dest_attributes = new ArrayList<String>();
    for (ProductVariation _v : dest) {
      Map<String, String> _attr = _v.getAttributes();
      for (Entry<String, String> _kv : _attr.entrySet()) {
        if (!dest_attributes.contains(_kv.getKey())) {
          dest_attributes.add(_kv.getKey());
        }
      }
    }

    //merge only when both lists use the same attribute names
    Boolean same_attrs = new HashSet<>(source_attributes).equals(new HashSet<>(dest_attributes));
    if (same_attrs) {

      //iterate on each product of the source (_v) list and verify if exists in dest
      List<ProductVariation> replaced_var = new ArrayList<ProductVariation>();
      // A source variation matches a dest one when every source attribute has an equal value in
      // dest; dest may hold extra keys. An empty source map matches the first dest entry.
      for (ProductVariation _v : source) {
        boolean found = false;
        for (ProductVariation v : dest) {
          boolean same_attr = true;
          Map<String, String> attr = v.getAttributes();
          Map<String, String> _attr = _v.getAttributes();
          if (null != attr && null != _attr) {
            for (Entry<String, String> _kv : _attr.entrySet()) {
              if (!attr.containsKey(_kv.getKey()) || !(attr.get(_kv.getKey()).equals(_kv.getValue()))) {
                same_attr = false;
              }
            }
          }
          if (same_attr) {
            found = true;
            break;
          } else {
            //if the current element (v) has the same sku of the element to append (_v), do not append it to keep only one element with that sku
                        if (v.getSku().equalsIgnoreCase(_v.getSku())) {
              replaced_var.add(_v);
          }
          }
        }
        //save the not present variation in dest set as out stock
        if (!found && !replaced_var.contains(_v)) {
          // This mutates the source object itself, which then becomes shared with dest.
          _v.setQuantity(0);
          dest.add(_v);
        }
        
      }
    }
    return dest;
  }

  @Override
  public void parse(JsonNode n) {
    // Array nodes are rejected so parseVariations can skip them inside a list; the check comes
    // before the null check, which null passes.
    if (n instanceof ArrayNode) {
      throw new IllegalArgumentException("Input must be a json node");
    }
    if (null != n) {      
      this.sku = ParsedEntity.parseString(n, "sku");
      this.ean = ParsedEntity.parseString(n, "ean");
      this.asin = ParsedEntity.parseString(n, "asin");
      this.mpn = ParsedEntity.parseString(n, "mpn");
      this.isbn = ParsedEntity.parseString(n, "isbn");
      this.title = ParsedEntity.parseString(n, "title");      
      this.url_image = ParsedEntity.parseString(n, "url_image");
      this.url_image_attribute = ParsedEntity.parseString(n, "url_image_attribute");
      this.price = ParsedEntity.parseDouble(n, "price");
      this.price_base = ParsedEntity.parseDouble(n, "price_base");
      this.marketplace_fee = ParsedEntity.parseDouble(n, "marketplace_fee");
      this.quantity = ParsedEntity.parseInteger(n, "quantity");
      this.weight = ParsedEntity.parseDouble(n, "weight");
      this.attributes = ParsedEntity.parseStringMap(n, "attributes");
    } else {
      throw new RuntimeException("Input json node can't be null");
    }
  }

  /**
   * retrieve the list of variation from a json
   *
   * @param definition the json string that contains the list of variations
   */
  public static List<ProductVariation> parseVariations(JsonNode definition) {
    List<ProductVariation> ret = new ArrayList<ProductVariation>();
    if ((definition != null) && (!definition.toString().equals("{}"))) {
      if (definition instanceof ArrayNode) {
        for (JsonNode jsonNode : definition) {
          try {
            ProductVariation p = new ProductVariation(jsonNode);
            ret.add(p);
          } catch (IllegalArgumentException iae) {
            //not legit elements of the list, ignore
          }
        }
      } else {
        //its json catalog as fallback
        ret.add(new ProductVariation(definition));
      }
    }
    return ret;
  }
  
  /**
   * Serializes through the getters, so url_image_attribute is written as resolved by
   * getUrl_image_attribute, not as stored.
   */
  public static String unparseVariations(List<ProductVariation> variations) {
    try {
      ObjectMapper mapper = new ObjectMapper();
      return mapper.writeValueAsString(variations);
    } catch (IOException ioe) {
      throw new java.io.UncheckedIOException(ioe);
    }
  }
  
  public void dummyValues()
  {
    this.sku="";
    this.ean="";
    this.asin="";
    this.mpn="";
    this.isbn="";
    this.title="";
    this.url_image="";
    this.url_image_attribute="";
    this.price = 0.0;
    this.price_base = 0.0;    
    this.quantity = 1;
    this.weight = 0.0;    
    this.marketplace_fee = 0.0;
    this.attributes = new HashMap<String, String>();
  }
  
  /**
   * Prefixes each sku with the catalog, for example catalog 12 and sku "AB" give "12_AB"; the
   * empty case returns an immutable list, the other a mutable one.
   */
  public static List<ProductVariation> parseVariationsAndAddCatalogToSku(Product p)
  {
    List<ProductVariation> variations = ProductVariation.parseVariations(p.getVariations());
    if (variations.size() == 0)
      return List.of();
    
    for (var pv: variations) {
            pv.setSku(p.getCatalog().toString()+"_"+pv.getSku());
    }
    return variations;
  }

  /**
   * Reads from attributes the value of the key that is the same or begins with or contains the passed key, otherwise returns {@code _default}
   * @param key Key to read
   * @param _default default value if the key is not found
   * @return Attribute value if key found, {@code _default} otherwise
   */
  public String readAttributeValue_bySimilarName(String key, String _default)
  {    
        Map<String, String> res = this.getAttributes();        

        if (res.isEmpty())
        {
          return _default;
        }
        else{
          if (res.containsKey(key.toLowerCase()))
          {
            return res.get(key.toLowerCase());
          }
          else
          {
            for(Entry<String,String> e : res.entrySet()){
              if (e.getKey().toLowerCase().startsWith(key.toLowerCase()))
              {
                return e.getValue();
              }
            }
            for(Entry<String,String> e : res.entrySet()){
              if (e.getKey().toLowerCase().contains(key.toLowerCase()))
              {
                return e.getValue();
              }
            }

            return _default;
          }          
        }        
    }

}
