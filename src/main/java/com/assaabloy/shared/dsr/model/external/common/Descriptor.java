/*
 * Immutable pair of a reader type and a card type, both fixed at construction.
 * DescriptorTranslator builds these, and ReaderSettings can hold a list of them.
 */
package com.assaabloy.shared.dsr.model.external.common;

import com.assaabloy.shared.dsr.model.external.configuration.ReaderType;

/**
 * One card descriptor of a reader profile: which card type the reader is set up for.
 */
public class Descriptor {

    private final ReaderType readerType;
    private final DescriptorEnums.CardType cardType;

    public Descriptor(ReaderType readerType, DescriptorEnums.CardType cardType) {
        this.readerType = readerType;
        this.cardType = cardType;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public DescriptorEnums.CardType getCardType() {
        return cardType;
    }
}
