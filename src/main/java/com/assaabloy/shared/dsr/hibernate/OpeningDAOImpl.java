/*
 * Reads and writes Opening entities through the session bound to the current transaction. getById
 * turns a missing row into IdNotFoundDAOException, and the transaction settings stop that
 * exception from rolling back the caller's work, so a caller can catch it and carry on.
 * getByParams builds an equality filter from arbitrary property/value pairs, and
 * getAllOutOfSynchOpenings finds the openings whose status marks a change still to be made.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.IdNotFoundDAOException;
import com.assaabloy.shared.dsr.dao.OpeningDAO;
import com.assaabloy.shared.dsr.model.internal.Opening;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * The openings (cylinder doors). An unknown id is not a failure of the caller's transaction.
 */
@Transactional(noRollbackFor = IdNotFoundDAOException.class)
public class OpeningDAOImpl implements OpeningDAO {

    /** Statuses of openings whose change is still to be made: TO_BE_CREATED, TO_BE_DELETED, ... */
    private static final String PENDING_STATUS_PATTERN = "TO_BE_%";

    private final SessionFactory sessionFactory;

    public OpeningDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public void saveOrUpdate(Opening opening) {
        session().saveOrUpdate(opening);
    }

    @Override
    public void update(Opening opening) {
        // merge copies the argument's state onto the session's own instance and leaves the
        // argument detached, whereas saveOrUpdate attaches the given instance itself.
        session().merge(opening);
    }

    @Override
    public void delete(Opening opening) {
        // The stored row is looked up by id first, so deleting an unknown or already deleted
        // opening does nothing instead of failing.
        Object stored = session().get(Opening.class, opening.getId());
        if (stored != null) {
            session().delete(stored);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = IdNotFoundDAOException.class)
    public Opening getById(String id) {
        Opening opening = (Opening) session().get(Opening.class, id);
        if (opening == null) {
            throw new IdNotFoundDAOException("No opening with id " + id);
        }
        return opening;
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Opening> getByParams(Map<Object, Object> params) {
        Criteria criteria = session().createCriteria(Opening.class);
        for (Map.Entry<Object, Object> param : params.entrySet()) {
            // Each key is turned into a property name with String.valueOf and all conditions are
            // joined with AND; an empty map returns every opening.
            criteria.add(Restrictions.eq(String.valueOf(param.getKey()), param.getValue()));
        }
        return criteria.list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Opening> getAllOutOfSynchOpenings() {
        // In LIKE, '%' matches any tail, and each '_' also matches any single character, not only
        // an underscore.
        return session().createQuery("from Opening o where o.status like :pending")
                .setParameter("pending", PENDING_STATUS_PATTERN).list();
    }
}
