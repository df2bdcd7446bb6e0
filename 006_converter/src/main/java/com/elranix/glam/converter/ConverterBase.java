/*
 * Two-way conversion contract between a database type A and an API type B.
 */
package com.elranix.glam.converter;

public abstract class ConverterBase<A, B> {
    
    public abstract A toDBOInstance(B api);
    
    /**
     * Passing a null base lets the implementation create the API object itself.
     */
    public B toAPIInstance(A dbo) {
        return toAPIInstance(dbo, null);
    }
    
    public abstract B toAPIInstance(A dbo, B base);
    
    public abstract void updateDBOIntance(B api, A dbo);
}
