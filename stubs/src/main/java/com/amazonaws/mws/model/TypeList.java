// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.ArrayList;
import java.util.List;

public class TypeList {

    private final List<String> type = new ArrayList<>();

    public List<String> getType() {
        return type;
    }
}
