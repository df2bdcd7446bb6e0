package com.elranix.glam.worker.activities;

import com.elranix.glam.dao.DaoSystemPasswordPolicy;

import java.util.List;

/**
 * Checks the system users against the password policy, as PUT /pwdpolicy/check/passwords does:
 * users whose password is older than the policy allows must change it, users inactive longer than
 * it allows are suspended; the exempt roles and usernames are left alone.
 */
public class PasswordResetCheckActivity implements IPasswordResetCheckActivity {

    /**
     * Must be set through setDaoPolicy before evaluate is called; evaluate does not check it.
     */
    private DaoSystemPasswordPolicy daoPolicy;

    private List<String> exemptPasswordChangeRoles;

    private List<String> exemptPasswordChangeUsers;

    @Override
    public void evaluate() {
        // The exempt lists are passed on exactly as the setters stored them; a list never set goes
        // through as null.
        daoPolicy.checkPasswordsAgainstPolicy(exemptPasswordChangeRoles, exemptPasswordChangeUsers);
    }

    public void setDaoPolicy(DaoSystemPasswordPolicy daoPolicy) {
        this.daoPolicy = daoPolicy;
    }

    public void setExemptPasswordChangeRoles(List<String> exemptPasswordChangeRoles) {
        this.exemptPasswordChangeRoles = exemptPasswordChangeRoles;
    }

    public void setExemptPasswordChangeUsers(List<String> exemptPasswordChangeUsers) {
        this.exemptPasswordChangeUsers = exemptPasswordChangeUsers;
    }
}
