/*
 * Names a user by id in one of two ways: with only the id, until the User is set later, or built
 * from a User whose id it reads.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.User;

/**
 * A user to add, modify or remove on an access point. Deltas name the user by id; the user itself
 * is loaded and set before the command is sent.
 */
public class UserDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private User user;

    public UserDto(String id) {
        super(id);
    }

    public UserDto(User user) {
        // Calls getId on the argument, so a null user throws NullPointerException before anything
        // is stored.
        super(user.getId());
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
