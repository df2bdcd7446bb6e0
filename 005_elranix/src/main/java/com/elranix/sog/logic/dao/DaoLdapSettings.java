/*
 * Stores the LDAP/Active Directory connection settings and imports directory users into the
 * application's user tables. The settings row with the highest id counts as the current one. Reads
 * convert that row to ExtendedLdapSettings, and writes update it or save a first row. An import
 * reads the entry's group memberships into application roles (toGlamRoles) and passes them through
 * RolePolicyRegulator. It then creates or converts the KrfUser, system user and objholder records,
 * writes history rows, and links the roles to the user under a fixed application id. The
 * session-opening overloads each open a session and transaction, call the matching Session
 * overload, commit, and roll back on HibernateException; the Session overloads leave the
 * transaction to their caller.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DaoHistorySystemUser;
import com.elranix.glam.dao.DaoUser;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.KrfRoleDao;
import com.elranix.glam.dao.KrfUserRoleDao;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.RolePolicyInfo;
import com.elranix.glam.validater.RolePolicyRegulator;
import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.dbo.GlamSystemLdap;
import com.elranix.krest.manager.dbo.GlamSystemLdapRole;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.converter.ConverterLdap;
import com.elranix.sog.logic.converter.ConverterLdap.ExtendedLdapSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.schema.AttributeType;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Data access object for GlamSystemLdap rows; sessionFactory is the field inherited from
 * DaoNumericId.
 */
public class DaoLdapSettings extends DaoNumericId<GlamSystemLdap>
	{

		private static final Logger logger = LogManager.getLogger(DaoLdapSettings.class);

		/**
		 * Default constructor, uses the inherited session factory.
		 */
		public DaoLdapSettings()
			{

			}

		/**
		 * Constructor will set the session factory to be used by this instance.
		 */
		public DaoLdapSettings(SessionFactory factory)
			{
				// Replaces the inherited factory, so every session this instance opens comes from
				// the given factory.
				sessionFactory = factory;
			}
		/**
		 * @return The currently active LDAP settings for Glam
		 */
		public ExtendedLdapSettings getLdapSettings()
			{
				Session s = null;
				// Stays an empty settings object if the query fails, so callers get defaults
				// rather than null.
				ExtendedLdapSettings detail = new ExtendedLdapSettings();
				try
					{
						s = sessionFactory.openSession();
						s.beginTransaction();
						detail = getLdapSettings(s);
						s.getTransaction().commit();
					}
				catch (HibernateException ex)
					{
						logger.error("Validation of policy caused error: " + ex);
						// Rolls back only while the transaction is still active, so a failed
						// commit is not rolled back a second time.
						if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
							{
								s.getTransaction().rollback();
							}
					}
				finally
					{
						if (s!=null) {
							// Clearing before closing detaches everything loaded, so the returned
							// objects are plain detached values.
							s.clear();
							s.close();
						}
					}
				return detail;
			}

		/**
		 * @return The latest stored LDAP settings
		 */
		public ExtendedLdapSettings getLdapSettings(Session s) throws HibernateException
			{
				ExtendedLdapSettings settings = new ExtendedLdapSettings();
				// Sorting by id descending and keeping one row picks the newest row; with ids 3
				// and 7 stored, row 7 is returned.
				List<GlamSystemLdap> ldapRows = s.createCriteria(GlamSystemLdap.class).addOrder(Order.desc("id")).setMaxResults(1).list();
				// With no stored row the caller receives a default-constructed
				// ExtendedLdapSettings.
				if (ldapRows != null && !ldapRows.isEmpty())
					{
						GlamSystemLdap glamLdap = ldapRows.get(0);
						settings = ConverterLdap.toApiSettings(glamLdap);
						System.out.println("");
					}
				return settings;
			}

		public List<GlamSystemLdapRole> getLDAPRoles()
			{
				Session s = null;
				// Returned unchanged, as an empty list, when the query throws.
				List<GlamSystemLdapRole> ldapRoles = new ArrayList<GlamSystemLdapRole>();
				try
					{
						s = sessionFactory.openSession();
						s.beginTransaction();
						ldapRoles = getLDAPRoles(s);
						s.getTransaction().commit();
					}
				catch (HibernateException ex)
					{
						logger.error("Validation of policy caused error: " + ex);
						if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
							{
								s.getTransaction().rollback();
							}
					}
				finally
					{
						if (s!=null) {
							s.clear();
							s.close();
						}
					}
				return ldapRoles;
			}

		/**
		 * @return All configured LDAP roles
		 */
		public List<GlamSystemLdapRole> getLDAPRoles(Session s) throws HibernateException
			{
				// Returns every mapping row in no particular order; an empty table gives an empty
				// list.
				return s.createCriteria(GlamSystemLdapRole.class).list();
			}

		/**
		 * Updates the latest stored LDAP settings, or creates them if none exist.
		 * 
		 * @param ldapSettings New settings to be saved.
		 */
		public ExtendedLdapSettings createUpdate(ExtendedLdapSettings ldapSettings)
			{
				Session s = null;
				// Left empty when saving fails, so the caller cannot tell a failed save apart from
				// empty settings except through the log.
				ExtendedLdapSettings newLdapSettings = new ExtendedLdapSettings();
				try
					{
						s = sessionFactory.openSession();
						s.beginTransaction();
						newLdapSettings = createUpdate(s, ldapSettings);
						s.getTransaction().commit();
					}
				catch (HibernateException ex)
					{
						logger.error("Create policy: " + ex);
						if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
							{
								s.getTransaction().rollback();
							}
					}
				finally
					{
						if (s!=null) {
							s.clear();
							s.close();
						}
					}
				return newLdapSettings;
			}

		/**
		 * Updates the latest stored LDAP settings, or creates them if none exist.
		 * 
		 * @param ldapSettings New settings to be saved.
		 */
		public ExtendedLdapSettings createUpdate(Session s, ExtendedLdapSettings ldapSettings) throws HibernateException
			{
				ExtendedLdapSettings newLdapSettings = new ExtendedLdapSettings();
				// Uses the same newest-row query as getLdapSettings(Session), so the row updated
				// here is the row reads return; older rows are left as they are.
				List<GlamSystemLdap> ldapRows = s.createCriteria(GlamSystemLdap.class).addOrder(Order.desc("id")).setMaxResults(1).list();
				if (ldapRows != null && !ldapRows.isEmpty())
					{
						if (logger.isDebugEnabled())
							{
								logger.debug("Updating existing LDAP/AD settings.");
							}

						// UPDATE
						GlamSystemLdap glamLdap = ldapRows.get(0);
						// Copies the incoming fields onto the managed entity in place.
						ConverterLdap.updateLdapSettings(ldapSettings, glamLdap);

						// These defaults are applied before the entity is converted back, so the
						// returned settings already show NONE and SIMPLE when no values were
						// given.
						if (glamLdap.getLdapEncryption() == null)
							{
								glamLdap.setLdapEncryption(LdapSettings.eLdapEncryption.NONE);
							}
						if (glamLdap.getLdapAuthenticationType() == null)
							{
								glamLdap.setLdapAuthenticationType(LdapSettings.eLdapAuthentication.SIMPLE);
							}
						newLdapSettings = ConverterLdap.toApiSettings(glamLdap);

						// Persists the changes to the loaded row; the id stays the same, so it
						// remains the current row.
						s.update(glamLdap);

					}
				else
					{
						// CREATE
						if (logger.isDebugEnabled())
							{
								logger.debug("Creating LDAP/AD settings.");
							}
						GlamSystemLdap sogNewLdapSettings = new GlamSystemLdap();
						ConverterLdap.updateLdapSettings(ldapSettings, sogNewLdapSettings);
						// Saves a new row, which becomes the current settings because it is the
						// only one.
						s.save(sogNewLdapSettings);
						newLdapSettings = ConverterLdap.toApiSettings(sogNewLdapSettings);
					}
				return newLdapSettings;
			}

		public KrfUser addUser(String username, Entry user, GlamSystemLdap ldapSettings, ServiceErrorList errors)
			{
				// Stays null when the import throws, which is how the caller sees a failed import.
				KrfUser glamSystemUser = null;
				Session s = null;
				try
					{
						s = sessionFactory.openSession();
						s.beginTransaction();
						glamSystemUser = addUser(s, username, user, ldapSettings, errors);
						s.getTransaction().commit();
					}
				catch (HibernateException ex)
					{
						logger.error("Could not update user password details: " + ex);
						// Rolls back whenever a transaction object exists, then prints the stack
						// trace as well as logging it.
						if (s != null && s.getTransaction() != null)
							{
								s.getTransaction().rollback();
							}
						ex.printStackTrace();
					}
				finally
					{
						if (s!=null) {
							s.clear();
							s.close();
						}
					}
				return glamSystemUser;
			}

		/**
		 * Copies the mail, name and phone attributes of the LDAP entry onto the user.
		 */
		protected void configureKrfUser(GlamSystemLdap ldapSettings, Entry user, KrfUser glamUser)
			{

				// Reads the mail attribute through an AttributeType built from the configured
				// attribute name; if the attribute is absent the email is left unchanged.
				Attribute emailAttribute = user.get(new AttributeType(ldapSettings.getLdapAttrUserMail()));
				if (emailAttribute != null)
					{
						try
							{
								// getString throws LdapInvalidAttributeValueException for a value
								// that is not text; that is only logged and the field keeps its
								// old value.
								glamUser.setUsrContactEmail(emailAttribute.getString());
							}
						catch (LdapInvalidAttributeValueException ex)
							{
								logger.error("Email invalid: " + ex);
							}
					}

				// Separate first and last name attributes are used only when both names are
				// configured; otherwise the single name attribute is split.
				if (GeneralUtils.isNotNullOrEmpty(ldapSettings.getLdapAttrUserFirstName()) && GeneralUtils.isNotNullOrEmpty(ldapSettings.getLdapAttrUserLastName()))
					{
						Attribute firstNameAttribute = user.get(ldapSettings.getLdapAttrUserFirstName());
						if (firstNameAttribute != null)
							{
								try
									{
										glamUser.setUsrFirstname(firstNameAttribute.getString());
									}
								catch (LdapInvalidAttributeValueException ex)
									{
										logger.error("Firstname invalid: " + ex);
									}
							}
						Attribute lastNameAttribute = user.get(ldapSettings.getLdapAttrUserLastName());
						if (lastNameAttribute != null)
							{
								try
									{
										glamUser.setUsrLastname(lastNameAttribute.getString());
									}
								catch (LdapInvalidAttributeValueException ex)
									{
										logger.error("Firstname invalid: " + ex);
									}
							}
					}
				else
					{
						Attribute nameAttribute = user.get(ldapSettings.getLdapAttrUserName());
						if (nameAttribute != null)
							{
								System.out.println("name attribute ========================");
								try
									{
										String fullName = nameAttribute.getString();

										// Splits on single spaces: "Anna Maria Smit" gives first
										// name "Anna" and last name "Maria Smit", and "Anna" alone
										// gives "Anna" and an empty last name.
										String[] names = fullName.split(" ");
										if (names.length >= 1)
											{
												glamUser.setUsrFirstname(names[0]);
												String lastName = "";
												// Joins the remaining parts back together. Doubled
												// spaces leave empty parts: "Anna  Smit" gives
												// ["Anna", "", "Smit"], and the joined text " Smit "
												// trims to "Smit".
												for (int i = 1; i < names.length; i++)
													{
														lastName += names[i] + " ";
													}
												// The trim removes the trailing space the loop adds
												// after every part.
												lastName = lastName.trim();
												glamUser.setUsrLastname(lastName);
											}
										else
											{
												// Reached only when split returns no parts, which
												// happens when the value is made only of spaces, for
												// example " ".
												glamUser.setUsrFirstname(fullName);
											}

									}
								catch (LdapInvalidAttributeValueException ex)
									{
										logger.error("Name invalid: " + ex);
									}
							}
					}

				// Each phone number is copied only when its attribute name is configured and the
				// entry carries that attribute.
				if (GeneralUtils.isNullOrEmpty(ldapSettings.getLdapAttrUserTelWork()) == false)
					{
						Attribute telWorkAttribute = user.get(ldapSettings.getLdapAttrUserTelWork());
						if (telWorkAttribute != null)
							{
								try
									{
										glamUser.setUsrContactWorkNo(telWorkAttribute.getString());
									}
								catch (LdapInvalidAttributeValueException ex)
									{
										logger.error("Work invalid: " + ex);
									}
							}
					}

				if (GeneralUtils.isNullOrEmpty(ldapSettings.getLdapAttrUserTelCell()) == false)
					{
						Attribute telCellAttribute = user.get(ldapSettings.getLdapAttrUserTelCell());
						if (telCellAttribute != null)
							{
								try
									{
										glamUser.setUsrContactCellNo(telCellAttribute.getString());
									}
								catch (LdapInvalidAttributeValueException ex)
									{
										logger.error("Work invalid: " + ex);
									}
							}
					}
			}

		/**
		 * Holds directory role names together with keyholder and cash management flags, for
		 * handleRolePolicy; the role list is edited in place.
		 */
		private final class LdapGlamRoleInfo
			{
				List<String> ldapRoles = new ArrayList<String>();
				boolean isKeyholder = false;
				boolean isCashmanagement = false;

				public List<String> getLdapRoles()
					{
						return ldapRoles;
					}

				public void setLdapRoles(List<String> ldapRoles)
					{
						this.ldapRoles = ldapRoles;
					}

				public boolean isIsKeyholder()
					{
						return isKeyholder;
					}

				public void setIsKeyholder(boolean isKeyholder)
					{
						this.isKeyholder = isKeyholder;
					}

				public boolean isIsCashmanagement()
					{
						return isCashmanagement;
					}

				public void setIsCashmanagement(boolean isCashmanagement)
					{
						this.isCashmanagement = isCashmanagement;
					}
			}

		/**
		 * Builds "CN=<group>,<groupSearchDn>" and compares it with one whole memberOf value. On a
		 * match it finds or creates the application role by name and appends it to info's roles.
		 * For example, group "Admins" under "OU=Groups,DC=ex,DC=com" matches only the value
		 * "CN=Admins,OU=Groups,DC=ex,DC=com". A null or empty group setting never matches.
		 */
		private boolean hasLdapRoleForGlam(Session s, RolePolicyInfo info, Value valMemberOf, StringBuilder groupSearchDn, String ldapRoleProperty, String roleName) throws HibernateException
			{
				boolean hasRole = false;
				if (GeneralUtils.isNotNullOrEmpty(ldapRoleProperty))
					{
						String roleDn = "CN=" + ldapRoleProperty + "," + groupSearchDn.toString();
						if (GeneralUtils.equals(roleDn, valMemberOf.getString()))
							{
								com.elranix.glam.dao.ApplicationRoleDao daoAppRole = new com.elranix.glam.dao.ApplicationRoleDao();
								hasRole = true;
								if (logger.isDebugEnabled())
									{
										logger.debug("Requester role found [" + roleName + "]");
									}
								// The role id comes from findOrCreateRoleId, so a role name that
								// is missing in the database gets a role row during the import.
								String appRoleId = daoAppRole.findOrCreateRoleId(roleName, s);
								KrfApplicationRole tempRole = new KrfApplicationRole(appRoleId);
								tempRole.setAppRoleName(roleName);
								info.getRoles().add(tempRole);
							}
					}
				return hasRole;
			}

		private RolePolicyInfo toGlamRoles(Session s, Entry user, GlamSystemLdap ldapSettings) throws HibernateException
			{
				RolePolicyInfo info = new RolePolicyInfo();

				// The group search filter setting is used as the name of the membership attribute;
				// when it is empty, "memberOf" is used.
				String memberOf = (GeneralUtils.isNullOrEmpty(ldapSettings.getLdapGroupSearchFilter())) ? "memberOf" : ldapSettings.getLdapGroupSearchFilter();
				Attribute attrMemberOf = user.get(memberOf);
				boolean assignedRoles = false;
				if (attrMemberOf != null)
					{
						if (logger.isDebugEnabled())
							{
								logger.debug("Trying to find membership using: " + attrMemberOf);
							}
						// build the DN under which the role groups are found
						StringBuilder groupSearchDn = new StringBuilder();
						// The group DN is the role DN (or the search base when no role DN is set),
						// a comma, and the base DN. Role DN "OU=Groups" with base "DC=ex,DC=com"
						// gives "OU=Groups,DC=ex,DC=com".
						if (GeneralUtils.isNotNullOrEmpty(ldapSettings.getLdapRoleDn()))
							{
								groupSearchDn.append(ldapSettings.getLdapRoleDn());
							}
						else
							{
								groupSearchDn.append(ldapSettings.getLdapSearchBase());
							}

						groupSearchDn.append(",");
						groupSearchDn.append(ldapSettings.getLdapBaseDn());

						// Every membership value is tested against all five configured groups, so
						// a user in several mapped groups collects several roles and flags.
						for (Iterator<Value> itMemberOf = attrMemberOf.iterator(); itMemberOf.hasNext();)
							{
								Value valMemberOf = itMemberOf.next();

								// keyholder role
								if (hasLdapRoleForGlam(s, info, valMemberOf, groupSearchDn, ldapSettings.getLdapRequesterRole(), "GLAM_SUPERVISOR"))
									{
										info.setIsKeyholder(true);
									}

								// The approver, admin and user-admin groups each add their role
								// and mark the user as a system user.
								if (hasLdapRoleForGlam(s, info, valMemberOf, groupSearchDn, ldapSettings.getLdapApproverRole(), "GLAM_NOC"))
									{
										info.setIsSytemuser(true);
									}
								if (hasLdapRoleForGlam(s, info, valMemberOf, groupSearchDn, ldapSettings.getLdapAdminRole(), "GLAM_ADMIN"))
									{
										info.setIsSytemuser(true);
									}
								if (hasLdapRoleForGlam(s, info, valMemberOf, groupSearchDn, ldapSettings.getLdapUserAdminRole(), "GLAM_USER_ADMIN"))
									{
										info.setIsSytemuser(true);
									}

								// cashmanagement
								if (hasLdapRoleForGlam(s, info, valMemberOf, groupSearchDn, ldapSettings.getLdapCashManagementRole(), "GLAM_CASH_MANAGEMENT"))
									{
										info.setIsCashManagement(true);
									}
							}
					}

				// A user with no membership attribute, or no matching group, still gets GLAM_NOC
				// and becomes a system user, so every import yields at least one role.
				if (info.getRoles().isEmpty())
					{
						com.elranix.glam.dao.ApplicationRoleDao daoAppRole = new com.elranix.glam.dao.ApplicationRoleDao();
						String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_NOC", s);
						KrfApplicationRole tempRole = new KrfApplicationRole(appRoleId);
						tempRole.setAppRoleName("GLAM_NOC");
						info.getRoles().add(tempRole);
						info.setIsSytemuser(true);
					}
				return info;
			}

		/**
		 * Scans the role names in list order. The first GLAM_SITE_REQUESTER, GLAM_SUPERVISOR or
		 * GLAM_NOC ends the scan, and the list is cut down to that single role. For example,
		 * ["GLAM_ADMIN", "GLAM_SUPERVISOR", "GLAM_NOC"] becomes ["GLAM_SUPERVISOR"], with
		 * isKeyholder set.
		 */
		protected void handleRolePolicy(LdapGlamRoleInfo info)
			{
				String onlyOneRole = null;
				for (Iterator<String> it = info.getLdapRoles().iterator(); it.hasNext();)
					{
						String requestRole = it.next();
						if (GeneralUtils.equals(requestRole, "GLAM_SITE_REQUESTER"))
							{
								info.setIsKeyholder(true);
								onlyOneRole = requestRole;
								break;
							}
						else if (GeneralUtils.equals(requestRole, "GLAM_SUPERVISOR"))
							{
								info.setIsKeyholder(true);
								onlyOneRole = requestRole;
								break;
							}
						else if (GeneralUtils.equals(requestRole, "GLAM_NOC"))
							{
								onlyOneRole = requestRole;
								break;
							}

						// cash management users lose the user admin role
						if (info.isCashmanagement && GeneralUtils.equals(requestRole, "GLAM_USER_ADMIN"))
							{
								it.remove();
							}
					}

				if (onlyOneRole != null)
					{
						if (logger.isInfoEnabled())
							{
								logger.info("Restrict user only to this role: " + onlyOneRole);
							}
						// Clears the list and adds the one remaining role, so only that role is
						// kept.
						info.getLdapRoles().clear();
						info.getLdapRoles().add(onlyOneRole);
					}
			}

		// Give the user a general ROLE_USER, if it does not exist
		protected void handleUserRole(Session s, KrfUser krfUser) throws HibernateException
			{
				KrfRoleDao daoKrfRole = new KrfRoleDao();
				// Finds or creates the ROLE_USER role, then adds the link only when the user lacks
				// it, so running the import again adds no duplicate link.
				String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER", s);
				KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
				KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(krfUser.getUsrId(), roleId, s);
				if (checkUserRole == null)
					{
						if (logger.isInfoEnabled())
							{
								logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
							}
						KrfUserRole baseUserRole = new KrfUserRole(roleId, krfUser.getUsrId());
						daoBaseUserRole.add(baseUserRole, s);
					}
			}

		/**
		 * Deletes all of the user's role links under the fixed application id, flushing after each
		 * delete so the rows are gone from the database before new links are saved. The final
		 * clear detaches every entity in the session, and saveOrUpdate then reattaches only this
		 * user; callers must reload or reattach anything else they still use.
		 */
		protected void flushUserRoles(Session s, KrfUser glamUser) throws HibernateException
			{
				List<KrfUserApplication> userRoles = s.createCriteria(KrfUserApplication.class)
						.add(Expression.eq("krfUserApplicationPK.appId", "dfcc552b-62ef-11e2-a2e9-e8039a3b0793")).add(Expression.eq("krfUserApplicationPK.usrId", glamUser.getUsrId()))
						.list();

				for (Iterator<KrfUserApplication> it = userRoles.iterator(); it.hasNext();)
					{
						KrfUserApplication appRole = it.next();
						s.delete(appRole);
						s.flush();
						s.evict(appRole);
						// Also removes the entry from the result list, which leaves that list
						// empty after the loop.
						it.remove();
					}

				s.flush();
				s.clear();

				s.saveOrUpdate(glamUser);
			}

		/**
		 * Imports an LDAP user, creating or updating its system user and keyholder records and roles.
		 * 
		 * @return The stored user details.
		 */
		public KrfUser addUser(Session s, String username, Entry user, GlamSystemLdap ldapSettings, ServiceErrorList errors)
			{
				// check to see if the user exists

				if (logger.isDebugEnabled())
					{
						logger.debug("Adding new user: " + username + " entry: " + user.toString());
					}
				// uniqueResult throws a HibernateException if two users share the username; the
				// wrapper overload logs that and rolls back.
				KrfUser existingUser = (KrfUser) s.createCriteria(KrfUser.class).add(Expression.eq("usrUsername", username)).uniqueResult();

				// Use the current user's id for the import
				String lastId = SecurityUtils.getUserId();
				String userId = "";

				// map the LDAP groups to glam roles and apply the role policy
				RolePolicyInfo roleInfo = toGlamRoles(s, user, ldapSettings);

				RolePolicyRegulator rolePolicyRegulator = new RolePolicyRegulator();
				// The regulator runs before any flag is read, so the branches below act on the
				// regulated keyholder and system user flags.
				rolePolicyRegulator.regulate(roleInfo);

				// user db/ldap info
				com.elranix.glam.dbo.GlamSystemuser glamSysUser = null;
				com.elranix.glam.dbo.GlamObjholder glamObjholder = null;

				KrfUser usr = null;

				// Import simply deletes or add details
				if (existingUser == null)
					{
						// The new user's id is the directory GUID when one can be read, otherwise
						// a random UUID.
						usr = new KrfUser(generateUserId(user, ldapSettings));
						updateUserFromLdap(usr, username, user, ldapSettings, lastId);
						s.save(usr);
						handleUserRole(s, usr);
						// Writes the user and its ROLE_USER link and empties the session before
						// the raw inserts, which work on the same user id.
						s.flush();
						s.clear();

						SystemUserDao userDao = new SystemUserDao();

						// Objholder
						if (roleInfo.isIsKeyholder())
							{
								// Keyholders get an objholder row through a raw insert, plus an
								// "ADDED" history record.
								userDao.rawInsertObjholder(s, usr);

								DaoHistoryObjholder daoHisSys = new DaoHistoryObjholder();
								// glamObjholder and glamSysUser are still null in this new-user
								// branch: the history is made from the new user
								GlamHisObjholder hisSysUser = daoHisSys.fromObjHolder(usr, lastId, true, true);
								hisSysUser.setHisAction("ADDED");
								daoHisSys.add(hisSysUser, s);

							}

						// systemuser
						if (roleInfo.isIsSytemuser())
							{
								// System users get a system user row through a raw insert, plus an
								// "ADDED" history record.
								userDao.rawInsertSystemuser(s, usr);
								DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
								GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(usr, lastId);
								hisSysUser.setHisAction("ADDED");
								daoHisSys.add(hisSysUser, s);
							}
					}

				// User exists, check account type
				else
					{
						// The existing user is evicted because the system user and objholder
						// records below are loaded with the same usrId; without the eviction the
						// session would hold two instances of one identity.
						s.evict(existingUser);

						// systemuser
						boolean deleteSysUser = false;
						glamSysUser = (com.elranix.glam.dbo.GlamSystemuser) s.createCriteria(com.elranix.glam.dbo.GlamSystemuser.class).add(Expression.eq("usrId", existingUser.getUsrId()))
								.uniqueResult();
						if (glamSysUser != null)
							{
								updateUserFromLdap(glamSysUser, username, user, ldapSettings, lastId);
								// The keyholder flag decides whether the system user's objholder
								// status is checked or removed.
								if (roleInfo.isIsKeyholder())
									{
										// user is still an objholder
										if (logger.isDebugEnabled())
											{
												logger.debug("System user still a keyholder");
											}

										SystemUserDao daoSystemUser = new SystemUserDao();
										daoSystemUser.checkObjholderUser(s, glamSysUser, lastId);
									}
								else
									{
										// need to drop from being objholder

										if (logger.isDebugEnabled())
											{
												logger.debug("System user NOT a keyholder");
											}
										
										SystemUserDao daoSystemUser = new SystemUserDao();
										daoSystemUser.removeObjectHolder(s, glamSysUser, lastId);
									}

								// If the user is no longer a system user, removal is deferred
								// until the roles are flushed and the history row is written, so
								// the history is built from the record before it is deleted.
								if (roleInfo.isIsSytemuser())
									{
										// still a system user
										if (logger.isDebugEnabled())
											{
												logger.debug("System user still a system user");
											}

										SystemUserDao daoSystemUser = new SystemUserDao();
										daoSystemUser.checkSystemUser(s, glamSysUser, lastId);
									}
								else
									{
										// need to drop as system user
										if (logger.isDebugEnabled())
											{
												logger.debug("System user not a system user anymore");
											}

										deleteSysUser = true;
									}
								// systemusers all fixed, flush now
								flushUserRoles(s, glamSysUser);
								handleUserRole(s, glamSysUser);

								if (deleteSysUser)
									{
										DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
										GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamSysUser, lastId);
										hisSysUser.setHisAction("DELETED");
										daoHisSys.add(hisSysUser, s);

										SystemUserDao daoSystemUser = new SystemUserDao();
										daoSystemUser.removeSystemUser(s, glamSysUser.getUsrId());
									}
								else
									{
										DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
										GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamSysUser, lastId);
										hisSysUser.setHisAction("UPDATED");
										daoHisSys.add(hisSysUser, s);
									}

								s.flush();
								// Flushes the pending changes and evicts the record so the
								// objholder lookup below starts without it in the session.
								s.evict(glamSysUser);
							}

						// Objholder
						glamObjholder = (com.elranix.glam.dbo.GlamObjholder) s.createCriteria(com.elranix.glam.dbo.GlamObjholder.class)
								.add(Expression.eq("usrId", existingUser.getUsrId())).uniqueResult();
						if (glamObjholder != null)
							{
								// user still keyholder, or not
								if (roleInfo.isIsKeyholder())
									{
										if (logger.isDebugEnabled())
											{
												logger.debug("Keyholder still keyholder.");
											}
										updateUserFromLdap(glamObjholder, username, user, ldapSettings, lastId);
										flushUserRoles(s, glamObjholder);
										handleUserRole(s, glamObjholder);
									}
								else
									{
										if (logger.isDebugEnabled())
											{
												logger.debug("Keyholder NOT a keyholder anymore.");
											}

										// objholder no longer keyholder
										Query qUpdateKeys = s.createQuery("UPDATE GlamAccessObject SET userId = NULL WHERE userId = :userId");
										qUpdateKeys.setString("userId", glamObjholder.getUsrId());
										qUpdateKeys.executeUpdate();

										DaoHistoryObjholder daoHisSys = new DaoHistoryObjholder();
										GlamHisObjholder hisSysUser = daoHisSys.fromObjHolder(glamObjholder, lastId);
										hisSysUser.setHisAction("DELETED");
										daoHisSys.add(hisSysUser, s);

										// collect and evict all roles except keyholder
										Collection<KrfUserApplication> oldRoles = new ArrayList<KrfUserApplication>();
										List<KrfUserApplication> userRoles = s.createCriteria(KrfUserApplication.class)
												.add(Expression.eq("krfUserApplicationPK.usrId", glamObjholder.getUsrId())).list();
										if (userRoles != null)
											{
												for (KrfUserApplication role : userRoles)
													{
														if (GeneralUtils.equals(role.getAppRoleId().getAppRoleName(), "GLAM_KEYHOLDER"))
															{
																continue;
															}
														oldRoles.add(role);
														s.evict(role.getKrfUser());
														s.evict(role);
													}
											}

										// delete & flush the tables
										s.delete(glamObjholder);
										s.flush();
										s.evict(glamObjholder);

										// add new systemuser
										glamSysUser = new GlamSystemuser(existingUser.getUsrId());
										updateUserFromLdap(glamSysUser, username, user, ldapSettings, lastId);
										s.saveOrUpdate(glamSysUser);

										// Points each fetched role link at the new system user and
										// writes it immediately, evicting it again so later
										// flushes do not touch it.
										for (KrfUserApplication role : userRoles)
											{
												role.setKrfUser(glamSysUser);
												s.saveOrUpdate(role);
												s.flush();
												s.evict(role);
											}

										s.flush();
										// The role links are reset again for the new system user,
										// and ROLE_USER is added if it is missing.
										flushUserRoles(s, glamSysUser);
										handleUserRole(s, glamSysUser);
										s.evict(glamSysUser);

										DaoHistorySystemUser daoHisSysuser = new DaoHistorySystemUser();
										GlamHisSystemuser hisSysUsers = daoHisSysuser.fromSysUser(glamSysUser, lastId);
										hisSysUsers.setHisAction("ADDED");
										daoHisSysuser.add(hisSysUsers, s);
									}

								// A system user check also runs for objholders who keep or gain
								// system user status, after the keyholder branch.
								if (roleInfo.isIsSytemuser())
									{
										// user is still an system user
										if (logger.isDebugEnabled())
											{
												logger.debug("Still a system user.");
											}
										SystemUserDao daoSystemUser = new SystemUserDao();
										daoSystemUser.checkSystemUser(s, glamObjholder, lastId);
									}
								s.evict(glamObjholder);
							}
					}
				// A newly created user provides the id. Otherwise the system user's id is taken
				// first, then the objholder's, then the existing user's.
				if (usr != null)
					{
						userId = usr.getUsrId();
					}
				else
					{
						// When no new user was created, at least one of the system user or
						// objholder lookups is expected to have found a record; if both are null
						// the id of the existing user is used.
						userId = glamSysUser == null ? (glamObjholder == null ? existingUser.getUsrId() : glamObjholder.getUsrId()) : glamSysUser.getUsrId();
					}

				// add roles
				for (KrfApplicationRole glamRole : roleInfo.getRoles())
					{
						// Each role is linked under the fixed application id; saveOrUpdate with
						// the same key pair lets a role that already has a link reuse it.
						KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, glamRole.getAppRoleId());
						KrfUserApplication addUserRole = new KrfUserApplication(pk);
						s.saveOrUpdate(addUserRole);
					}

				// save audit trail if required
				if (glamObjholder != null && roleInfo.isIsKeyholder())
					{
						DaoHistoryObjholder daoHisSys = new DaoHistoryObjholder();
						GlamHisObjholder hisSysUser = daoHisSys.fromObjHolder(glamObjholder, lastId);
						hisSysUser.setHisAction("UPDATED");
						daoHisSys.add(hisSysUser, s);
					}

				System.out.println("return...");
				// An existing user whose objholder record was converted into a system user is
				// returned as that new system user; otherwise the system user is preferred over
				// the objholder, then the new user, and the result is null only when an existing
				// user has neither record.
				return (glamSysUser == null) ? (glamObjholder == null ? usr : glamObjholder) : glamSysUser;
			}

		public GlamObjholder addKeyholder(String username, Entry user, GlamSystemLdap ldapSettings, ServiceErrorList errors)
			{
				// Stays null when saving throws; on a duplicate username the existing record is
				// returned instead.
				GlamObjholder glamSystemUser = null;
				Session s = null;
				try
					{
						s = sessionFactory.openSession();
						s.beginTransaction();
						glamSystemUser = addKeyholder(s, username, user, ldapSettings, errors);
						s.getTransaction().commit();
					}
				catch (HibernateException ex)
					{
						logger.error("Could not update user password details: " + ex);
						// Rolls back whenever a transaction object exists, without checking that
						// it is still active.
						if (s != null && s.getTransaction() != null)
							{
								s.getTransaction().rollback();
							}
					}
				finally
					{
						if (s!=null) {
							s.clear();
							s.close();
						}
					}
				return glamSystemUser;
			}

		public GlamObjholder addKeyholder(Session s, String username, Entry user, GlamSystemLdap ldapSettings, ServiceErrorList errors)
			{
				// check to see if the user exists

				if (logger.isDebugEnabled())
					{
						logger.debug("Adding new user: " + username + " entry: " + user.toString());
					}
				// Only objholder records are searched for the username, so a user without an
				// objholder record does not count as a duplicate here.
				GlamObjholder existingUser = (GlamObjholder) s.createCriteria(GlamObjholder.class).add(Expression.eq("usrUsername", username)).uniqueResult();

				// On a duplicate name an error is added to errors and the existing record is
				// returned unchanged. Internal accounts get the USERNAME_INTERNAL code; all other
				// accounts get USERNAME_EXISTS.
				if (existingUser != null)
					{
						if (logger.isDebugEnabled())
							{
								logger.debug("Existing user with the same name already exists!");
							}
						if (existingUser.getAccountType() == SystemUser.eAccountType.INTERNAL)
							{
								errors.add(new InvalidOperationError("SFC_DUPLICATE", "USERNAME_INTERNAL", "Username of an internal account."));
							}
						else
							{
								errors.add(new InvalidOperationError("SFC_DUPLICATE", "USERNAME_EXISTS", "Username alread exists."));
							}
						return existingUser;
					}

				com.elranix.glam.dbo.GlamObjholder glamSysUser = new com.elranix.glam.dbo.GlamObjholder();

				// If a guid exists, we will use this as the unique ID, otherwise a random uuid
				String userUniqueId = UUID.randomUUID().toString();
				// The GUID attribute value becomes the record id when it is present and readable
				// as text; otherwise the random UUID is kept.
				Attribute userGuidAttr = user.get(new AttributeType(ldapSettings.getLdapAttrGuid()));
				if (userGuidAttr != null)
					{
						try
							{
								userUniqueId = userGuidAttr.getString();
								if (logger.isDebugEnabled())
									{
										logger.debug("Using GUID: " + userUniqueId + " as unique database id.");
									}
							}
						catch (LdapInvalidAttributeValueException ex)
							{
								logger.error("User GUID: " + ex);
							}
					}

				glamSysUser.setId(userUniqueId);
				glamSysUser.setUsrUsername(username);
				glamSysUser.setIsDeleted(false);
				// The account starts inactive and external before handleUserActiveAccount and
				// configureKrfUser run on it.
				glamSysUser.setUsrIsActive(false);
				glamSysUser.setAccountType(SystemUser.eAccountType.EXTERNAL);
				glamSysUser.setUsrPassword("na");

				String lastId = SecurityUtils.getUserId();
				glamSysUser.setLastChangedBy(lastId);
				glamSysUser.setLastChangedOn(Calendar.getInstance().getTime());

				DaoUser userDao = new DaoUser(true);
				userDao.handleUserActiveAccount(glamSysUser, lastId);
				configureKrfUser(ldapSettings, user, glamSysUser);

				s.save(glamSysUser);

				KeyholderDao daoKeyholder = new KeyholderDao();
				// The objholder role is assigned only after the save, so it refers to a stored
				// user id.
				daoKeyholder.handleObjholderRole(s, glamSysUser.getUsrId(), lastId);

				DaoHistoryObjholder daoHisSys = new DaoHistoryObjholder();
				GlamHisObjholder hisSysUser = daoHisSys.fromObjHolder(glamSysUser, lastId);
				hisSysUser.setHisAction("ADDED");
				daoHisSys.add(hisSysUser, s);

				return glamSysUser;
			}

		/**
		 * Returns the directory GUID when the GUID attribute name is configured and the entry
		 * carries a readable value. In every other case it returns a random UUID, for example when
		 * the setting is empty, the attribute is missing, or getString throws.
		 */
		public String generateUserId(Entry user, GlamSystemLdap ldapSettings)
			{

				// If a guid exists, we will use this as the unique ID, otherwise a random uuid
				String userUniqueId = UUID.randomUUID().toString();
				if (GeneralUtils.isNotNullOrEmpty(ldapSettings.getLdapAttrGuid()))
					{
						Attribute userGuidAttr = user.get(new AttributeType(ldapSettings.getLdapAttrGuid()));
						if (userGuidAttr != null)
							{
								try
									{
										userUniqueId = userGuidAttr.getString();
										if (logger.isDebugEnabled())
											{
												logger.debug("Using GUID: " + userUniqueId + " as unique database id.");
											}
									}
								catch (LdapInvalidAttributeValueException ex)
									{
										logger.error("User GUID: " + ex);
									}
							}
					}

				return userUniqueId;
			}

		/**
		 * Resets any user record to an external, undeleted, inactive account with the fixed
		 * password value, stamps the changer and time, and then copies the directory attributes.
		 * It is used alike for new users, system users and objholders.
		 */
		public void updateUserFromLdap(KrfUser glamUser, String username, Entry user, GlamSystemLdap ldapSettings, String lastId)
			{

				glamUser.setUsrUsername(username);
				glamUser.setIsDeleted(false);
				glamUser.setUsrIsActive(false);
				glamUser.setAccountType(SystemUser.eAccountType.EXTERNAL);
				glamUser.setUsrPassword("na");
				glamUser.setLastChangedBy(lastId);
				glamUser.setLastChangedOn(Calendar.getInstance().getTime());

				DaoUser userDao = new DaoUser(true);
				// Runs after the inactive flag is set, so the active state is decided by
				// handleUserActiveAccount rather than by the line above.
				userDao.handleUserActiveAccount(glamUser, lastId);
				configureKrfUser(ldapSettings, user, glamUser);
			}

	}
