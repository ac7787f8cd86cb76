/*
 * Carries a batch of listing bundles with settings for the whole batch (a channel-only marker, a
 * force-images switch, an optional update type, an ISO country map) and a country lookup. The
 * lookup is a LocCountryMap replaced wholesale by setLocCountryList; it indexes countries by
 * lowercase name, ISO codes and alternative names, and builds that index lazily on the first
 * query.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.veldeza.common.model.db.master.Loc_country;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ListingsBundle {
	public List<ListingBundle> listingBundles;
	public Boolean is_for_channel_only;
	public Map<String,String> countries_iso_2;
  private Boolean forceSendingImages = Boolean.FALSE;
  public enum UpdateType {
    FULL,
    LIGHT
  }
  /**
   * Starts empty, meaning neither FULL nor LIGHT was chosen.
   */
  private Optional<UpdateType> updatetType = Optional.empty();
 
	public List<ListingBundle> getListingBundles() {
		return listingBundles;
	}
	public void setListingBundles(List<ListingBundle> listingBundles) {
		this.listingBundles = listingBundles;
	}
	public Boolean getIs_for_channel_only() {
		return is_for_channel_only;
	}
	public void setIs_for_channel_only(Boolean is_for_channel_only) {
		this.is_for_channel_only = is_for_channel_only;
	}
	public Map<String, String> getCountries_iso_2() {
		return countries_iso_2;
	}
	public void setCountries_iso_2(Map<String, String> countries_iso_2) {
		this.countries_iso_2 = countries_iso_2;
	}
	

  public Boolean getForceSendingImages() {
    return forceSendingImages;
  }
  public void setForceSendingImages(Boolean forceSendingImages) {
    this.forceSendingImages = forceSendingImages;
  }
  public Optional<UpdateType> getUpdatetType() {
    return updatetType;
  }
  public void setUpdatetType(Optional<UpdateType> updatetType) {
    this.updatetType = updatetType;
  }
  public static class LocCountryMap {
    
    private Supplier<Map<String,Loc_country>> mapCountryNameOrIso2OrIso3ToLocCountry = null;
    
    public LocCountryMap(List<Loc_country> locCountryList) {
      
      if (locCountryList!= null && !locCountryList.isEmpty()) {
        // Memoized: the index is built once, on the first lookup, from the list as it is at that
        // moment, and is reused after that.
        mapCountryNameOrIso2OrIso3ToLocCountry = Suppliers.memoize(() -> {
          Map<String,Loc_country> res = new HashMap<>();
          for (Loc_country loc_country : locCountryList) {
            // A country with no name is skipped entirely, even if it has ISO codes, so it cannot
            // be found at all.
            if (Strings.isNullOrEmpty(loc_country.getName())) {
              continue;
            }
            // All keys share one map and a later put overwrites an earlier one, so if one
            // country's alternative name equals another's ISO code, the country listed later wins.
            res.put(loc_country.getName().toLowerCase().trim(), loc_country);
            if (!Strings.isNullOrEmpty(loc_country.getIso_alpha_2())) {
              res.put(loc_country.getIso_alpha_2().toLowerCase().trim(), loc_country);
            }
            if (!Strings.isNullOrEmpty(loc_country.getIso_alpha_3())) {
              res.put(loc_country.getIso_alpha_3().toLowerCase().trim(), loc_country);
            }
            // getAlternative_name must be non-null; only textual values are indexed, and their
            // JSON keys are ignored.
            Iterator<Map.Entry<String, JsonNode>> fieldsIterator = loc_country.getAlternative_name().fields();
            while (fieldsIterator.hasNext()) {
                JsonNode value = fieldsIterator.next().getValue();
                  if (value.isTextual()) {
                      res.put(value.asText().toLowerCase().trim(), loc_country);
                  }
            }
          }
          return res;
        });
      } else {
        // A null or empty list leaves no supplier, and every lookup then returns empty.
        mapCountryNameOrIso2OrIso3ToLocCountry = null;
      }
    }
    
    public Optional<Loc_country> getLocCountryFromNameOrIso2OrIso3(String name) {
      if (mapCountryNameOrIso2OrIso3ToLocCountry == null) {
        return Optional.empty();
      }
      if (name == null) {
        return Optional.empty();
      }
      // The query is normalized the same way as the keys, so " DE " finds a country whose ISO2 is
      // DE.
      String nameToLowercase = name.toLowerCase().trim();      
      if (mapCountryNameOrIso2OrIso3ToLocCountry.get().containsKey(nameToLowercase)) {
        return Optional.of(mapCountryNameOrIso2OrIso3ToLocCountry.get().get(nameToLowercase));
      }
      return Optional.empty();
    }
    
  }
  
  /**
   * Starts from an empty list, so lookups return empty until setLocCountryList is called.
   */
  private LocCountryMap locCountryMap = new LocCountryMap(List.of()); 
  
  public synchronized void setLocCountryList (List<Loc_country> locCountryList) {
    this.locCountryMap = new LocCountryMap(locCountryList);
  }
  
  public LocCountryMap getLocCountryMap() {
    return locCountryMap;
  }
}
