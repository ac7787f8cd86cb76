/*
 * Reads PrestaShop resources through a PrestashopRestClient, either listing all entities of a kind
 * or finding one by filter and creating it when absent. A ResourceDescriptor names the top-level
 * response key (resource) and the per-entity key (resourceName), and turns each entity JSON object
 * into T. Both loaders unwrap response[resource][resourceName], which may hold a single object or
 * an array. ResourceSearchAndCreate supplies the search filter and, only when nothing matches, the
 * creation payload. Failures are logged through driverLogger and rethrown.
 */
package com.veldeza.marketplace.prestashop.cache;

import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.marketplace.prestashop.PrestashopRestClient;

import java.util.List;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

class PrestashopResourceCache {

    protected final PrestashopRestClient restClient;
    protected final DriverLogger driverLogger;

    public PrestashopResourceCache(PrestashopRestClient restClient, DriverLogger driverLogger) {
        this.restClient = restClient;
        this.driverLogger = driverLogger;
    }

    /**
     * Declared as an inner, non-static class so extractLanguage can reach the enclosing
     * restClient; each instance therefore needs an enclosing PrestashopResourceCache.
     */
    public abstract class ResourceDescriptor<T> {
        private final String resource;
        private final String resourceName;

        public ResourceDescriptor(String resource, String resourceName) {
            this.resource = resource;
            this.resourceName = resourceName;
        }

        public String resource() {
            return resource;
        }

        public String resourceName() {
            return resourceName;
        }

        public abstract T create(JSONObject obj);

        /**
         * Sent as the "display" parameter by both loaders; subclasses may override it.
         */
        public String getSearchDisplay() {
            return "full";
        }

        /**
         * Prestashop does not return a string but an object for language
         */
        public String extractLanguage(JSONObject mpEntity) {
            // Object form: returns its "content", or "" when that key is missing.
            JSONObject nameL10n = mpEntity.optJSONObject("language");
            if (nameL10n != null) {
                if (nameL10n.has("content")) {
                    return nameL10n.getString("content");
                } else {
                    return "";
                }
            } else {
                // Sometimes Prestashop returns a multi-language attribute as an array
                String userLanguageId = restClient.getLanguageId();
                // Array form: picks the entry whose "id" equals the client's language id parsed as
                // an integer, e.g. an entry with id 2 matches language id "2"; a matched entry
                // without "content" yields "".
                JSONArray nameArray = mpEntity.optJSONArray("language");
                if (nameArray.length() == 0) {
                    // An empty array leaves no fallback entry, so it throws instead.
                    throw new RuntimeException("Unable to extract language from " + mpEntity);
                }
                for (int i = 0; i < nameArray.length(); i++) {
                    JSONObject name = nameArray.getJSONObject(i);
                    if (name.getInt("id") == Integer.valueOf(userLanguageId)) {
                        if (name.has("content")) {
                            return name.getString("content");
                        } else {
                            return "";
                        }
                    }
                }
                // When no id matches, the first entry is used, and its "content" must exist or
                // getString throws.
                JSONObject name = nameArray.getJSONObject(0);
                return name.getString("content");
            }
        }
    }

    /**
     * Callbacks for loadEntityFromPrestashop: fillFilter adds search criteria before the search,
     * and buildPayload is called only when the search returns nothing.
     */
    public interface ResourceSearchAndCreate {
        void fillFilter(JSONObject searchParams);

        JSONObject buildPayload();
    }

    /**
     * Searches for a single entity matching the filter; when none is found the entity is created.
     */
    protected <T> T loadEntityFromPrestashop(ResourceSearchAndCreate resourceSearchAndCreate, ResourceDescriptor<T> resourceDescriptor) {
        JSONObject params = new JSONObject();
        try {
            resourceSearchAndCreate.fillFilter(params);
            params.put("display", resourceDescriptor.getSearchDisplay());
            // Only one match is requested; if the node is still an array, its first element is
            // taken.
            params.put("limit", 1);
            JSONObject response = restClient.rest(resourceDescriptor.resource(), params);
            JSONObject attributeValue = null;
            // A missing resource key, a non-object node, a missing resourceName key or an empty
            // array each leave attributeValue null, which falls through to creation.
            if (response.has(resourceDescriptor.resource())) {
                JSONObject mpResponse = response.optJSONObject(resourceDescriptor.resource());
                if (mpResponse != null) {
                    if (mpResponse.has(resourceDescriptor.resourceName())) {
                        attributeValue = mpResponse.optJSONObject(resourceDescriptor.resourceName());
                        if (attributeValue == null) {
                            JSONArray multiAttributeValues = mpResponse.optJSONArray(resourceDescriptor.resourceName());
                            if (multiAttributeValues.length() == 0) {
                                attributeValue = null;
                            } else {
                                attributeValue = multiAttributeValues.getJSONObject(0);
                            }
                        }
                    }
                }
            }
            if (attributeValue != null) {
                return resourceDescriptor.create(attributeValue);
            }
        } catch (RuntimeException ex) {
            // Search failures are logged with their params and rethrown, so no creation is
            // attempted.
            driverLogger.error("exception while loading entity {} with params {}", new Object[]{resourceDescriptor.resource(), params});
            throw ex;
        }
        // we don't have the attribute, let's add it
        JSONObject createPayload = resourceSearchAndCreate.buildPayload();
        try {
            JSONObject payload = new JSONObject();
            // The body is wrapped as {resourceName: payload}, the same nesting the search response
            // uses.
            payload.put(resourceDescriptor.resourceName(), createPayload);
            // Passing null params with a payload body makes this the creation call; the response
            // must hold an object under resourceName, or getJSONObject throws and the error is
            // logged below.
            JSONObject mpResponse = restClient.rest(resourceDescriptor.resource(), null, payload);
            JSONObject attributeValue = mpResponse.getJSONObject(resourceDescriptor.resourceName());
            return resourceDescriptor.create(attributeValue);
        } catch (RestException re) {
            // REST failures add the HTTP error message to the log alongside the payload.
            driverLogger.error("Rest exception while creating entity {} with payload {}:\n{}", new Object[]{resourceDescriptor.resource(), createPayload, re.getHttpError().printAsHttpErrorMessage()});
            throw re;
        } catch (RuntimeException ex) {
            driverLogger.error("exception while creating entity {} with payload {}", new Object[]{resourceDescriptor.resource(), createPayload, ex});
            throw ex;
        }
    }

    public <T> List<T> getAllResource(ResourceDescriptor<T> resourceDescriptor) {
        JSONObject params = new JSONObject();
        // A single request with limit "999"; no paging is done here.
        params.put("limit", "999");
        params.put("display", resourceDescriptor.getSearchDisplay());

        String resource = resourceDescriptor.resource();
        JSONObject jsonResponse = restClient.rest(resource, params);
        // Each missing level returns an immutable empty list instead of throwing.
        if (!jsonResponse.has(resource))
            return List.of();
        JSONObject resourceNode = jsonResponse.optJSONObject(resource);
        if (resourceNode == null)
            return List.of();
        String resourceName = resourceDescriptor.resourceName();
        if (!resourceNode.has(resourceName))
            return List.of();
        JSONObject singleResourceInstance = resourceNode.optJSONObject(resourceName);
        // A lone entity comes back as an object rather than an array and is wrapped in a
        // one-element list.
        if (singleResourceInstance != null)
            return List.of(resourceDescriptor.create(singleResourceInstance));
        JSONArray jsonResourceInstances = resourceNode.getJSONArray(resourceName);
        if (jsonResourceInstances.length() == 0)
            return List.of();
        // Each array element is cast to JSONObject and converted by the descriptor; toList returns
        // an unmodifiable list.
        List<T> res = StreamSupport.stream(jsonResponse.getJSONObject(resource).getJSONArray(resourceName).spliterator(), false)
                .map(o -> (JSONObject) o)
                .map(o -> resourceDescriptor.create(o))
                .toList();
        return res;
    }
}
