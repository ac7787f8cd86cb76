package com.veldeza.common.enums;

/**
 * Account roles; a module is allowed when its least privilege is at most the role's level.
 */
public enum RoleEnum {
	/**
	 * Levels rise with declaration order, from 0 for none to 3 for admin.
	 */
	none(0),
	user(1),
	maintainer(2),
	admin(3);

	private final Integer privilegeLevel;

	RoleEnum(Integer privilegeLevel) {
		this.privilegeLevel = privilegeLevel;
	}

	public Integer getPrivilegeLevel() {
		return privilegeLevel;
	}
}
