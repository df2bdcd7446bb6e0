package com.elranix.glam.services;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the services that change data on behalf of the current user: holds the session factory
 * and records the current user as the last changer.
 */
public abstract class BaseUserService {

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    protected IUserInfoService userInfoService;

    /**
     * The id of the user the current request runs for.
     */
    protected String getLastChangedBy() {
        return userInfoService.getUserId();
    }
}
