/*
 * Stores password policies as rows and turns the active one into a password validator. Each of the
 * four public operations has two overloads: one opens its own session and transaction, commits,
 * and on HibernateException logs, rolls back and returns whatever it held before the failure,
 * while the other runs on a caller's session so several steps can share one transaction. A new
 * policy is stored as CREATED and not validated. Validation by a user other than its last changer
 * copies it into a new validated row and first clears the validated flag on every older row. Reads
 * treat validated rows as the active policy and fall back to the default policy when there are
 * none.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.Policy;
import com.elranix.sog.logic.api.PolicyDetail;
import com.elranix.sog.logic.converter.ConvertPasswordPolicy;
import com.elranix.sog.logic.dbo.GlamSystemPasswordPolicy;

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
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class DaoSystemPasswordPolicy extends
		DaoNumericId<GlamSystemPasswordPolicy> {
	
	private static final Logger logger = LogManager
			.getLogger(DaoSystemPasswordPolicy.class);

	public DaoSystemPasswordPolicy() {
	}

	/**
	 * Sets the inherited session factory that every self-managed overload opens its sessions from;
	 * the no-argument constructor does not set it.
	 */
	public DaoSystemPasswordPolicy(SessionFactory factory) {
		super.sessionFactory = factory;
	}

	/**
	 * Failures are only logged, so the caller sees no error; if the insert fails, the id on the
	 * passed policy is left as it was.
	 */
	public void createUpdate(Policy policy) {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			createUpdate(s, policy);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Create policy: " + ex);
			// Rollback is attempted only while the transaction is still active, which avoids a
			// second exception inside the handler.
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				// Clearing before closing detaches every entity the session loaded, so none of
				// them keep a link to the closed session.
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Always inserts a new row and never edits an existing one, so each request adds its own
	 * history entry; the caller's session must already have an open transaction.
	 */
	public void createUpdate(Session s, Policy policy) throws HibernateException {
		GlamSystemPasswordPolicy glamPolicy = new GlamSystemPasswordPolicy();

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
		// The request starts as CREATED and unvalidated, so createPasswordValidator ignores it
		// until validate produces a validated copy.
		glamPolicy.setPolicyStatus(Policy.ePolicyStatus.CREATED);
		glamPolicy.setPolicyValidated(false);
		// The requesting user is recorded here so that validate can refuse approval by the same
		// user.
		glamPolicy.setLastChangedBy(SecurityUtils.getUserId());

		// add returns the generated key, which is copied back onto the API object so the caller
		// learns the new id.
		Integer id = add(glamPolicy, s);
		policy.setId(id);
	}

	public PolicyDetail validate(Integer id, ServiceErrorList errors) {
		PolicyDetail validated = null;
		Session s = null;

		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			validated = validate(s, id, errors);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive()) {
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

	/**
	 * Returns null whenever it adds an error to errors, so callers must check errors rather than
	 * rely on the result alone.
	 */
	public PolicyDetail validate(Session s, Integer id, ServiceErrorList errors) throws HibernateException {
		PolicyDetail validated = null;
		String validatingId = SecurityUtils.getUserId();
		
		GlamSystemPasswordPolicy glamPolicy = (GlamSystemPasswordPolicy) s.createCriteria(GlamSystemPasswordPolicy.class).add(Expression.eq("policyId", id)).uniqueResult();
		
		if (glamPolicy != null) {
			
			// Four-eyes rule: when the validating user is the one who last changed the request, an
			// error is added and nothing is written.
			if (glamPolicy.getLastChangedBy().equals(validatingId)) {
				logger.warn("Creator cannot validate as well.");
				InvalidOperationError err = new InvalidOperationError(
						"SFC_INVALID_REQUEST", "SFC_CREATOR_CANNOT_VALIDATE",
						"Creator cannot validate as well.");
				errors.add(err);
			} else {
				// The request row itself stays unchanged and keeps status CREATED; the validated
				// policy is a separate copy.
				GlamSystemPasswordPolicy cloned = glamPolicy.clone();

				// flag some other policy as outdated
				Query q = s.createQuery("UPDATE GlamSystemPasswordPolicy SET policyValidated=false WHERE policyValidated=true");
				// After this bulk update and the insert below, the new copy is the only row with
				// the validated flag set, as long as both run in the same transaction.
				q.executeUpdate();

				cloned.setLastChangedBy(SecurityUtils.getUserId());
				cloned.setPolicyStatus(Policy.ePolicyStatus.VALIDATED);
				cloned.setPolicyValidated(true);
				// Links the copy back to the request it was made from.
				cloned.setCreatedPolicy(glamPolicy);
				Integer clonedId = add(cloned, s);
				// Setting the generated id on the copy lets the converted API policy carry it.
				cloned.setPolicyId(clonedId);
				validated = new PolicyDetail();
				validated.setActivePolicy(ConvertPasswordPolicy.toApiPolicy(cloned));
			}
		} else {
			// The error records the requested id as text, using "null" for a null id.
			EntityNotFoundError er = new EntityNotFoundError("id", id == null ? "null" : id.toString());
			errors.add(er);
		}
		return validated;
	}

	/**
	 * The result is prefilled with the default policy, so a database failure still returns a
	 * usable detail instead of null.
	 */
	public PolicyDetail getSystemPolicy() {
		Session s = null;
		
		PolicyDetail detail = new PolicyDetail();
		GlamSystemPasswordPolicy policy = GlamSystemPasswordPolicy.defaultPolicy();
		detail.setActivePolicy(ConvertPasswordPolicy.toApiPolicy(policy));

		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			detail = getSystemPolicy(s);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive()) {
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

	/**
	 * The active-policy query has no ordering, so when more than one row is validated the first
	 * row returned is used.
	 */
	public PolicyDetail getSystemPolicy(Session s) throws HibernateException {
		PolicyDetail detail = new PolicyDetail();
		
		List<GlamSystemPasswordPolicy> activePolicies = s.createCriteria(GlamSystemPasswordPolicy.class)
			.add(Expression.eq("policyValidated", true))
			.list();
		if (activePolicies != null && !activePolicies.isEmpty()) {
			GlamSystemPasswordPolicy sogActivePolicy = activePolicies.get(0);
			Policy activePolicy = ConvertPasswordPolicy.toApiPolicy(sogActivePolicy);
			detail.setActivePolicy(activePolicy);
			
			// Picks the newest CREATED request with an id above the active row's id; for example,
			// with active id 7 and CREATED ids 5, 8 and 9 the requested policy is 9. A request
			// older than the validated copy therefore no longer shows as pending.
			List<GlamSystemPasswordPolicy> createdPolicies = s.createCriteria(GlamSystemPasswordPolicy.class)
					.add(Expression.eq("policyStatus", Policy.ePolicyStatus.CREATED))
					.add(Expression.gt("policyId", sogActivePolicy.getPolicyId()))
					.addOrder(Order.desc("policyId"))
					.setMaxResults(1)
					.list();
			if (createdPolicies != null && !createdPolicies.isEmpty()) {
				Policy requestedPolicy = ConvertPasswordPolicy.toApiPolicy(createdPolicies.get(0));
				detail.setRequestedPolicy(requestedPolicy);
			}
		} else {
			// With no validated row, the default policy is reported as active and no requested
			// policy is set, even if CREATED rows exist.
			detail.setActivePolicy(ConvertPasswordPolicy.toApiPolicy(GlamSystemPasswordPolicy.defaultPolicy()));
		}
		return detail;
	}
	
	/**
	 * Same selection as getSystemPolicy but returns the entity itself, which
	 * createPasswordValidator needs to read the counts.
	 */
	protected GlamSystemPasswordPolicy getActivePolicy(Session s) throws HibernateException {
		PolicyDetail detail = new PolicyDetail();
		
		List<GlamSystemPasswordPolicy> activePolicies = s.createCriteria(GlamSystemPasswordPolicy.class)
			.add(Expression.eq("policyValidated", true))
			.list();
		if (activePolicies != null && !activePolicies.isEmpty()) {
			return activePolicies.get(0);
		}
		return GlamSystemPasswordPolicy.defaultPolicy();
	}
	
	/**
	 * Returns null when the database lookup fails.
	 */
	public PasswordValidator createPasswordValidator() {
		Session s = null;
		PasswordValidator pwdValidator = null;

		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			pwdValidator = createPasswordValidator(s);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Validation of policy caused error: " + ex);
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive()) {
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
	 * The validator reflects the active policy at call time; it is not refreshed when a later
	 * validation changes the policy.
	 */
	public PasswordValidator createPasswordValidator(Session s) throws HibernateException {
		GlamSystemPasswordPolicy glamPolicy = getActivePolicy(s);
		
		LengthRule lengthRule = new LengthRule(glamPolicy.getPolicyLengthMin(), glamPolicy.getPolicyLengthMax());
		
		// Passwords containing whitespace are always rejected, whatever the policy says.
		WhitespaceRule whiteSpaceRule = new WhitespaceRule();
		
		// Counts the character-class sub-rules added below; a class whose count is null or zero
		// gets no rule.
		int characteristics = 0;
		CharacterCharacteristicsRule charRule = new CharacterCharacteristicsRule();
		if (glamPolicy.getPolicyCountDigits() != null && glamPolicy.getPolicyCountDigits()>0) {
			charRule.getRules().add(new DigitCharacterRule(glamPolicy.getPolicyCountDigits()));
			characteristics++;
		}
		if (glamPolicy.getPolicyCountNonAlpha()!= null && glamPolicy.getPolicyCountNonAlpha()>0) {
			charRule.getRules().add(new NonAlphanumericCharacterRule(glamPolicy.getPolicyCountNonAlpha()));
			characteristics++;
		}
		if (glamPolicy.getPolicyCountUppercase()!= null && glamPolicy.getPolicyCountUppercase()>0) {
			charRule.getRules().add(new UppercaseCharacterRule(glamPolicy.getPolicyCountUppercase()));
			characteristics++;
		}
		if (glamPolicy.getPolicyCountLowercase()!= null && glamPolicy.getPolicyCountLowercase()>0) {
			charRule.getRules().add(new LowercaseCharacterRule(glamPolicy.getPolicyCountLowercase()));
			characteristics++;
		}
		
		List<Rule> ruleList = new ArrayList<Rule>();
		ruleList.add(lengthRule);
		ruleList.add(whiteSpaceRule);
		// The character rule is added only when at least one class is configured.
		if (characteristics>0) {
			// Requiring as many characteristics as there are sub-rules means every configured
			// class must be met. For example, digits 1 and uppercase 2 with the others zero gives
			// two sub-rules, so a password needs at least one digit and two uppercase letters.
			charRule.setNumberOfCharacteristics(characteristics);
			ruleList.add(charRule);
		}
		
		return new PasswordValidator(ruleList);		
	}
}
