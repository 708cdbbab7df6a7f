/*
 * Gives read access to the whole list of cardholders in a single call.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.Cardholder;

import java.util.List;

/**
 * Read access to the cardholders.
 */
public interface CardholderInterface {

    List<Cardholder> getCardholders();
}
