/*
 * Reduces a KrfUser to a UserMinimal holding only its id, first name and last name; no other user
 * field is carried.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.krest.manager.dbo.KrfUser;

public class ConverterMinimalUser {

    public static UserMinimal toApi(KrfUser user) {
        UserMinimal dto = new UserMinimal();
        dto.setUserId(user.getUsrId());
        dto.setFirstName(user.getUsrFirstname());
        dto.setLastName(user.getUsrLastname());
        return dto;
    }

}
