/*
 * Carries a mobile transaction together with the service errors met while handling it.
 */
package com.elranix.glam.dao.result;

import com.elranix.glam.mobile.api.MobileTransaction;
import com.elranix.krest.manager.validator.ServiceErrorList;

public class MobileTransactionResult
{
    MobileTransaction mobileTransaction;
    
    ServiceErrorList errorList;

    /**
     * Starts with an empty error list, as the one-argument constructor does, so getErrorList is
     * non-null. Only the two-argument constructor and the setter can leave it null.
     */
    public MobileTransactionResult()
    {
        this.errorList = new ServiceErrorList();
    }

    /**
     * Both values are stored as given, and neither is checked for null.
     */
    public MobileTransactionResult(MobileTransaction mobileTransaction, ServiceErrorList errorList)
    {
        this.mobileTransaction = mobileTransaction;
        this.errorList = errorList;
    }

    public MobileTransactionResult(MobileTransaction mobileTransaction)
    {
        this.mobileTransaction = mobileTransaction;
        this.errorList = new ServiceErrorList();
    }
    
    public MobileTransaction getMobileTransaction()
    {
        return mobileTransaction;
    }

    public void setMobileTransaction(MobileTransaction mobileTransaction)
    {
        this.mobileTransaction = mobileTransaction;
    }

    public ServiceErrorList getErrorList()
    {
        return errorList;
    }

    public void setErrorList(ServiceErrorList errorList)
    {
        this.errorList = errorList;
    }
}
