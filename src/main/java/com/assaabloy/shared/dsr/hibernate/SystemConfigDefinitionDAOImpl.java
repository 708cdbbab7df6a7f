/*
 * Reads SystemConfigDefinition entities and clears the system config stored on a door. The reset
 * works by loading the Door into the current session and changing its collection, so the rows are
 * removed when the session flushes rather than by a delete statement.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.SystemConfigDefinitionDAO;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * The system config definitions, and the reset of the system config stored on a door.
 */
@Transactional
public class SystemConfigDefinitionDAOImpl implements SystemConfigDefinitionDAO {

    private final SessionFactory sessionFactory;

    public SystemConfigDefinitionDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<SystemConfigDefinition> getAllAsList() {
        // Every definition, unfiltered and unordered.
        return sessionFactory.getCurrentSession().createCriteria(SystemConfigDefinition.class).list();
    }

    @Override
    @Transactional(readOnly = true)
    public SystemConfigDefinition getSystemConfigDefinitionByCode(Integer configCode) {
        // setMaxResults(1) keeps only the first match, so a duplicated config code returns one
        // definition instead of raising an error; the result is null when no definition has the
        // code.
        List<?> definitions = sessionFactory.getCurrentSession()
                .createQuery("from SystemConfigDefinition s where s.configCode = :configCode")
                .setParameter("configCode", configCode).setMaxResults(1).list();
        return definitions.isEmpty() ? null : (SystemConfigDefinition) definitions.get(0);
    }

    /**
     * Empties the door's system config set; the removed rows go with it (delete-orphan).
     */
    @Override
    public void resetAccessPointSystemConfig(String accessPointId) {
        // An unknown access point id loads null, and the reset then does nothing.
        Door door = (Door) sessionFactory.getCurrentSession().get(Door.class, accessPointId);
        if (door != null) {
            // Clearing the managed collection is enough: the change is written at flush or commit
            // with no explicit save.
            door.getDoorSystemConfig().clear();
        }
    }
}
