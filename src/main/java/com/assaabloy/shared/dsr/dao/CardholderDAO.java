/*
 * Gives read access to all stored cardholders as one list.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Cardholder;

import java.util.List;

public interface CardholderDAO {

    List<Cardholder> getCardholders();
}
