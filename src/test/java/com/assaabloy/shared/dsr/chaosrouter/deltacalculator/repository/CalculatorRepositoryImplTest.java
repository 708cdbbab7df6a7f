/*
 * Stores two users and two authorizations in the test transaction, then asks the calculator
 * repository which door/user pairs removing or adding an authorization would change. Each test
 * runs in a transaction that Spring rolls back, so the stored rows are fresh for every test.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository;

import static org.junit.Assert.assertEquals;

import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The add and remove deltas, worked out from stored authorizations: a1 gives u1 and u2 doors d1
 * and d2, a2 gives u2 door d1 too.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dao-test-context.xml")
@Transactional
public class CalculatorRepositoryImplTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private CalculatorRepository calculatorRepository;

    private Schedule alwaysOn;

    @Before
    public void storeAuthorizations() {
        Session session = sessionFactory.getCurrentSession();
        // The always-on schedule row is read from the test database rather than saved here.
        alwaysOn = (Schedule) session.get(Schedule.class, Schedule.ALWAYS_ON_ID);
        for (String user : Arrays.asList("u1", "u2")) {
            session.save(new User(user, Collections.<Credential>emptyList(), null, 0));
        }
        session.save(authorization("a1", Arrays.asList("u1", "u2"), Arrays.asList("d1", "d2")));
        session.save(authorization("a2", Arrays.asList("u2"), Arrays.asList("d1")));
        // Flushes so that the repository's queries in the same transaction see the saved rows.
        session.flush();
    }

    @Test
    public void removeDeltaKeepsUsersAnotherAuthorizationStillGivesTheDoor() {
        // u2 keeps d1 because a1 and a2 both give it; every other pair is given by a1 alone and
        // lands in the delta.
        Map<String, Set<String>> delta = calculatorRepository.getRemoveDelta(set("d1", "d2"), set("u1", "u2"));

        Map<String, Set<String>> expected = new HashMap<>();
        expected.put("d1", set("u1"));
        expected.put("d2", set("u1", "u2"));
        assertEquals(expected, delta);
    }

    @Test
    public void addDeltaHoldsOnlyPairsNoStoredAuthorizationGives() {
        // a3 is never saved. Of its pairs, u2 at d1 and u2 at d2 are already given by a1, so only
        // the u3 pairs and u2 at d3 are new.
        List<Pair<String, String>> delta = calculatorRepository.getAddDelta(
                authorization("a3", Arrays.asList("u2", "u3"), Arrays.asList("d1", "d2", "d3")));

        List<String> pairs = new ArrayList<>();
        for (Pair<String, String> pair : delta) {
            // A pair holds the door on the left and the user on the right.
            pairs.add(pair.getLeft() + "/" + pair.getRight());
        }
        // Sorted because the delta's order is not part of what is checked.
        Collections.sort(pairs);
        assertEquals(Arrays.asList("d1/u3", "d2/u3", "d3/u2", "d3/u3"), pairs);
    }

    private Authorization authorization(String id, List<String> users, List<String> doors) {
        // An always-on ACCESS authorization with count 0.
        return new Authorization(id, alwaysOn, Collections.singleton(AuthorizationType.ACCESS), 0, users, doors);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
