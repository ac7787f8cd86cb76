/*
 * Holds the settings one courier driver runs with: the company courier record, the Qapla API key,
 * sandbox, debug and async session values, and the list of fields to hide. initDefaults reads the
 * courier's definition entries into a map keyed by setting name. It takes the API key and the
 * hidden-field list from that map, and throws when no API key results. The two-argument
 * constructor runs this at once. The no-argument constructor leaves it to the caller, so until
 * then the map and the hidden list stay null.
 */
package com.veldeza.courier;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.company.Company_courier;

import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CourierDriverBundle {
    private String driverName;
    private Company_courier companyCourier;
    private String qaplaApiKey = "";
    private Boolean sandbox = false;
    /**
     * Non-empty while an async operation is pending; CourierLauncher repeats its call for as long
     * as this holds data.
     */
    private String asyncSessionData = "";
    private Boolean debugMode = Boolean.valueOf(true);
    /**
     * Filled by initDefaults with only the entries whose key starts with this courier's prefix,
     * keyed by the full key.
     */
    Map<String, JsonNode> mapCompanyCourierDefinitions = null;
    private List<String> hiddenFields = null;


    public CourierDriverBundle() {
    }

    public CourierDriverBundle(Company_courier companyCourier, String qaplaApiKey) {
        setCompanyCourier(companyCourier);
        setQaplaApiKey(qaplaApiKey);
        initDefaults();
    }


    /**
     * For courier code "BRT" the prefix is "courier-setting-brt", so the API key is read from
     * "courier-setting-brt-qapla-private_api_key". The company courier and its code must be set
     * first, since the prefix is built outside the try block.
     */
    public void initDefaults() {
        String qualifiedKey = "courier-setting-"+getCompanyCourier().getCode().toLowerCase();
        try {
            // Keeps entries whose value has non-empty text or is a non-empty array or object. A
            // duplicate key makes Collectors.toMap throw; that, like any other failure here, is
            // caught and leaves the map as it was, so no setting is read.
            mapCompanyCourierDefinitions = StreamSupport
                    .stream(Spliterators.spliteratorUnknownSize(getCompanyCourier().getDefinition().iterator(), Spliterator.ORDERED), false)
                    .filter(e -> e.has("key") && e.get("key").asText().startsWith(qualifiedKey) &&
                            e.has("value") && (!e.get("value").asText("").equals("") || !e.get("value").isEmpty()))
                    .collect(Collectors.toMap(e -> e.path("key").asText(""), Function.identity()));
        }catch(Exception e){}


        JsonNode entry = null;

        if(mapCompanyCourierDefinitions!=null){

            entry = mapCompanyCourierDefinitions.get(qualifiedKey+"-qapla-private_api_key");
            if (entry != null && !entry.get("value").asText("").equals("")) {
                setQaplaApiKey(entry.get("value").asText());
            }
            String settingKey = qualifiedKey+"-other-section-hide_fields";
            entry = mapCompanyCourierDefinitions.get(settingKey);
            if (entry != null && StringUtils.isNotBlank(entry.get("value").asText(""))) {
                String value = entry.get("value").asText();
                // A value of "a, b ,c" gives [a, b, c]; isFieldHidden then matches exactly and
                // case-sensitively.
                hiddenFields = Stream.of(value.split(",")).map(String::trim).collect(Collectors.toList());
            }


        }

        if(StringUtils.isEmpty(getQaplaApiKey())){
            throw new RuntimeException("Courier driver unknown or not configured: " + getCompanyCourier().getCode() + ". Please check the courier settings.");
        }
        setDriverName("Qapla");

    }

    public Company_courier getCompanyCourier() {
        return companyCourier;
    }

    public void setCompanyCourier(Company_courier companyCourier) {
        this.companyCourier = companyCourier;
    }

    public String getQaplaApiKey() {
        return qaplaApiKey;
    }

    public void setQaplaApiKey(String qaplaApiKey) {
        this.qaplaApiKey = qaplaApiKey;
    }

    public Boolean getSandbox() {
        return sandbox;
    }

    public void setSandbox(Boolean sandbox) {
        this.sandbox = sandbox;
    }


    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
    public String getAsyncSessionData() {
        return asyncSessionData;
    }

    public void setAsyncSessionData(String asyncSessionData) {
        this.asyncSessionData = asyncSessionData;
    }

    public Boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(Boolean debugMode) {
        this.debugMode = debugMode;
    }

    public Map<String, JsonNode> getMapCompanyCourierDefinitions() {
        return mapCompanyCourierDefinitions;
    }

    public void setMapCompanyCourierDefinitions( Map<String, JsonNode> mapCompanyCourierDefinitions) {
        this.mapCompanyCourierDefinitions = mapCompanyCourierDefinitions;
    }

    public boolean isFieldHidden(String field) {
        return CollectionUtils.isNotEmpty(hiddenFields) && hiddenFields.contains(field);
    }
}
