/*
 * Copies user account data in both directions between the API user object and the two stored user
 * entity types. The toAPIInstance overloads read either entity into a new or caller-supplied API
 * object. The toDBOInstance overloads build a fresh entity from either the API object or a
 * SystemUser and fill in a default account type. The updateDBOIntance overloads merge an API
 * object into an existing entity. Each pair of overloads applies the same field rules, so a rule
 * changed in one should be matched in its twin.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.manager.dbo.KrfUser;

import java.util.Calendar;
import java.util.Objects;

public class ConverterSystemuser extends ConverterBase<GlamSystemuser, SogSystemUser>{
	
	/**
	 * Fills base when one is given, otherwise a new object; any field this method does not set
	 * keeps whatever base already held. The active flag is never left null, because a null stored
	 * value becomes false. The password token is copied only when a change is required, so for
	 * other users the result keeps base's token, or has none for a new object.
	 */
	@Override
	public SogSystemUser toAPIInstance(GlamSystemuser user, SogSystemUser base) {
		SogSystemUser sysUser = null;
		if(base == null){
			sysUser = new SogSystemUser();
		}else{
			sysUser = base;
		}
		
		sysUser.setUserId(user.getUsrId());
		sysUser.setUserName(user.getUsrUsername());
		sysUser.setFirstName(user.getUsrFirstname());
		sysUser.setLastName(user.getUsrLastname());
		sysUser.setCellNo(user.getUsrContactCellNo());
		sysUser.setWorkNo(user.getUsrContactWorkNo());
		sysUser.setEmail(user.getUsrContactEmail());
		sysUser.setLastLogin(user.getUsrLastLogin());
		
		if(user.getUsrIsActive() == null){
			sysUser.setIsActive(false);
		}else{
			sysUser.setIsActive(user.getUsrIsActive());
		}
		sysUser.setEmailUnsafe(user.isEmailUnsafe());
		sysUser.setEmailSiteInspection(user.isEmailSiteInspection());
		sysUser.setAccountType(user.getAccountType());
		
		sysUser.setPasswordChangeRequired(user.getPasswordChangeRequired());
		if(user.getPasswordChangeRequired()){
			sysUser.setPasswordToken(user.getPasswordChangeToken());
		}
		return sysUser;
	}
	
	/**
	 * Same mapping as the GlamSystemuser overload, applied to a KrfUser; the account type and
	 * email flag setters run in a different order but give the same result.
	 */
	public SogSystemUser toAPIInstance(KrfUser user, SogSystemUser base) {
		SogSystemUser sysUser = null;
		if(base == null){
			sysUser = new SogSystemUser();
		} else {
			sysUser = base;
		}
		
		sysUser.setUserId(user.getUsrId());
		sysUser.setUserName(user.getUsrUsername());
		sysUser.setFirstName(user.getUsrFirstname());
		sysUser.setLastName(user.getUsrLastname());
		sysUser.setCellNo(user.getUsrContactCellNo());
		sysUser.setWorkNo(user.getUsrContactWorkNo());
		sysUser.setEmail(user.getUsrContactEmail());
		sysUser.setLastLogin(user.getUsrLastLogin());
		
		if(user.getUsrIsActive() == null){
			sysUser.setIsActive(false);
		} else{
			sysUser.setIsActive(user.getUsrIsActive());
		}
		
		sysUser.setAccountType(user.getAccountType());
		sysUser.setEmailUnsafe(user.isEmailUnsafe());
		sysUser.setEmailSiteInspection(user.isEmailSiteInspection());
		
		sysUser.setPasswordChangeRequired(user.getPasswordChangeRequired());
		if(user.getPasswordChangeRequired()){
			sysUser.setPasswordToken(user.getPasswordChangeToken());
		}
		return sysUser;
	}

	@Override
	public GlamSystemuser toDBOInstance(SogSystemUser keyholder){
		// Builds a new entity with no user id, active flag or last-login time set, so those keep
		// the entity's defaults. The password is copied exactly as the API object carries it.
		GlamSystemuser systemUser = new GlamSystemuser();
		systemUser.setUsrUsername(keyholder.getUserName());
		systemUser.setUsrPassword(keyholder.getPassword());
		systemUser.setUsrFirstname(keyholder.getFirstName());
		systemUser.setUsrLastname(keyholder.getLastName());
		systemUser.setUsrContactCellNo(keyholder.getCellNo());
		systemUser.setUsrContactWorkNo(keyholder.getWorkNo());
		systemUser.setUsrContactEmail(keyholder.getEmail());
		
		// A missing account type falls back to INTERNAL, so an entity built here never stores a
		// null type.
		if(keyholder.getAccountType() != null){
			systemUser.setAccountType(keyholder.getAccountType());
		}else{
			systemUser.setAccountType(SystemUser.eAccountType.INTERNAL);
		}
		
		return systemUser;
	}
	
	/**
	 * Same mapping for a SystemUser source, with the same INTERNAL default for the account type.
	 */
	public GlamSystemuser toDBOInstance(SystemUser keyholder){
		GlamSystemuser systemUser = new GlamSystemuser();
		systemUser.setUsrUsername(keyholder.getUserName());
		systemUser.setUsrPassword(keyholder.getPassword());
		systemUser.setUsrFirstname(keyholder.getFirstName());
		systemUser.setUsrLastname(keyholder.getLastName());
		systemUser.setUsrContactCellNo(keyholder.getCellNo());
		systemUser.setUsrContactWorkNo(keyholder.getWorkNo());
		systemUser.setUsrContactEmail(keyholder.getEmail());
		
		if(keyholder.getAccountType() != null){
			systemUser.setAccountType(keyholder.getAccountType());
		}else{
			systemUser.setAccountType(SystemUser.eAccountType.INTERNAL);
		}
		
		return systemUser;
	}

	/**
	 * Merges an API edit into a loaded entity; username and password are never touched here.
	 */
	@Override
	public void updateDBOIntance(SogSystemUser api, GlamSystemuser dbo) {
		// A stored null first or last name is replaced when it differs.
		if(!Objects.equals(dbo.getUsrFirstname(), api.getFirstName())){
			dbo.setUsrFirstname(api.getFirstName());
		}
		if(!Objects.equals(dbo.getUsrLastname(), api.getLastName())){
			dbo.setUsrLastname(api.getLastName());
		}
		// Contact fields and account type follow a different rule: null in the API means keep the
		// stored value, so they can be changed here but never cleared.
		if(api.getCellNo() != null){
			dbo.setUsrContactCellNo(api.getCellNo());
		}
		if(api.getWorkNo() != null){
			dbo.setUsrContactWorkNo(api.getWorkNo());
		}
		if(api.getEmail() != null){
			dbo.setUsrContactEmail(api.getEmail());
		}
		if(api.getAccountType() != null){
			dbo.setAccountType(api.getAccountType());
		}
		// The active flag is written on every call, even when nothing else changed, and the change
		// time is stamped from the current clock each time.
		dbo.setUsrIsActive(api.isActive());
		dbo.setLastChangedOn(Calendar.getInstance().getTime());
	}
	
	/**
	 * Same merge rules as the GlamSystemuser overload, applied to a KrfUser entity.
	 */
	public void updateDBOIntance(SogSystemUser api, KrfUser dbo) {
		if(!Objects.equals(dbo.getUsrFirstname(), api.getFirstName())){
			dbo.setUsrFirstname(api.getFirstName());
		}
		if(!Objects.equals(dbo.getUsrLastname(), api.getLastName())){
			dbo.setUsrLastname(api.getLastName());
		}
		if(api.getCellNo() != null){
			dbo.setUsrContactCellNo(api.getCellNo());
		}
		if(api.getWorkNo() != null){
			dbo.setUsrContactWorkNo(api.getWorkNo());
		}
		if(api.getEmail() != null){
			dbo.setUsrContactEmail(api.getEmail());
		}
		if(api.getAccountType() != null){
			dbo.setAccountType(api.getAccountType());
		}
		dbo.setUsrIsActive(api.isActive());
		dbo.setLastChangedOn(Calendar.getInstance().getTime());
	}

}
