/*
 * Immutable holder of a parsed table and two flags, all given at construction. The list and its
 * byte arrays are stored and returned as given, not copied, so changes made to them afterwards
 * show through getPdtTable.
 */
package com.assaabloy.shared.dsr.model.internal.readerconfig;

import java.util.List;

/**
 * A parsed prox descriptor table: the descriptor records as the reader takes them, in slot order,
 * and whether the table holds a BLE card type and asks for the activity indicator.
 */
public class AccessPointProxDescriptorDetails {

    private final List<byte[]> pdtTable;
    private final boolean bleCardType;
    private final boolean showIndicator;

    public AccessPointProxDescriptorDetails(List<byte[]> pdtTable, boolean bleCardType, boolean showIndicator) {
        this.pdtTable = pdtTable;
        this.bleCardType = bleCardType;
        this.showIndicator = showIndicator;
    }

    public List<byte[]> getPdtTable() {
        return pdtTable;
    }

    public boolean isBleCardType() {
        return bleCardType;
    }

    public boolean isShowIndicator() {
        return showIndicator;
    }
}
