package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.model.external.CardholderDTO;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.translator.Externalizer;

/**
 * Class used to externalize a cardholder.
 */
public class CardholderDTOExternalizer implements Externalizer<Cardholder, CardholderDTO> {

  /**
   * Externalizes a internal cardholder object to a external {@link CardholderDTO} object.
   */
  @Override
  public final CardholderDTO externalize(Cardholder internal) {
    // Only first name, last name and cardholder id are copied. Other cardholder fields are left
    // unset in the DTO. The method is final, so subclasses cannot change this mapping.
    CardholderDTO cardHolderDTO = new CardholderDTO();
    cardHolderDTO.setFirstName(internal.getFirstname());
    cardHolderDTO.setLastName(internal.getLastname());
    cardHolderDTO.setCardholderId(internal.getCardholderId());
    
    return cardHolderDTO;
  }

}
