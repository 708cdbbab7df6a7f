/*
 * Read access to the other config definitions, returned all at once as one list.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.config.OtherConfigDefinition;

import java.util.List;

public interface OtherConfigDefinitionDAO {

    List<OtherConfigDefinition> getAllAsList();
}
