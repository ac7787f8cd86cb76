/*
 * Links a partner id to a profile id and carries a PartnerProfileSetting object, which setSetting
 * fills from a JSON string and getSetting hands out as a Jackson ObjectNode. The setting is
 * transient, so Java serialization goes through writeObject and readObject. They carry it as one
 * JSON string written after the default fields, and both must handle the fields and that string in
 * the same order.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.json.PartnerProfileSetting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class Partner_profile extends EntityBase implements Serializable, MasterTable {

    private Long partner;
    private Long profile;
    /**
     * Created lazily: getSetting and _settingAsPOJO both replace null with a default
     * PartnerProfileSetting, so callers of those two never see null, even after
     * _settingAsPOJO(null).
     */
    private transient PartnerProfileSetting setting;

    public ObjectNode getSetting() {
        if (setting == null) {
            setting = new PartnerProfileSetting();
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // A new tree is built from the POJO on each call, so edits to the returned node do not
            // reach the stored setting; if conversion throws, an empty object is returned instead.
            return mapper.convertValue(setting, ObjectNode.class);
        } catch (Exception ex) {
            return mapper.createObjectNode();
        }
    }

    public void setSetting(String inSetting) {
        if (StringUtils.isBlank(inSetting)) {
            setting = new PartnerProfileSetting();
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Unreadable JSON falls back to defaults without logging, the same as blank input.
            setting = mapper.readValue(inSetting, PartnerProfileSetting.class);
        } catch (IOException e) {
            setting = new PartnerProfileSetting();
        }
    }

    public PartnerProfileSetting _settingAsPOJO() {
        if (setting == null) {
            setting = new PartnerProfileSetting();
        }
        return setting;
    }

    public void _settingAsPOJO(PartnerProfileSetting setting) {
        this.setting = setting;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ObjectMapper mapper = new ObjectMapper();
        // writeUTF limits the encoded string to 65535 bytes, so a larger setting fails
        // serialization with UTFDataFormatException.
        out.writeUTF(mapper.writeValueAsString(getSetting()));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        ObjectMapper mapper = new ObjectMapper();
        setting = mapper.readValue(in.readUTF(), PartnerProfileSetting.class);
    }





    public Long getPartner() {
        return partner;
    }

    public void setPartner(Long partner) {
        this.partner = partner;
    }

    public Long getProfile() {
        return profile;
    }

    public void setProfile(Long profile) {
        this.profile = profile;
    }
}
