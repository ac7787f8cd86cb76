package com.veldeza.common.model.db.core;

import com.veldeza.common.model.db.master.MasterTable;

/**
 * Row of sr_core_sync.company_qm_sync: the queue manager a company is synchronised on.
 */
public class Company_qm_sync implements MasterTable {

	/**
	 * This table implements only MasterTable. It has no modified date and no created date.
	 */
	private Long id = 0L;
	private String queue_manager_id = "";

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getQueue_manager_id() {
		return queue_manager_id;
	}

	public void setQueue_manager_id(String queue_manager_id) {
		this.queue_manager_id = queue_manager_id;
	}
}
