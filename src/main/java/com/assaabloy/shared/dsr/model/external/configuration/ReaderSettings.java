/*
 * Mutable holder filled field by field through setters; references start null and flags start
 * false. The descriptor field arrays and the Descriptor list are stored as the given references,
 * not copied, so later changes by the caller show through.
 */
package com.assaabloy.shared.dsr.model.external.configuration;

import com.assaabloy.shared.dsr.model.external.common.Descriptor;

import java.util.List;

/**
 * A profile's reader section translated for one access point: the descriptor field arrays as
 * they will be turned into prox descriptor table records, and the reader options.
 */
public class ReaderSettings {

    /**
     * Each array holds one descriptor's fields in DescriptorItemId order, with index 0 being the
     * card type; getDescriptors returns the same list that was set.
     */
    private List<String[]> descriptors;
    private List<Descriptor> readerDescriptors;
    private ReaderFwType readerFwType;
    /**
     * False unless set, even when a descriptor's BLUETOOTH_TWIST_GO field is on; nothing here
     * derives one from the other.
     */
    private boolean enableBluetoothTwistAndGo;
    private ReaderType readerType;
    /**
     * Boxed, so it can stay null when no value has been set.
     */
    private Integer percentage;
    /**
     * Stored independently of the PIV_DESFIRE field in the descriptors, and nothing here keeps the
     * two in step.
     */
    private boolean nistPivDesfire;

    public List<String[]> getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(List<String[]> descriptors) {
        this.descriptors = descriptors;
    }

    public void setReaderDecriptors(List<Descriptor> readerDescriptors) {
        this.readerDescriptors = readerDescriptors;
    }

    public void setReaderFwType(ReaderFwType readerFwType) {
        this.readerFwType = readerFwType;
    }

    public boolean isEnableBluetoothTwistAndGo() {
        return enableBluetoothTwistAndGo;
    }

    public void setEnableBluetoothTwistAndGo(boolean enableBluetoothTwistAndGo) {
        this.enableBluetoothTwistAndGo = enableBluetoothTwistAndGo;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public void setReaderType(ReaderType readerType) {
        this.readerType = readerType;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }

    public boolean isNistPivDesfire() {
        return nistPivDesfire;
    }

    public void setNistPivDesfire(boolean nistPivDesfire) {
        this.nistPivDesfire = nistPivDesfire;
    }
}
