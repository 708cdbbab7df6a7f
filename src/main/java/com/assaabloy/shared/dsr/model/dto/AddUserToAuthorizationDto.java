/*
 * Extends UserDto with the id of the authorization that brought the user in, so the id stays on
 * the object while it sits among a delta's added users.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.User;

/**
 * A user that becomes new to an access point because it was added to an authorization. It is sent
 * to the access point like any other added user.
 */
public class AddUserToAuthorizationDto extends UserDto {

    private static final long serialVersionUID = 1L;

    private final String authorizationId;

    public AddUserToAuthorizationDto(User user, String authorizationId) {
        super(user);
        this.authorizationId = authorizationId;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }
}
