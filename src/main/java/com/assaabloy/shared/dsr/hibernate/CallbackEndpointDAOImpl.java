/*
 * Stores callback endpoints keyed by URL. The lookup by URL creates the row when it is absent, so
 * it also serves as registration, while the other methods save or list the endpoints. Methods run
 * in a read-write transaction, except the listing.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.CallbackEndpointDAO;
import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class CallbackEndpointDAOImpl implements CallbackEndpointDAO {

    private final SessionFactory sessionFactory;

    public CallbackEndpointDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public CallbackEndpoint getEndpointFromURL(String url) {
        // Matching is by exact URL equality.
        List<?> endpoints = sessionFactory.getCurrentSession().createQuery("from CallbackEndpoint c where c.url = :url")
                .setParameter("url", url).setMaxResults(1).list();
        if (!endpoints.isEmpty()) {
            return (CallbackEndpoint) endpoints.get(0);
        }
        // Registering a URL is the first call for it: its row is made here. The caller's transaction may be
        // read-only, which does not flush on its own, so the new row is flushed at once.
        CallbackEndpoint endpoint = new CallbackEndpoint(url);
        sessionFactory.getCurrentSession().save(endpoint);
        sessionFactory.getCurrentSession().flush();
        // The returned endpoint is the instance just saved, now attached to the session.
        return endpoint;
    }

    @Override
    public void saveOrUpdate(CallbackEndpoint callbackEndpoint) {
        sessionFactory.getCurrentSession().saveOrUpdate(callbackEndpoint);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<CallbackEndpoint> getAllAsList() {
        // A read-only override of the class-level transaction; lists every endpoint, in no set
        // order.
        return sessionFactory.getCurrentSession().createCriteria(CallbackEndpoint.class).list();
    }
}
