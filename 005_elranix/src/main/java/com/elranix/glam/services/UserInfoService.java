/*
 * Provides the current user id through IUserInfoService by delegating to SecurityUtils.
 */
package com.elranix.glam.services;

import com.elranix.glam.utils.SecurityUtils;

import org.springframework.stereotype.Service;

@Service
public class UserInfoService implements IUserInfoService {

    @Override
    public String getUserId() {
        return SecurityUtils.getUserId();
    }
}
