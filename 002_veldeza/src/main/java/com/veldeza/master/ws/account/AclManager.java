/*
 * Works out which modules an account may use and with what permission. getAllowedModules(Integer)
 * loads every Sr_module and keeps those whose least privilege is null or not above the given
 * level, and the role-name overload first maps a role string to that level.
 * getAllowedModules(Account) merges the base sets of the target account and of the session's own
 * account, then lays company-wide and account-specific Acl rows on top. isModuleAllowed is the
 * per-module test the filter uses, and isModuleAllowedByRole applies it to a role name.
 */
package com.veldeza.master.ws.account;

import com.veldeza.common.dto.AclDto;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.enums.RoleEnum;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Acl;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Sr_module;
import com.veldeza.company.ws.service.CompanyServiceService;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.Sr_moduleDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class AclManager {
	/**
	 * Log output from this class appears under the CompanyServiceService category name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CompanyServiceService.class.getName());

	@Autowired private SessionManager session;
	@Autowired private AclDAO aclDAO;
	@Autowired
	protected Sr_moduleDAO sr_moduleDAO;

	/**
	 * The result is keyed by module id, so each module appears once, and later steps overwrite
	 * earlier ones. If role defaults give module 7 "disabled", a company row gives it "read" and
	 * an account row gives it "write", the result holds "write".
	 */
	public List<AclDto> getAllowedModules(Account account){
		IAccount me = session.getAccount();
		Map<Long,AclDto> mapAcl = new HashMap<Long, AclDto>();
		
		//get Acl from sr_module least_privilege
		Map<String, Sr_module> validModules = this.getAllowedModules(account.getRole());
		// Each module reachable by the target's role starts as "disabled" until an Acl row sets a
		// permission.
		validModules.values().stream().forEach( m -> {
			if(!mapAcl.containsKey(m.getId())) {
				AclDto dto = new AclDto();
				dto.setSr_module(m.getId());
				dto.setPermission("disabled");
				mapAcl.put(dto.getSr_module(), dto);
			}   
		});
		
		//when editing another account, also include the modules allowed to me
		if(!me.getId().equals(account.getId())) {
			// Modules the caller's role reaches are added as "disabled" too, so the list covers
			// everything the caller could grant.
			validModules = this.getAllowedModules(me.getRole());
			validModules.values().stream().forEach( m -> {
				if(!mapAcl.containsKey(m.getId())) {
					AclDto dto = new AclDto();
					dto.setSr_module(m.getId());
					dto.setPermission("disabled");
					mapAcl.put(dto.getSr_module(), dto);
				}
			});
		}
		
		//get acl from company and account overrides
		Pagination pagination = new Pagination();
		pagination.setStart(-1l);
		pagination.setLimit(-1);
		
		
		MapSqlParameterSource rargs = new MapSqlParameterSource();
		rargs.addValue("account", account.getId());
		
		List<Acl> accountAcl = aclDAO.getAcls(rargs, pagination);

		MapSqlParameterSource rcargs = new MapSqlParameterSource();
		rcargs.addValue("company", account.getCompany());
		rcargs.addValue("account", null);
		
		List<Acl>  companyAcl  = aclDAO.getAcls(rcargs, pagination);
		
		// Company rows are applied before account rows, so an account row wins for the same
		// module. Rows for modules outside both role sets are still added, with their stored
		// permission.
		companyAcl.forEach( a -> {
			if(!mapAcl.containsKey(a.getSr_module())) {
				AclDto dto = new AclDto();
				dto.setSr_module(a.getSr_module());
				dto.setPermission(a.getPermission());
				mapAcl.put(dto.getSr_module(), dto);
			} else {
				mapAcl.get(a.getSr_module()).setPermission(a.getPermission());
			}
		});
		accountAcl.forEach( a -> {
			if(!mapAcl.containsKey(a.getSr_module())) {
				AclDto dto = new AclDto();
				dto.setSr_module(a.getSr_module());
				dto.setPermission(a.getPermission());
				mapAcl.put(dto.getSr_module(), dto);
			} else {
				mapAcl.get(a.getSr_module()).setPermission(a.getPermission());
			}
		});
		
		// The order of the list follows HashMap iteration and is not sorted.
		return new ArrayList<>(mapAcl.values());
	}

	
	
	/**
	 * A null or unknown role name makes valueOf throw, and the exception is swallowed, so the
	 * privilege level of RoleEnum.none is used.
	 */
	public Map<String, Sr_module> getAllowedModules(String accountRole){
		RoleEnum role = RoleEnum.none;
		try {
			role = RoleEnum.valueOf(accountRole);
		} catch(Exception e) {
			//unknown role keeps RoleEnum.none
		}

		return getAllowedModules(role.getPrivilegeLevel());
	}

	
	/**
	 * Modules are keyed by code, and Collectors.toMap throws IllegalStateException if two allowed
	 * modules share a code.
	 */
	public Map<String, Sr_module> getAllowedModules(Integer leastPrivilege){
		MapSqlParameterSource args = new MapSqlParameterSource();
		Pagination pagination = new Pagination();
		pagination.setStart(-1l);
		pagination.setLimit(-1);
		List<Sr_module> modules = sr_moduleDAO.getSr_modules(args, pagination, null);
		
		return modules.stream().filter( m -> {
			return isModuleAllowed(m, leastPrivilege);
		}).collect(Collectors.toMap(Sr_module::getCode, Function.identity())) ;      
	}
	/**
	 * A module with no least privilege is allowed for any role string, even null. One with a level
	 * is refused for a null or unknown role, and otherwise goes through isModuleAllowed.
	 */
	public boolean isModuleAllowedByRole(Sr_module module, String accountRole) {
		boolean ret = true;
		if(module.getLeast_privilege() != null) {
			ret = false;
			//only module without privilege is allowed for non identified
			try {
				RoleEnum role = RoleEnum.valueOf(accountRole);
				return isModuleAllowed(module, role.getPrivilegeLevel());
			} catch(Exception e) {
				return ret;
			}     
		}
		return ret;
	}
		
	/**
	 * A higher level grants more. A module needing 3 passes for level 5 and fails for level 2. A
	 * null leastPrivilege throws on unboxing when the module has a level.
	 */
	public boolean isModuleAllowed(Sr_module module, Integer leastPrivilege) {
		boolean ret = true;
		if(module.getLeast_privilege() != null) {
			ret = module.getLeast_privilege().intValue() <= leastPrivilege.intValue();
		}
		return ret;
	}
		
	/**
	 * Each call returns a new mutable list holding only sro_api.
	 */
	public Collection<ModuleEnum> getDefaultApiClientAcl(){
		List<ModuleEnum> acl = new ArrayList<>();
		acl.add(ModuleEnum.sro_api);
		return acl;
	}

}
