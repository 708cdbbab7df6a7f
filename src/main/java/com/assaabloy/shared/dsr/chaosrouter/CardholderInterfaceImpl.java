package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.modules.CardholderInterface;

import java.util.List;

/**
 * Implementation of CardholderInterface where getCardholders fetches the cardholders from a configurable
 * repository.
 */
class CardholderInterfaceImpl implements CardholderInterface {

  /** Repository used to retrieve cardholders */
  private CardholderRepository cardholderRepository;

  /**
   * There is no constructor, so setCardholderRepository must be called before this. The call
   * delegates directly and opens no transaction of its own.
   */
  @Override
  public List<Cardholder> getCardholders() {
    return cardholderRepository.getCardholders();
  }

  /**
   * Sets the repository which retrieves the cardholders from, used to inject dependency.
   */
  public void setCardholderRepository(CardholderRepository cardholderRepository) {
    this.cardholderRepository = cardholderRepository;
  }

}
