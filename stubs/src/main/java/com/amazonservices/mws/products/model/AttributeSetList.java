// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import com.amazonservices.mws.client.MwsXml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Attribute sets kept as XML, e.g. ns2:ItemAttributes.
 */
public class AttributeSetList {

    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    /**
     * Each attribute set as its XML text, keyed by its local name.
     */
    public String toJSON() {
        JSONObject res = new JSONObject();
        for (Element e : any) {
            String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
            if (!res.has(name)) {
                res.put(name, MwsXml.toString(e));
            }
        }
        return res.toString();
    }
}
