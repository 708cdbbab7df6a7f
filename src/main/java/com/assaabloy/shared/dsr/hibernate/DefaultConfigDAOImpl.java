/*
 * Reads the default config items of a door type, matched by the type's doorTypeId, in read-only
 * transactions. Both queries share one HQL base that fetch-joins each item's configItemInfo, and
 * getByCode narrows that base to a set of definition codes.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.DefaultConfigDAO;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * The default config items of each door type, with their definitions loaded. A door type is
 * matched by its doorTypeId, as DoorType equality is.
 */
@Transactional(readOnly = true)
public class DefaultConfigDAOImpl implements DefaultConfigDAO {

    /**
     * join fetch loads each item's configItemInfo in the same SQL statement, so callers can read
     * it after the transaction without a further query; being an inner join, items without one are
     * left out.
     */
    private static final String BY_DOOR_TYPE = "from DefaultConfigItem i join fetch i.configItemInfo c"
            + " where i.doorType.doorTypeId = :doorTypeId";

    private final SessionFactory sessionFactory;

    public DefaultConfigDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DefaultConfigItem> getByDoorType(DoorType doorType) {
        return sessionFactory.getCurrentSession().createQuery(BY_DOOR_TYPE)
                .setParameter("doorTypeId", doorType.getDoorTypeId()).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DefaultConfigItem> getByCode(DoorType doorType, List<Integer> codes) {
        // A null or empty code list returns an empty list and never reaches the query, whose IN
        // clause needs at least one value.
        if (codes == null || codes.isEmpty()) {
            return new ArrayList<>();
        }
        return sessionFactory.getCurrentSession().createQuery(BY_DOOR_TYPE + " and c.code in (:codes)")
                .setParameter("doorTypeId", doorType.getDoorTypeId()).setParameterList("codes", codes).list();
    }
}
