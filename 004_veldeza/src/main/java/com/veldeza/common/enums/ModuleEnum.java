/*
 * Module codes are the constant names themselves, so renaming a constant changes which stored code
 * it matches.
 */
package com.veldeza.common.enums;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Application modules granted through ACLs; the code is the sr_module code.
 */
public enum ModuleEnum {
	base_account,
	manage_company,
	manage_account,
	pre_sales,
	post_sales,
	courier,
	billing,
	suppliers,
	export_products,
	api_products,
	sro_api,
	mp_all,
	mp_ewc;

	public String getCode() {
		return name();
	}

	/**
	 * Exact, case-sensitive match on the name; a null or unknown code returns null.
	 */
	public static ModuleEnum fromCode(String code) {
		for (ModuleEnum m : values()) {
			if (m.getCode().equals(code)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Unknown codes are skipped.
	 */
	public static Set<ModuleEnum> fromCodes(Collection<String> codes) {
		// EnumSet keeps declaration order and drops duplicate codes; a null collection gives an
		// empty set.
		Set<ModuleEnum> ret = EnumSet.noneOf(ModuleEnum.class);
		if (codes != null) {
			for (String code : codes) {
				ModuleEnum m = fromCode(code);
				if (m != null) {
					ret.add(m);
				}
			}
		}
		return ret;
	}
}
