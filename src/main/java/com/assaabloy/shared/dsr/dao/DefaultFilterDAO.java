/*
 * Read access to the default filters, returned all at once as one list.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;

import java.util.List;

public interface DefaultFilterDAO {

    List<DefaultFilter> getAllAsList();
}
