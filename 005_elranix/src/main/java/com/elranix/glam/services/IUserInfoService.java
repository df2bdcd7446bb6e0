package com.elranix.glam.services;

/**
 * Tells the services who the current user is.
 */
public interface IUserInfoService {

    /**
     * The id of the user the current call works for.
     */
    String getUserId();
}
