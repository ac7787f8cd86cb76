/*
 * Describes how one setting field behaves: whether it is enabled, whether it is read-only, its
 * default value, and whether a blank value is allowed.
 */
package com.veldeza.common.model.json;

public class FieldSettingConstraint {
		
		public FieldSettingConstraint(){
			this.enabled = false;
			this.readonly = false;
			this.defaultValue = null;
			this.allowBlank = true;
		}
		public FieldSettingConstraint(Boolean enabled, Boolean readOnly, Object defaultValue, Boolean allowBlank){
			this.enabled = enabled;
			this.readonly = readOnly;
			this.defaultValue = defaultValue;
			this.allowBlank = allowBlank;
		}
		/**
		 * Unlike the other constructors, this one leaves allowBlank null.
		 */
		public FieldSettingConstraint(Boolean enabled, Boolean readOnly, Object defaultValue){
			this.enabled = enabled;
			this.readonly = readOnly;
			this.defaultValue = defaultValue;
		}
		public Boolean enabled;
		public Boolean readonly;
		public Boolean allowBlank;
		public Object defaultValue;	
	}
