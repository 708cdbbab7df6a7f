/*
 * A single-method source of cardholders, so a lambda can implement it.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.model.internal.Cardholder;

import java.util.List;

@FunctionalInterface
public interface CardholderRepository {

  /** Returns all cardholders */
  List<Cardholder> getCardholders();

}
