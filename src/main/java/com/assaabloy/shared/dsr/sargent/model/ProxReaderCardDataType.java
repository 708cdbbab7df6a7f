/*
 * Each ordinal is the value the descriptor shares, so constants must not be reordered.
 */
package com.assaabloy.shared.dsr.sargent.model;

/**
 * What a prox descriptor table record reads from the card. The ordinals match
 * DescriptorEnums.CardDataTypesWithPacs.
 */
public enum ProxReaderCardDataType {
    PROXREADERCARDDATATYPE_CSN,
    PROXREADERCARDDATATYPE_APPLICATION,
    PROXREADERCARDDATATYPE_PACS
}
