package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.dao.CardholderDAO;
import com.assaabloy.shared.dsr.model.internal.Cardholder;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of CardholderRepository which fetches the cardholders from an injected DAO. Can be
 * configured to be used as a bean in Spring.
 */
public class CardholderRepositoryImpl implements CardholderRepository {

  /** DAO used to retrieve cardholders */
  private CardholderDAO cardholderDAO;

  /** Constructor, stores DAO in a field */
  public CardholderRepositoryImpl(CardholderDAO cardholderDAO) {
    this.cardholderDAO = cardholderDAO;
  }

  /**
   * Wraps the DAO read in a read-only transaction and returns the list just as the DAO gives it.
   */
  @Override
  @Transactional(readOnly = true)
  public List<Cardholder> getCardholders() {
    return cardholderDAO.getCardholders();
  }

}
