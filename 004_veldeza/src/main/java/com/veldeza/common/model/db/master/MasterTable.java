/*
 * Empty marker interface implemented by the master-table model classes.
 */
package com.veldeza.common.model.db.master;

public interface MasterTable {}
