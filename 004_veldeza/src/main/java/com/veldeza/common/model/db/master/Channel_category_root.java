/*
 * Holds one master-table row that ties a channel to a category id and a type string, with a
 * free-form JSON object and created/modified dates. JSON arrives as text through setJson, which
 * parses it into an ObjectNode, and getJson creates an empty object on demand, so it never returns
 * null. The two nested records shape payloads for the two TYPE values: a dated backup of a
 * category list, and a download run bounded by start and end times, tied to request ids and
 * optionally carrying an error message.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZonedDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel_category_root implements MasterTable, WithIdAndModified {
    private static final Logger logger = LoggerFactory.getLogger(Channel_category_root.class);
    /**
     * Snapshot of a category list taken at backupTime. The time is written in UTC, and if the
     * mapper writes dates as numbers they come out in milliseconds rather than seconds with a
     * nanosecond fraction.
     */
    public record ChannelCategoryBackup(@JsonSerialize(using = ZonedDateTimeSerializer.class)
                                        @JsonFormat(timezone = "UTC",
                                                without = JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
                                        ZonedDateTime backupTime,
                                        List<Channel_category> channel_categories) {
    }

    /**
     * Result of one download run. Both times use the same UTC serialisation as backupTime, and
     * errorMessage is null when the record is built through the five-argument constructor.
     */
    public record ChannelCategoryDownloaded(@JsonSerialize(using = ZonedDateTimeSerializer.class)
                                            @JsonFormat(timezone = "UTC",
                                                    without = JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
                                            ZonedDateTime downloadStartTime,
                                            @JsonSerialize(using = ZonedDateTimeSerializer.class)
                                            @JsonFormat(timezone = "UTC",
                                                    without = JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
                                            ZonedDateTime downloadEndTime,
                                            Long idCompanyRunRequest,
                                            Long idRunRequest,
                                            List<Channel_category> channel_categories,
                                            String errorMessage) {
        /**
         * Shortcut for a run without an error: it delegates to the canonical constructor with
         * errorMessage set to null.
         */
        public ChannelCategoryDownloaded(ZonedDateTime downloadStartTime,
                                         ZonedDateTime downloadEndTime, Long idCompanyRunRequest, Long idRunRequest, List<Channel_category> channel_categories) {
            this(downloadStartTime, downloadEndTime, idCompanyRunRequest, idRunRequest, channel_categories, null);

        }
    }

    /**
     * String constants for the type field. Because setType interns its argument, a stored "backup"
     * or "downloaded" is the very same instance as these literals.
     */
    public static final class TYPE {
        public static final String BACKUP = "backup";
        public static final String DOWNLOADED = "downloaded";
    }

    /**
     * Has no default, so it stays null until setId runs, unlike channel, which starts at 0.
     */
    private Long id;
    private Long channel = 0l;
    private String type = "";
    private String category_id = "";
    private ObjectNode json = null;
    private java.util.Date created = null;
    private java.util.Date modified = null;

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getChannel() {
        return this.channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public ObjectNode getJson() {
        // Creates and keeps an empty object on first access. Edits made through the returned node
        // therefore land in this row's json.
        if (json == null) {
            json = JsonNodeFactory.instance.objectNode();
        }
        return json;
    }

    /**
     * Null or blank text such as "   " gives an empty object. Other text must parse as a JSON
     * object; an array like "[1]" fails too. A failure is logged and rethrown unchecked before the
     * assignment, so the previous json value stays in place.
     */
    public void setJson(String inJson) {

        if (inJson == null) {
            this.json = JsonNodeFactory.instance.objectNode();
            return;
        }
        if (inJson.isBlank()) {
            this.json = JsonNodeFactory.instance.objectNode();
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            this.json = mapper.readValue(inJson, ObjectNode.class);
        } catch (IOException e) {
            // The id is logged as it stands at call time, so it shows null if setId has not run
            // yet.
            logger.error("for id {} error during serialization of json value [{}]", this.getId(), inJson);
            throw new UncheckedIOException(e);

        }
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        // Null is stored as null rather than the empty-string default. Any other value is replaced
        // by its interned copy.
        if (type == null) {
            this.type = null;
        } else {
            this.type = type.intern();
        }

    }

    public String getCategory_id() {
        return this.category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public java.util.Date getCreated() {
        return this.created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    @Override
    public java.util.Date getModified() {
        return this.modified;
    }

    @Override
    public void setModified(java.util.Date modified) {
        this.modified = modified;
    }
}
