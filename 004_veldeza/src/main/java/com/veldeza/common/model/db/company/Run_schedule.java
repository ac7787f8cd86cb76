/*
 * Holds one run schedule row as a mutable bean: owner ids, target objects, an enabled value, the
 * operation and object type as interned text, a priority, two JSON objects (arguments and
 * run_when), and the last run time. Unlike Run_request, the JSON setters here do not fall back on
 * bad input. Null or empty text gives an empty object, but unparsable text or any JSON value other
 * than an object throws a RuntimeException naming the id. The nested OPERATION class holds a
 * hand-written, immutable set of operation texts, each also present in Run_request.OPERATION.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

public class Run_schedule implements CompanyTable, WithIdAndModified {
    private Long id = 0L;
    private Long account = 0L;
    private Long company = 0L;
    private String object_ids = "";
    /**
     * Starts at 0. The setter stores any Integer, null included.
     */
    private Integer enabled = 0;
    private String object_type = "";
    private String operation = "none";
    private ObjectNode arguments = null;
    private Integer priority = 0;
    private ObjectNode run_when = null;
    /**
     * Null until set, so a schedule that has never run reports no last run time.
     */
    private Date run_last = null;
    private Date created = null;
    private Date modified = null;


    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long _id) {
        this.id = _id;
    }

    public Long getAccount() {
        return this.account;
    }

    public void setAccount(Long _account) {
        this.account = _account;
    }

    public Long getCompany() {
        return this.company;
    }

    public void setCompany(Long _company) {
        this.company = _company;
    }

    public String getObject_ids() {
        return this.object_ids;
    }

    public void setObject_ids(String _object_ids) {
        this.object_ids = _object_ids;
    }

    public Integer getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Integer _enabled) {
        this.enabled = _enabled;
    }

    public String getObject_type() {
        return this.object_type;
    }

    public void setObject_type(String _object_type) {
        // Interns non-null text so equal values share the pooled instance. Null is kept, because
        // intern on null would throw. setOperation below does the same.
        if (_object_type == null) {
            this.object_type = null;
        } else {
            this.object_type = _object_type.intern();
        }
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String _operation) {
        if (_operation == null) {
            this.operation = null;
        } else {
            this.operation = _operation.intern();
        }
    }

    /**
     * Declared to return JsonNode, though the field only ever holds an ObjectNode or null. On
     * first read null is replaced by an empty object, which is then kept.
     */
    public JsonNode getArguments() {
        if (arguments == null) {
            arguments = JsonNodeFactory.instance.objectNode();
        }
        return arguments;
    }

    public void setArguments(final String _arguments) {
        // Only null and "" mean empty. The literal "null" parses to a NullNode, which is not an
        // ObjectNode, so it throws below rather than giving an empty object.
        if (_arguments == null || _arguments.equals("")) {
            this.arguments = JsonNodeFactory.instance.objectNode();
        } else {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode actualObj = mapper.readTree(_arguments);
                // The pattern match keeps only JSON objects. An array such as "[1,2]" reaches the
                // else branch and throws, and the previous arguments value stays in place because
                // no assignment happened.
                if (actualObj instanceof ObjectNode objectNode) {
                    this.arguments = objectNode;
                } else {
                    throw new RuntimeException("Error for run_schedule " + getId() + " arguments. It's not an object node");
                }
            } catch (IOException e) {
                throw new RuntimeException("Error for run_schedule " + getId() + " arguments", e);
            }
        }
    }

    public Integer getPriority() {
        return this.priority;
    }

    public void setPriority(Integer _priority) {
        this.priority = _priority;
    }

    public JsonNode getRun_when() {
        // Creates an empty object on first read and keeps it, as getArguments does.
        if (run_when == null) {
            run_when = JsonNodeFactory.instance.objectNode();
        }
        return run_when;
    }

    public void setRun_when(final String _run_when) {
        // Same rules as setArguments: null or "" gives an empty object, and text that fails to
        // parse or is not an object throws with the id.
        if (_run_when == null || _run_when.equals("")) {
            this.run_when = JsonNodeFactory.instance.objectNode();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode actualObj = mapper.readTree(_run_when);
                if (actualObj instanceof ObjectNode objectNode) {
                    this.run_when = objectNode;
                } else {
                    throw new RuntimeException("Error for run_schedule " + getId() + " run_when. It's not an object node");
                }
            } catch (IOException e) {
                throw new RuntimeException("Error for run_schedule " + getId() + " run_when", e);
            }
        }
    }

    public java.util.Date getRun_last() {
        return this.run_last;
    }

    public void setRun_last(java.util.Date _run_last) {
        this.run_last = _run_last;
    }

    public java.util.Date getCreated() {
        return this.created;
    }

    public void setCreated(java.util.Date _created) {
        this.created = _created;
    }

    @Override
    public java.util.Date getModified() {
        return this.modified;
    }

    @Override
    public void setModified(java.util.Date _modified) {
        this.modified = _modified;
    }


    /**
     * Operation texts listed for schedules. setOperation does not check against them. The set is
     * written out by hand, so a new constant must also be added to ALL_OPERATION.
     */
    public static final class OPERATION {
        public static final String NONE = "none";
        public static final String ORDER_DOWNLOAD = "order_download";
        public static final String CATALOG_IMPORT = "catalog_import";
        public static final String LISTING_UPLOAD = "listing_upload";
        public static final String LISTING_DOWNLOAD = "listing_download";
        public static final String ORDER_UPLOAD = "order_upload";
        public static final String COMPANY_MAINTAINANCE = "company_maintainance";

        /**
         * Set.of builds an immutable set and throws IllegalArgumentException on a duplicate
         * element, so listing one constant twice would fail class initialization. Its iteration
         * order is unspecified.
         */
        private static Set<String> ALL_OPERATION = Set.of(NONE,
                ORDER_DOWNLOAD,
                CATALOG_IMPORT,
                LISTING_UPLOAD,
                LISTING_DOWNLOAD,
                ORDER_UPLOAD,
                COMPANY_MAINTAINANCE);

        /**
         * Returns the shared immutable set itself. add and remove calls on it throw
         * UnsupportedOperationException.
         */
        public static Set<String> getAllOperation() {
            return ALL_OPERATION;
        }
    }

}
