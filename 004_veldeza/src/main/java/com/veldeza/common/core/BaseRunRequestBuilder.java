/*
 * Holds the run_request columns that every request kind shares and assembles them in build(),
 * where the subclass's init adds its operation and its own arguments. The self-typed generic lets
 * each setter return the subclass through getThis, so chained calls keep the subclass methods
 * available. Arguments from addArgument are written before init runs, so init can overwrite a key
 * with the same name. Each build call creates a new Run_request stamped with the current time.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base of the fluent run request builders: holds the common run_request columns, and build() lets
 * the subclass set operation and arguments through init.
 */
public abstract class BaseRunRequestBuilder<T extends BaseRunRequestBuilder<T>> {

    private final Company company;
    private final String object_type;
    private final Collection<Long> object_ids;
    private String description = "";
    private Long idAccount = 0L;
    /**
     * Unless they are set, priority is 1 and status is PENDING.
     */
    private Integer priority = 1;
    private String status = Run_request.STATUS.PENDING;
    private boolean trace = false;
    private ObjectNode creationContext = null;
    private Long parentId = null;
    private final Map<String, Long> arguments = new LinkedHashMap<>();

    protected BaseRunRequestBuilder(Company company, String object_type, Collection<Long> object_ids) {
        this.company = company;
        this.object_type = object_type;
        this.object_ids = object_ids;
    }

    /**
     * Subclasses return this, which gives the fluent setters their subclass type.
     */
    protected abstract T getThis();

    /**
     * Sets operation and the builder's own arguments on the request.
     */
    protected abstract void init(Run_request ret);

    public Company getCompany() {
        return company;
    }

    public T description(String description) {
        this.description = description;
        return getThis();
    }

    public T idAccount(Long idAccount) {
        this.idAccount = idAccount;
        return getThis();
    }

    public T priority(int priority) {
        this.priority = priority;
        return getThis();
    }

    public T status(String status) {
        this.status = status;
        return getThis();
    }

    /**
     * A traced request runs with log level "trace".
     */
    public T trace(boolean trace) {
        this.trace = trace;
        return getThis();
    }

    public T addArgument(String key, Long value) {
        this.arguments.put(key, value);
        return getThis();
    }

    /**
     * The run request that created this one; stored under extra_info.parent_id when set.
     */
    public T parentId(Long parentId) {
        this.parentId = parentId;
        return getThis();
    }

    public boolean hasCreationContext() {
        return creationContext != null;
    }

    /**
     * Who and what created the request; stored under extra_info.creation_context.
     */
    public T setCreationContext(ObjectNode creationContext) {
        this.creationContext = creationContext;
        return getThis();
    }

    public Run_request build() {
        Run_request ret = new Run_request();
        ret.setRun_schedule(0L);
        // A null passed to idAccount is stored as account 0.
        ret.setAccount(idAccount == null ? 0L : idAccount);
        ret.setCompany(company.getId());
        ret.setObject_type(object_type);
        // Ids are joined by commas, so [3, 8] gives "3,8"; a null collection gives an empty
        // string.
        ret.setObject_ids(object_ids == null ? "" : object_ids.stream().map(Object::toString).collect(Collectors.joining(",")));
        ret.setStatus(status);
        ret.setDescription(description);
        ret.setPriority(priority);
        if (trace) {
            ret.setLog_level(Run_request.LOG_LEVEL.TRACE);
        }
        ObjectNode args = ret.getArguments();
        arguments.forEach(args::put);
        // init runs after the common arguments, so its keys win on a collision, and before
        // extra_info is handled, so any extra_info it sets is kept and extended.
        init(ret);
        if (creationContext != null || parentId != null) {
            // An existing extra_info node is extended in place; otherwise a new empty object is
            // made from the arguments node's factory.
            ObjectNode extraInfo = ret.getExtra_info() == null ? args.objectNode() : ret.getExtra_info();
            if (parentId != null) {
                extraInfo.put("parent_id", parentId);
            }
            if (creationContext != null) {
                extraInfo.set("creation_context", creationContext);
            }
            ret.setExtra_infoAsJsonNode(extraInfo);
        }
        // A single Date keeps created and modified equal.
        Date now = new Date();
        ret.setCreated(now);
        ret.setModified(now);
        return ret;
    }
}
