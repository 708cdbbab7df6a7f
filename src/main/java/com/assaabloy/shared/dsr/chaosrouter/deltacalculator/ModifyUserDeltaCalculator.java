package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.UserDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.User;

import java.util.HashSet;
import java.util.List;

/**
 * This class is responsible to calculate the delta for a Modify User request
 * <p>
 * For each authorization fetched from DataBase for the user, its authorized door ids
 * are added to the set of affected access points.
 * When done, a new UserDelta is created from the user and those access points and returned.
 */
public class ModifyUserDeltaCalculator implements DeltaCalculator {

    private AccessControllerRepository repository;
    private User user;

    public ModifyUserDeltaCalculator(AccessControllerRepository repository, User user) {
        this.repository = repository;
        this.user = user;
    }

    @Override
    public UserDelta calculateDelta() {
        // Every authorization the repository returns for the user contributes its doors, and the
        // HashSet merges doors shared by several authorizations.
        List<Authorization> authList = repository.getAuthorizationsForUser(user);
        HashSet<String> accessPointSet = new HashSet<>();
        // A user with no authorizations yields a UserDelta with an empty access point set.
        for (Authorization auth : authList) {
            accessPointSet.addAll(auth.getAuthorizedDoorIds());
        }
        UserDto userDto = new UserDto(user);
        return new UserDelta(userDto, accessPointSet);
    }
}
