/*
 * Builds a Policy DTO from a stored GlamSystemPasswordPolicy by copying each field one to one;
 * there is no reverse direction and no state.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.Policy;
import com.elranix.sog.logic.dbo.GlamSystemPasswordPolicy;

public class ConvertPasswordPolicy {

    /**
     * Convert GlamSystemPasswordPolicy to Policy DTO
     * 
     * @param dbo {@link GlamSystemPasswordPolicy}
     * @return converted {@link Policy}
     */
    public static Policy toApiPolicy(GlamSystemPasswordPolicy dbo) {
        // dbo must be non-null: it is dereferenced without a check, so a null argument throws
        // NullPointerException.
        Policy apiPolicy = new Policy();
        apiPolicy.setId(dbo.getPolicyId());

        // The entity's policyChangePassword becomes changePasswordDays; every other field keeps
        // its name without the policy prefix.
        apiPolicy.setChangePasswordDays(dbo.getPolicyChangePassword());
        apiPolicy.setCountDigits(dbo.getPolicyCountDigits());
        apiPolicy.setCountNonAlpha(dbo.getPolicyCountNonAlpha());
        apiPolicy.setCountLowercase(dbo.getPolicyCountLowercase());
        apiPolicy.setCountUppercase(dbo.getPolicyCountUppercase());
        apiPolicy.setLengthMax(dbo.getPolicyLengthMax());
        apiPolicy.setLengthMin(dbo.getPolicyLengthMin());
        apiPolicy.setStatus(dbo.getPolicyStatus());
        apiPolicy.setValidated(dbo.getPolicyValidated());
        return apiPolicy;
    }

}
