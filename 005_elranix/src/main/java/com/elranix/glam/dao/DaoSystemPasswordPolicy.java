/*
 * Stores and reads the single system password policy row, turns it into a vt-password validator,
 * and applies it to user accounts. Each public method without a Session opens its own session and
 * transaction, delegates to the Session overload, commits, and on a HibernateException logs, rolls
 * back an active transaction and returns its starting value. Every read goes through
 * getGlamSystemPolicy(Session), so callers see the built-in default policy until a row exists. The
 * change-password and suspend-inactive day counts drive checkPasswordsAgainstPolicy, which asks
 * SystemUserDao to request password changes or invalidate users.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.Policy;
import com.elranix.glam.converter.ConverterPasswordPolicy;
import com.elranix.glam.dbo.GlamSystemPasswordPolicy;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.PolicyDetail;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.LowercaseCharacterRule;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.UppercaseCharacterRule;
import edu.vt.middleware.password.WhitespaceRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

/**
 * handles the database persistence of password policies
 * 
 */
public class DaoSystemPasswordPolicy extends DaoNumericId<GlamSystemPasswordPolicy> {

	private static final Logger logger = Logger.getLogger(DaoSystemPasswordPolicy.class);

	/**
	 * Leaves sessionFactory unassigned, so it must be set before any method that opens its own
	 * session.
	 */
	public DaoSystemPasswordPolicy() {
	}

	public DaoSystemPasswordPolicy(SessionFactory factory) {
		this.sessionFactory = factory;
	}

	public void createUpdate(Policy policy) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			// If this throws, the policy id is never set and the caller gets no exception, only
			// the log entry.
			createUpdate(s, policy);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Create policy: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	public void createUpdate(Session s, Policy policy) throws HibernateException {
		// Starts from the stored row, or from a fresh default policy when none exists, and
		// overwrites its fields from the API policy.
		GlamSystemPasswordPolicy glamPolicy = getGlamSystemPolicy(s);

		glamPolicy.setPolicyEnabled(policy.getEnabled());
		if (policy.getChangePasswordDays() != null) {
			glamPolicy.setPolicyChangePassword(policy.getChangePasswordDays());
		} else {
			// A missing change interval is stored as -1.
			glamPolicy.setPolicyChangePassword(-1);
		}
		glamPolicy.setPolicyCountDigits(policy.getCountDigits());
		glamPolicy.setPolicyCountLowercase(policy.getCountLowercase());
		glamPolicy.setPolicyCountNonAlpha(policy.getCountNonAlpha());
		glamPolicy.setPolicyCountUppercase(policy.getCountUppercase());
		glamPolicy.setPolicyLengthMax(policy.getLengthMax());
		glamPolicy.setPolicyLengthMin(policy.getLengthMin());
		// Every save resets the status to CREATED, so a saved policy needs a new validate call by
		// another user.
		glamPolicy.setPolicyStatus(Policy.ePolicyStatus.CREATED);
		glamPolicy.setPolicyValidated(true);

		// Records the saver so that validate can refuse the same user.
		glamPolicy.setLastChangedBy(SecurityUtils.getUserId());

		// Unlike the -1 above, a missing value leaves the previous change-after-days untouched,
		// e.g. a stored 90 stays 90.
		if (policy.getChangePasswordDays() != null) {
			glamPolicy.setPolicyChangeAfterDays(policy.getChangePasswordDays());
		}

		if (policy.getSuspendInactiveDays() != null) {
			glamPolicy.setPolicySuspendInactiveDays(policy.getSuspendInactiveDays());
		}
		
		if (policy.getAllowPreviousPassword() != null) {
			glamPolicy.setAllowPreviousPassword(policy.getAllowPreviousPassword());
		}

		// The id returned by add is copied back so the caller learns which row the policy landed
		// in.
		Integer id = add(glamPolicy, s);
		policy.setId(id);
	}

	public Policy getSystemPolicy() {
		Session s = null;
		// Returned as this empty Policy if the read fails.
		Policy detail = new Policy();
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			detail = getSystemPolicy(s);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return detail;
	}

	public Policy getSystemPolicy(Session s) throws HibernateException {
		GlamSystemPasswordPolicy dboPolicy = getGlamSystemPolicy(s);
		return ConverterPasswordPolicy.toApiPolicy(dboPolicy);
	}

	/**
	 * Validates the stored policy with the given id: a user other than the one who last changed it
	 * marks it VALIDATED and gets it back as the active policy. Otherwise null, with the error
	 * (unknown id, or the creator validating) in errors.
	 */
	public PolicyDetail validate(Integer id, ServiceErrorList errors) {
		Session s = null;
		PolicyDetail validated = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			// Session.get yields null for an unknown id, which is reported as EntityNotFoundError.
			GlamSystemPasswordPolicy glamPolicy = (GlamSystemPasswordPolicy) s.get(GlamSystemPasswordPolicy.class, id);
			if (glamPolicy == null) {
				errors.add(new EntityNotFoundError("id", String.valueOf(id)));
			} else if (SecurityUtils.getUserId().equals(glamPolicy.getLastChangedBy())) {
				errors.add(new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_CREATOR_CANNOT_VALIDATE", "Creator cannot validate as well."));
			} else {
				// The entity is managed by this session, so the status and user changes are
				// written by the commit below without an explicit save.
				glamPolicy.setPolicyStatus(Policy.ePolicyStatus.VALIDATED);
				glamPolicy.setLastChangedBy(SecurityUtils.getUserId());
				validated = new PolicyDetail();
				validated.setActivePolicy(ConverterPasswordPolicy.toApiPolicy(glamPolicy));
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return validated;
	}

	public GlamSystemPasswordPolicy getGlamSystemPolicy() {
		Session s = null;
		// Stays null if the query fails, unlike the overload, which never returns null.
		GlamSystemPasswordPolicy glamPasswordPolicy = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			glamPasswordPolicy = getGlamSystemPolicy(s);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Could not retrieve password policy due to: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return glamPasswordPolicy;
	}

	/**
	 * Returns the stored system policy, or the default policy if none is stored
	 */
	public GlamSystemPasswordPolicy getGlamSystemPolicy(Session s) {
		// Only the row with policyId 1 is ever read, so there is at most one system policy.
		GlamSystemPasswordPolicy dboPolicy = (GlamSystemPasswordPolicy) s.createCriteria(GlamSystemPasswordPolicy.class)
				.add(Expression.eq("policyId", 1)).uniqueResult();

		if (dboPolicy != null) {
			return dboPolicy;
		} else {
			return GlamSystemPasswordPolicy.defaultPolicy();
		}
	}

	public PasswordValidator createPasswordValidator() {
		Session s = null;
		// Null both when the policy is disabled and when the read fails, so callers cannot tell
		// these apart.
		PasswordValidator pwdValidator = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			GlamSystemPasswordPolicy glamPolicy = getGlamSystemPolicy(s);
			pwdValidator = createPasswordValidator(glamPolicy);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return pwdValidator;
	}

	/**
	 * Builds a validator from the policy, or returns null if the policy is disabled
	 */
	public PasswordValidator createPasswordValidator(GlamSystemPasswordPolicy glamPolicy) throws HibernateException {
		// A null enabled flag counts as disabled.
		if ((glamPolicy.getPolicyEnabled() != null) && (glamPolicy.getPolicyEnabled())) {
			LengthRule lengthRule = new LengthRule(glamPolicy.getPolicyLengthMin(), glamPolicy.getPolicyLengthMax());
			// No whitespace allowed
			WhitespaceRule whiteSpaceRule = new WhitespaceRule();

			// Counts the character rules actually added, so a password must satisfy all of them,
			// not just some.
			int characteristics = 0;
			CharacterCharacteristicsRule charRule = new CharacterCharacteristicsRule();

			if ((glamPolicy.getPolicyCountDigits() != null) && (glamPolicy.getPolicyCountDigits() > 0)) {
				// Minimum number of digits
				charRule.getRules().add(new DigitCharacterRule(glamPolicy.getPolicyCountDigits()));
				characteristics++;
			}

			if ((glamPolicy.getPolicyCountNonAlpha() != null) && (glamPolicy.getPolicyCountNonAlpha() > 0)) {
				// Minimum number of non-alphanumeric characters
				charRule.getRules().add(new NonAlphanumericCharacterRule(glamPolicy.getPolicyCountNonAlpha()));
				characteristics++;
			}

			if ((glamPolicy.getPolicyCountUppercase() != null) && (glamPolicy.getPolicyCountUppercase() > 0)) {
				// Minimum number of uppercase characters
				charRule.getRules().add(new UppercaseCharacterRule(glamPolicy.getPolicyCountUppercase()));
				characteristics++;
			}
			if ((glamPolicy.getPolicyCountLowercase() != null) && (glamPolicy.getPolicyCountLowercase() > 0)) {
				// Minimum number of lowercase characters
				charRule.getRules().add(new LowercaseCharacterRule(glamPolicy.getPolicyCountLowercase()));
				characteristics++;
			}

			List<Rule> ruleList = new ArrayList<Rule>();
			ruleList.add(lengthRule);
			ruleList.add(whiteSpaceRule);

			// Example: digits 1 and uppercase 2 set, others 0 or null, gives two rules and
			// numberOfCharacteristics 2. With none set, the empty characteristics rule is left out
			// entirely.
			if (characteristics > 0) {
				charRule.setNumberOfCharacteristics(characteristics);
				ruleList.add(charRule);
			}
			// Create the validator
			return new PasswordValidator(ruleList);
		}
		logger.info("Password policy is disabled");
		return null;
	}

	/**
	 * Requests password changes and suspends inactive accounts for all users
	 * that are not exempt, according to the current password policy
	 * 
	 * @param exemptRoles
	 * @param exemptUsernames
	 */
	public void checkPasswordsAgainstPolicy(List<String> exemptRoles, List<String> exemptUsernames) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			checkPasswordsAgainstPolicy(s, exemptRoles, exemptUsernames);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Get users suitable for password policy checking
	 * 
	 * @param s
	 * @param exemptUsernames
	 * @param exemptRoles
	 * @return
	 */
	private List<KrfUser> getUsers(Session s, List<String> exemptUsernames, List<String> exemptRoles) {
		// Despite its name, this list collects the users who are not exempt and so get checked.
		List<KrfUser> exemptedUsers = new ArrayList<KrfUser>();
		// Only active users with a username are considered.
		List<KrfUser> users = s.createCriteria(KrfUser.class).add(Expression.isNotNull("usrUsername"))
				.add(Expression.eq("usrIsActive", true)).list();
		for (KrfUser user : users) {
			boolean exempt = false;
			if (exemptUsernames != null) {
				for (String exemptUsername : exemptUsernames) {
					// An exempt username match skips the user without looking at roles.
					if (GeneralUtils.equals(exemptUsername, user.getUsrUsername())) {
						exempt = true;
						break;
					}
				}
			}
			if (exempt) {
				continue;
			}

			if (exemptRoles != null) {
				// The break leaves only the inner loop, but exempt stays true, so one matching
				// role on any application excludes the user.
				for (String exemptRole : exemptRoles) {
					for (KrfUserApplication userApp : user.getKrfUserApplicationCollection()) {
						String roleName = userApp.getAppRoleId().getAppRoleName();
						if (GeneralUtils.equals(exemptRole, roleName)) {
							exempt = true;
							break;
						}
					}
				}
			}
			if (exempt) {
				continue;
			}

			exemptedUsers.add(user);
		}
		return exemptedUsers;
	}

	/**
	 * Requests password changes and suspends inactive accounts for all users
	 * that are not exempt, according to the current password policy
	 * 
	 * @param s
	 * @param exemptRoles
	 * @param exemptUsernames
	 */
	public void checkPasswordsAgainstPolicy(Session s, List<String> exemptRoles, List<String> exemptUsernames) {
		// The default policy is used when no row is stored.
		GlamSystemPasswordPolicy activePolicy = getGlamSystemPolicy(s);
		if ((activePolicy.getPolicyEnabled() != null) && (activePolicy.getPolicyEnabled())) {
			List<KrfUser> exemptedUsers = getUsers(s, exemptUsernames, exemptRoles);
			final Date now = Calendar.getInstance().getTime();
			// Epoch seconds, because userLastPwdChange is compared in seconds below.
			final Integer nowSeconds = (int) (now.getTime() / 1000);
			// Example: 90 days gives 90 × 86,400 = 7,776,000 seconds.
			final Integer passwordChangeSeconds = (activePolicy.getPolicyChangeAfterDays() * 60 * 60 * 24);
			// The day product is computed in seconds, then widened before multiplying by 1000: 30
			// days gives 2,592,000 s and 2,592,000,000 ms, which exceeds the int range.
			final Long passwordInactiveMS = (long) (activePolicy.getPolicySuspendInactiveDays() * 60 * 60 * 24) * 1000L;

			SystemUserDao daoSystemUser = new SystemUserDao();
			// One error list is reused for every user and cleared at the start of each pass, so
			// errors from earlier users are discarded.
			ServiceErrorList errors = new ServiceErrorList();

			int batch = 0;
			for (KrfUser glamUser : exemptedUsers) {
				errors.clear();
				// Users who must already change the password are not asked again, but are still
				// checked for inactivity below.
				if ((activePolicy.getPolicyChangeAfterDays() > 0) && !Boolean.TRUE.equals(glamUser.getPasswordChangeRequired())) {
					if (logger.isDebugEnabled()) {
						logger.debug("User " + glamUser.getUsrUsername() + " last password change was on " + glamUser.getUserLastPwdChange());
					}
					// A user who has never changed the password is always asked to change it.
					// Example: last change at 1,000,000 s with 7,776,000 s allowed expires once
					// now passes 8,776,000 s.
					if ((glamUser.getUserLastPwdChange() == null) || ((glamUser.getUserLastPwdChange() + passwordChangeSeconds) < nowSeconds)) {
						if (logger.isInfoEnabled()) {
							logger.info("User " + glamUser.getUsrUsername() + " password needs to be reset");
						}
						daoSystemUser.requestPasswordChange(s, glamUser, errors);
					}
				}

				// A suspend interval of 0 or less disables the inactivity check. A user who never
				// logged in counts as inactive.
				if (activePolicy.getPolicySuspendInactiveDays() > 0) {
					if ((glamUser.getUsrLastLogin() == null) || ((glamUser.getUsrLastLogin().getTime() + passwordInactiveMS) < now.getTime())) {
						if (logger.isDebugEnabled()) {
							logger.debug("User " + glamUser.getUsrUsername() + " last login was on " + glamUser.getUsrLastLogin());
						}
						// The continue also skips the batch counter and flush below for this user.
						if (!glamUser.getUsrIsActive()) {
							continue;
						}
						if (logger.isInfoEnabled()) {
							logger.info("User " + glamUser.getUsrUsername() + " account needs to be suspended");
						}
						daoSystemUser.inValidateUser(s, glamUser, errors);
					}
				}

				// flush and clear the hibernate session every 20 users
				if ((batch++ % 20) == 0) {
					s.flush();
					s.clear();
				}
			}
		} else {
			if (logger.isInfoEnabled()) {
				logger.info("Password policy is not enabled, skipping check.");
			}
		}
	}
}
