/*
 * Reads and stores door types through the session bound to the current transaction, running
 * lookups read-only. forTypeId builds on the generic equality lookup and takes the first door type
 * whose doorTypeId matches, or null when none does.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.DoorTypeDAO;
import com.assaabloy.shared.dsr.model.internal.DoorType;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation of the door type store. Runs in the caller's transaction, or in its own
 * when called outside one.
 */
@Transactional
public class DoorTypeDAOImpl implements DoorTypeDAO {

    private final SessionFactory sessionFactory;

    public DoorTypeDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<DoorType> getByEqRestriction(String propertyName, Object value) {
        // propertyName must name a mapped DoorType property, or Hibernate fails when the criteria
        // query runs.
        return session().createCriteria(DoorType.class).add(Restrictions.eq(propertyName, value)).list();
    }

    @Override
    @Transactional(readOnly = true)
    public DoorType forTypeId(String doorTypeId) {
        // No ordering is applied, so if several door types shared a doorTypeId, which one is
        // returned is not fixed.
        List<DoorType> doorTypes = getByEqRestriction("doorTypeId", doorTypeId);
        return doorTypes.isEmpty() ? null : doorTypes.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<DoorType> getAllAsList() {
        return session().createCriteria(DoorType.class).list();
    }

    @Override
    public void saveOrUpdate(DoorType doorType) {
        // Inserts a new door type or reattaches a stored one, and the change is flushed when the
        // transaction commits.
        session().saveOrUpdate(doorType);
    }
}
