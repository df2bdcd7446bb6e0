/*
 * Builds an API Policy from a stored password policy by copying each rule field across one to one;
 * there is no reverse direction. The class holds no state, so toApiPolicy is called statically.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Policy;
import com.elranix.glam.dbo.GlamSystemPasswordPolicy;

public class ConverterPasswordPolicy {

    public ConverterPasswordPolicy() {
    }
    
    public static Policy toApiPolicy(GlamSystemPasswordPolicy dbo){
        Policy policy = new Policy();
        policy.setId(dbo.getPolicyId());
        policy.setEnabled(dbo.getPolicyEnabled());
        policy.setCountDigits(dbo.getPolicyCountDigits());
        policy.setCountNonAlpha(dbo.getPolicyCountNonAlpha());
        policy.setCountLowercase(dbo.getPolicyCountLowercase());
        policy.setCountUppercase(dbo.getPolicyCountUppercase());
        policy.setLengthMax(dbo.getPolicyLengthMax());
        policy.setLengthMin(dbo.getPolicyLengthMin());
        policy.setStatus(dbo.getPolicyStatus());
        policy.setValidated(dbo.getPolicyValidated());
        // The stored "change after days" value becomes the API's changePasswordDays.
        policy.setChangePasswordDays(dbo.getPolicyChangeAfterDays());
        policy.setSuspendInactiveDays(dbo.getPolicySuspendInactiveDays());
        policy.setAllowPreviousPassword(dbo.getAllowPreviousPassword());
        return policy;
    }
}
