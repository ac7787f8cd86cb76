// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.ArrayList;
import java.util.List;

public class IdList {

    private final List<String> id;

    public IdList() {
        this.id = new ArrayList<>();
    }

    public IdList(List<String> id) {
        this.id = new ArrayList<>(id);
    }

    public List<String> getId() {
        return id;
    }
}
