/*
 * Stores one communication endpoint per access point through the Hibernate session bound to the
 * current transaction. Lookups by access point id take the first match and return null when there
 * is none. updateAccessPointEndpoint builds on that lookup: it reuses the stored endpoint or
 * creates one for the door, hands it the new parameters, and saves it in the same session.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.CommunicationEndpointDAO;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * The communication endpoint of each access point, found by the access point's id.
 */
@Transactional
public class CommunicationEndpointDAOImpl implements CommunicationEndpointDAO {

    private final SessionFactory sessionFactory;

    public CommunicationEndpointDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    @Transactional(readOnly = true)
    public CommunicationEndpoint getAccessPointEndpoint(String accessPointId) {
        // setMaxResults(1) fetches one row only; with no order clause, which row that is is not
        // fixed.
        List<?> endpoints = session().createQuery("from CommunicationEndpoint e where e.accessPointId = :accessPointId")
                .setParameter("accessPointId", accessPointId).setMaxResults(1).list();
        return endpoints.isEmpty() ? null : (CommunicationEndpoint) endpoints.get(0);
    }

    @Override
    public void updateAccessPointEndpoint(Door accessPoint, EndpointParam endpointParam, EndpointParam nextEndpointParam,
            Date date) {
        CommunicationEndpoint endpoint = getAccessPointEndpoint(accessPoint.getId());
        // No endpoint yet for this door, so one keyed by the door id is created and the method
        // acts as insert as well as update.
        if (endpoint == null) {
            endpoint = new CommunicationEndpoint(accessPoint.getId());
        }
        endpoint.updateEndpointParams(endpointParam, nextEndpointParam, date);
        session().saveOrUpdate(endpoint);
    }

    @Override
    public void saveOrUpdate(CommunicationEndpoint communicationEndpoint) {
        session().saveOrUpdate(communicationEndpoint);
    }

    @Override
    public void delete(CommunicationEndpoint communicationEndpoint) {
        session().delete(communicationEndpoint);
    }

    @Override
    public void deleteAllCommunicationEndpoint() {
        Session session = session();
        // Every endpoint is loaded and deleted one at a time, so Hibernate's per-entity delete
        // handling runs for each and the cost grows with the table.
        for (Object endpoint : session.createCriteria(CommunicationEndpoint.class).list()) {
            session.delete(endpoint);
        }
    }
}
