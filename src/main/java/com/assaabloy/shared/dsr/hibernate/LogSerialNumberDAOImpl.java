/*
 * Persists and removes LogSerialNumber records through the current transaction's session.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.LogSerialNumberDAO;
import com.assaabloy.shared.dsr.model.internal.LogSerialNumber;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class LogSerialNumberDAOImpl implements LogSerialNumberDAO {

    private final SessionFactory sessionFactory;

    public LogSerialNumberDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void save(LogSerialNumber logSerialNumber) {
        // save always inserts a new row; it does not update an existing one.
        sessionFactory.getCurrentSession().save(logSerialNumber);
    }

    @Override
    public void removeLogSerialNumberData(String lockId) {
        // A bulk delete of every record for the lock, done without loading them and leaving
        // instances already in the session untouched; an unknown lock deletes nothing.
        sessionFactory.getCurrentSession().createQuery("delete from LogSerialNumber where lockId = :lockId")
                .setParameter("lockId", lockId).executeUpdate();
    }
}
