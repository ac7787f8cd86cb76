/*
 * Holds one run request row as a mutable bean: owner ids, a source schedule id, target objects, a
 * status and exit code, runner details, timing dates, a log level, a pre-run link, and three JSON
 * columns. Setters for the enum-like texts (object_type, status, exit_code, operation, simulation,
 * log_level, pre_run_request_check) intern non-null values, so a stored value is the same pooled
 * instance as the matching constant. The JSON setters take text, give an empty object on blank or
 * "null" input, and log and fall back to an empty object when parsing or the object cast fails.
 * Because those logs include getId(), setting the id first keeps log lines meaningful. The nested
 * classes list the accepted texts, and OPERATION also exposes them as a list built by reflection
 * when the class initializes.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.core.ILogRunRequest;
import com.veldeza.common.model.core.IScheduledRunRequest;
import com.veldeza.common.model.db.WithIdAndModified;

import java.beans.Transient;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Run_request implements ILogRunRequest, IScheduledRunRequest, CompanyTable, WithIdAndModified {

    /**
     * Shared by the three JSON text setters to log input they could not read.
     */
    private static final Logger logger = LoggerFactory.getLogger(Run_request.class);

    /**
     * Text values for status, which starts at NONE. setStatus interns its argument but does not
     * check it against this list.
     */
    public static final class STATUS {
        public static final String NONE = "none";
        public static final String PENDING = "pending";
        public static final String FETCHING = "fetching";
        public static final String WORKING = "working";
        public static final String WAITING = "waiting";
        public static final String DONE = "done";
        public static final String CANCELLED = "cancelled";
        public static final String SUSPENDED = "suspended";
    }

    public static final class EXIT_CODE {
        public static final String NONE = "none";
        public static final String ERROR = "error";
        public static final String OK = "ok";
    }

    /**
     * Operation texts, also gathered into the operations list below. Adding a String constant here
     * adds it to that list with no other edit.
     */
    public static final class OPERATION {
        public static final String NONE = "none";
        public static final String ORDER_DOWNLOAD = "order_download";
        public static final String CATALOG_IMPORT = "catalog_import";
        public static final String LISTING_UPLOAD = "listing_upload";
        public static final String LISTING_DOWNLOAD = "listing_download";
        public static final String ORDER_UPLOAD = "order_upload";
        public static final String SYSTEM = "system";
        public static final String SCHEDULE_REBUILD = "schedule_rebuild";
        public static final String COMPANY_MAINTAINANCE = "company_maintainance";
        public static final String CATALOG_DELETE = "catalog_delete";
        public static final String LISTING_ACTION_UPDATE = "listing_action_update";

        /**
         * Filled once by the static block below with an unmodifiable list. Reads before that block
         * has run cannot happen from outside, since class initialization completes first.
         */
        public static List<String> operations;

        static {
            // Reflection walks every field declared in this nested class. The order follows
            // getDeclaredFields, which the JVM does not promise to match source order. The list
            // includes operations itself, but that field is still null while this block runs, so
            // the null check below drops it.
            Field[] fields = OPERATION.class.getDeclaredFields();
            List<String> res = new ArrayList<>(fields.length);
            for (int i = 0; i < fields.length; ++i) {
                // setAccessible lets get read each field whatever its modifier. For these static
                // fields the receiver passed to get is ignored, hence null.
                fields[i].setAccessible(true);
                Object op;
                try {
                    op = fields[i].get(null);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                // Keeps only String values. With the current constants that gives 11 entries, NONE
                // and SYSTEM included.
                if (op != null && op.getClass() == String.class) {
                    res.add(op.toString());
                }
            }
            // The wrapper makes add and remove calls on the returned list throw
            // UnsupportedOperationException, so every caller sees the same contents.
            operations = Collections.unmodifiableList(res);
        }

        public static List<String> getOperations() {
            return operations;
        }
    }

    /**
     * Text values for simulation, which starts at NONE. The setter interns its argument without
     * checking it against these.
     */
    public static final class SIMULATION {
        public static final String NONE = "none";
        public static final String MARKETPLACE = "marketplace";
    }

    /**
     * Text values for log_level, which getLog_level returns as stored.
     */
    public static final class LOG_LEVEL {
        public static final String NONE = "none";
        public static final String TRACE = "trace";
        public static final String DEBUG = "debug";
        public static final String ERROR = "error";
        public static final String WARNING = "warning";
        public static final String INFO = "info";
    }

    /**
     * Text values for pre_run_request_check, which starts at NONE. setPre_run_request_check
     * interns its argument but does not validate it.
     */
    public static final class PRE_RUN_REQUEST_CHECK {
        public static final String NONE = "none";
        public static final String ALL_OK = "all_ok";
        public static final String ANY_OK = "any_ok";
        public static final String ALL_ERROR = "all_error";
        public static final String ANY_ERROR = "any_error";
    }

    /**
     * Ids default to 0 and every enum-like text defaults to its class's NONE text. Free-text
     * fields start empty and dates start null.
     */
    private Long id = 0L;
    private Long account = 0L;
    private Long company = 0L;
    private Long run_schedule = 0L;
    private String object_ids = "";
    private String object_type = "";
    private String status = "none";
    private String message = "";
    private String description = "";
    private String exit_code = "none";
    private Integer crash = 0;
    private String operation = "none";
    /**
     * The three JSON fields start null. The arguments and driver_data getters create an empty
     * object on first read, but getExtra_info does not, so it returns null until one of its
     * setters runs.
     */
    private ObjectNode arguments = null;
    private ObjectNode driver_data = null;
    private Integer priority = 0;
    private String simulation = "none";
    private String runner = "";
    private String pid = "";
    private String run_command = "";
    private String run_log = "";
    private Date run_start = null;
    private Date run_end = null;
    private Date run_not_before = null;
    private String log_level = "none";
    private Date created = null;
    private Date modified = null;
    private String pre_run_request = "";
    private String pre_run_request_check = "none";
    private ObjectNode extra_info = null;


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

    public Long getRun_schedule() {
        return this.run_schedule;
    }

    public void setRun_schedule(Long _run_schedule) {
        this.run_schedule = _run_schedule;
    }

    public String getObject_ids() {
        return this.object_ids;
    }

    public void setObject_ids(String _object_ids) {
        this.object_ids = _object_ids;
    }

    public String getObject_type() {
        return this.object_type;
    }

    /**
     * intern swaps the stored string for the JVM's pooled copy. Equal values then share one
     * instance, the same object as the matching literal constant. Null is kept as null, because
     * calling intern on it would throw NullPointerException.
     */
    public void setObject_type(String _object_type) {
        if (_object_type == null) {
            this.object_type = null;
        } else {
            this.object_type = _object_type.intern();
        }
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    /**
     * Interned like object_type, with the same null handling. The status setter and the exit_code,
     * operation and later enum-like setters below follow this pattern.
     */
    public void setStatus(String _status) {
        if (_status == null) {
            this.status = null;
        } else {
            this.status = _status.intern();
        }
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String _message) {
        this.message = _message;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String _description) {
        this.description = _description;
    }

    @Override
    public String getExit_code() {
        return this.exit_code;
    }

    public void setExit_code(String _exit_code) {
        if (_exit_code == null) {
            this.exit_code = null;
        } else {
            this.exit_code = _exit_code.intern();
        }
    }

    public Integer getCrash() {
        return this.crash;
    }

    public void setCrash(Integer _crash) {
        this.crash = _crash;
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

    public ObjectNode getArguments() {
        // Creates an empty object on first read and keeps it, so edits to the returned node stay
        // on this request.
        if (arguments == null) {
            arguments = JsonNodeFactory.instance.objectNode();
        }
        return arguments;
    }

    @Transient
    public void setArgumentsAsObjectNode(final ObjectNode _arguments) {
        if (_arguments == null) {
            this.arguments = JsonNodeFactory.instance.objectNode();
        } else {
            if (!_arguments.isObject()) {
                throw new IllegalArgumentException("_arguments is not an object: " + _arguments.toString());
            }
            this.arguments = _arguments;
        }
    }

    public void setArguments(final String _arguments) {
        // Null, empty or whitespace-only text and the literal "null" all yield an empty object
        // without a parse.
        if (StringUtils.isBlank(_arguments) || _arguments.equals("null")) {
            this.arguments = JsonNodeFactory.instance.objectNode();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The cast accepts only a JSON object. For example, "[1,2]" parses to an array
                // node, the cast throws ClassCastException, and the catch below resets the field.
                this.arguments = (ObjectNode) mapper.readTree(_arguments);
            } catch (Exception e) {
                // Logs the id, the raw text and the stack trace. If setId has not run yet, the id
                // shows as 0.
                logger.error("error reading arguments for run_request {}: {}", getId(), _arguments, e);
                this.arguments = JsonNodeFactory.instance.objectNode();
            }
        }
    }

    public ObjectNode getDriver_data() {
        if (driver_data == null) {
            driver_data = JsonNodeFactory.instance.objectNode();
        }
        return this.driver_data;
    }

    public void setDriver_data(String _driver_data) {
        // Only null, "" and "null" short-circuit here, unlike the blank check in setArguments.
        // Whitespace-only text goes to the parser, and any parse or cast failure ends in the catch
        // with an empty object.
        if (_driver_data == null || _driver_data.equals("") || _driver_data.equals("null")) {
            this.driver_data = JsonNodeFactory.instance.objectNode();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                this.driver_data = (ObjectNode) mapper.readTree(_driver_data);
            } catch (Exception e) {
                logger.error("error setting run_request {} driver_data as: {}", getId(), _driver_data, e);
                this.driver_data = JsonNodeFactory.instance.objectNode();
            }
        }
    }

    public Integer getPriority() {
        return this.priority;
    }

    public void setPriority(Integer _priority) {
        this.priority = _priority;
    }

    public String getSimulation() {
        return this.simulation;
    }

    public void setSimulation(String _simulation) {
        if (_simulation == null) {
            this.simulation = null;
        } else {
            this.simulation = _simulation.intern();
        }
    }

    public String getRunner() {
        return this.runner;
    }

    public void setRunner(String _runner) {
        this.runner = _runner;
    }

    public String getPid() {
        return this.pid;
    }

    public void setPid(String _pid) {
        this.pid = _pid;
    }

    public String getRun_command() {
        return this.run_command;
    }

    public void setRun_command(String _run_command) {
        this.run_command = _run_command;
    }

    public String getRun_log() {
        return this.run_log;
    }

    public void setRun_log(String _run_log) {
        this.run_log = _run_log;
    }

    public java.util.Date getRun_start() {
        return this.run_start;
    }

    public void setRun_start(java.util.Date _run_start) {
        this.run_start = _run_start;
    }

    public java.util.Date getRun_end() {
        return this.run_end;
    }

    public void setRun_end(java.util.Date _run_end) {
        this.run_end = _run_end;
    }

    public java.util.Date getRun_not_before() {
        return this.run_not_before;
    }

    public void setRun_not_before(java.util.Date _run_not_before) {
        this.run_not_before = _run_not_before;
    }

    @Override
    public String getLog_level() {
        return this.log_level;
    }

    public void setLog_level(String _log_level) {
        if (_log_level == null) {
            this.log_level = null;
        } else {
            this.log_level = _log_level.intern();
        }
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

    public String getPre_run_request() {
        return this.pre_run_request;
    }

    public void setPre_run_request(String _pre_run_request) {
        this.pre_run_request = _pre_run_request;
    }

    public String getPre_run_request_check() {
        return this.pre_run_request_check;
    }

    public void setPre_run_request_check(String _pre_run_request_check) {
        if (_pre_run_request_check == null) {
            this.pre_run_request_check = null;
        } else {
            this.pre_run_request_check = _pre_run_request_check.intern();
        }
    }

    public ObjectNode getExtra_info() {
        // Has no lazy default, so this returns null until setExtra_info or setExtra_infoAsJsonNode
        // has run.
        return extra_info;
    }

    public void setExtra_info(final String extraInfoAsString) {
        // Follows the same blank and "null" rule as setArguments, and the cast below again admits
        // only JSON objects.
        if (StringUtils.isBlank(extraInfoAsString) || extraInfoAsString.equals("null")) {
            extra_info = JsonNodeFactory.instance.objectNode();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                extra_info = (ObjectNode) mapper.readTree(extraInfoAsString);
            } catch (Exception e) {
                logger.error("error setting run_request {} extra_info as: {}", getId(), extraInfoAsString, e);
                extra_info = JsonNodeFactory.instance.objectNode();
            }
        }
    }

    /**
     * Stores the given node by reference, so later changes the caller makes to it show up here.
     * Null becomes an empty object.
     */
    public void setExtra_infoAsJsonNode(final ObjectNode extraInfoAsJsonNode) {
        if (extraInfoAsJsonNode == null) {
            this.extra_info = JsonNodeFactory.instance.objectNode();
        } else {
            this.extra_info = extraInfoAsJsonNode;
        }
    }
}
