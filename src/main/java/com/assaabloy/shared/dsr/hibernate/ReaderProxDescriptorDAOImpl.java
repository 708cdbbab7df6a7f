/*
 * Loads, saves and deletes ReaderProxDescriptor entities keyed by the access point id, using the
 * session of the current transaction.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.ReaderProxDescriptorDAO;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * The prox descriptor table of each access point, stored under the access point's id.
 */
@Transactional
public class ReaderProxDescriptorDAOImpl implements ReaderProxDescriptorDAO {

    private final SessionFactory sessionFactory;

    public ReaderProxDescriptorDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @Transactional(readOnly = true)
    public ReaderProxDescriptor getReaderProxDescriptor(String accessPointId) {
        // Returns null when the access point has no descriptor.
        return (ReaderProxDescriptor) sessionFactory.getCurrentSession().get(ReaderProxDescriptor.class, accessPointId);
    }

    @Override
    public void saveUpdateReaderDescriptorToRepository(ReaderProxDescriptor readerProxDescriptor) {
        // merge inserts or updates by id and copies the state onto a session-managed instance; the
        // passed object itself stays detached.
        sessionFactory.getCurrentSession().merge(readerProxDescriptor);
    }

    @Override
    public void deleteReaderProxDescriptor(String accessPointId) {
        // A bulk delete that removes the row for this id, if there is one, without loading it and
        // without touching instances already in the session.
        sessionFactory.getCurrentSession().createQuery("delete from ReaderProxDescriptor where id = :id")
                .setParameter("id", accessPointId).executeUpdate();
    }

    @Override
    public void deleteAllReaderProxDescriptor() {
        // Removes every descriptor in a single statement.
        sessionFactory.getCurrentSession().createQuery("delete from ReaderProxDescriptor").executeUpdate();
    }
}
