/*
 * Static utilities for comparing and converting collections of identified objects, where two
 * elements count as the same when their getId() values are equal, not when the objects are equal.
 * containsAll and NotExistInPredicate both match by id through CollectionUtils.exists. The
 * transform methods reduce persisted objects or DTOs to their id strings.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.model.delta.AuthorizationDoorIdsUserIds;
import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.stg.commons.collections.CollectionUtils;
import com.assaabloy.stg.commons.collections.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * DeltaHelper.
 *
 * Helper class
 *
 */
public class DeltaHelper {

    /**
     * Private, so the class is used only through its static members.
     */
    private DeltaHelper() {

    }

    /**
     * Returns true when both collections have the same size and every element of each has an id
     * match in the other. For example, ids [A,B] and [B,A] give true, while [A,B] and [A,C] give
     * false once B finds no match.
     */
    static <T extends PersistenceBase> boolean containsAll(Collection<T> c1, Collection<T> c2) {

        // Exits early before the search; with equal sizes n, each pass makes up to n squared id
        // comparisons.
        if (c1.size() != c2.size()) {
            return false;
        }

        for (T t1 : c1) {

            if (!CollectionUtils.exists(c2, withSameIdAs(t1))) {
                return false;
            }
        }

        // extra run for making sure both collections contains same items
        for (T t2 : c2) {
            if (!CollectionUtils.exists(c1, withSameIdAs(t2))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls getId() on t, so t needs a non-null id.
     */
    static <T extends PersistenceBase> Predicate<T> withSameIdAs(final T t) {
        return new Predicate<T>() {
            public boolean evaluate(T other) {
                return t.getId().equals(other.getId());
            }
        };
    }

    public static <T extends PersistenceBase> Collection<String> transformToStringId(Collection<T> collection) {

        return CollectionUtils.transform(collection, object -> object.getId());
    }

    /**
     * Transforms DTO which contains ID(UserDto) to list of strings
     * @param collection
     * @return = returns String List with unique user ids. If duplicate id then only one will be added.
     */
    public static <T extends BaseDto> List<String> transformDtoToUniqueStringIds(Collection<T> collection) {

        // The HashSet drops repeated ids, so [u1,u2,u1] yields two entries, and the resulting list
        // has no guaranteed order.
        Set<String> uniqueStringIds = new HashSet<>(); // to handle duplicate
        List<String> finalStringIds;
        for (T user : collection) {
            uniqueStringIds.add(user.getId());
        }
        finalStringIds = new ArrayList<String>(uniqueStringIds);
        return finalStringIds;
    }

    /**
     * Accepts an element when no member of the captured collection shares its id, so filtering
     * with it keeps only elements whose ids are absent from that collection.
     */
    static final class NotExistInPredicate<T extends PersistenceBase> implements Predicate<T> {

        final Collection<T> collection;

        public NotExistInPredicate(Collection<T> collection) {
            this.collection = collection;
        }

        @Override
        public boolean evaluate(final T t1) {

            return !CollectionUtils.exists(collection, new Predicate<T>() {
                @Override
                public boolean evaluate(T t2) {
                    return t1.getId().equals(t2.getId());
                }
            });

        }
    }

    /**
     * Matches an entry whose door ids contain the given access point and whose user ids contain
     * the given user.
     */
    private static class IsDoorUserIntersection implements Predicate<AuthorizationDoorIdsUserIds> {
        private final String accessPoint;
        private final String userId;

        public IsDoorUserIntersection(String accessPoint, String userId) {
            this.accessPoint = accessPoint;
            this.userId = userId;
        }

        @Override
        public boolean evaluate(AuthorizationDoorIdsUserIds authorization) {
            return authorization.getDoorIds().contains(accessPoint) && authorization.getUserIds().contains(userId);
        }
    }

}
