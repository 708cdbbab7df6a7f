/*
 * Static factory that builds a Descriptor from a reader type and a card type without changing
 * either; the private constructor keeps the class from being created.
 */
package com.assaabloy.shared.dsr.model.external.common;

import com.assaabloy.shared.dsr.model.external.configuration.ReaderType;

public final class DescriptorTranslator {

    private DescriptorTranslator() {
    }

    public static Descriptor translateDescriptor(ReaderType readerType, DescriptorEnums.CardType cardType) {
        return new Descriptor(readerType, cardType);
    }
}
