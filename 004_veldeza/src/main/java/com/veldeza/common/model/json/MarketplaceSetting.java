/*
 * Jackson-bound marketplace settings holding an access token object and web-service URLs keyed by
 * UrlType. Each class reads and writes snake_case names, skips unknown fields on input and leaves
 * null fields out of the JSON; Lombok generates the getters and setters.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategies.SnakeCaseStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_NULL)
@JsonNaming(SnakeCaseStrategy.class)
@Getter
@Setter
public class MarketplaceSetting {

    private SettingAccessToken accessToken;
    private WsParameters ws;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(Include.NON_NULL)
    @JsonNaming(SnakeCaseStrategy.class)
    @Getter
    @Setter
    public static class SettingAccessTokenExtraInfo {
        private String expiration;
        private String token;
        private Boolean requested;
        private Boolean enabled;
        private List<HistoryRecord<String>> history;

        public void addHistory(HistoryRecord<String> record) {
            // The history list is created only with the first record, so a setting with no history
            // has null here and the field is left out of its JSON.
            if (history == null) {
                history = new ArrayList<>();
            }
            history.add(record);
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(Include.NON_NULL)
    @JsonNaming(SnakeCaseStrategy.class)
    @Getter
    @Setter
    public static class WsParameters {
        /**
         * Map keys are UrlType constants, written and read by their exact lowercase names such as
         * orders or inventory.
         */
        private Map<UrlType, String> urls;

        public enum UrlType {
            orders,
            offers,
            products,
            categories,
            inventory,
            settings,
            service;
        }
    }

}
