/*
 * A mutable bean with an implicit no-argument constructor and a getter and setter for each field,
 * so a record is filled one field at a time. No setter checks or converts its value. Numeric
 * fields read 0 and object fields read null until they are set, so an unset field cannot be told
 * apart from one set to zero. Nothing here enforces the hex or '-' formats described above.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCommunicationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderDiversificationAlgorithm;

import java.util.List;

/**
 * One record of a reader's prox descriptor table: which card the reader accepts in a slot and
 * how it reads the credential from it. Key OID and application id are six hex digits; PIV fields
 * are field numbers joined by '-'.
 */
public class ProxDescriptorTableRecord {

    /**
     * A plain int with no range check; it reads 0 both when set to zero and when never set.
     */
    private int slotNumber;
    private ProxReaderCardType cardType;
    private ProxReaderCardDataType cardDataType;
    /**
     * Kept exactly as given and null until set; nothing here checks the six-hex-digit form.
     */
    private String keyOid;
    /**
     * Like keyOid, it is stored as given, with no check of its form.
     */
    private String applicationId;
    private ProxReaderAuthenticationMode authenticationMode;
    private ProxReaderAuthenticationAlgorithm authenticationAlgorithm;
    private ProxReaderDiversificationAlgorithm diversificationAlgorithm;
    /**
     * Any int is accepted, including negative values.
     */
    private int keyNumber;
    private ProxReaderCommunicationMode communicationMode;
    /**
     * These file values are independent ints, so nothing here keeps the offset and length within
     * any bound.
     */
    private int fileNumber;
    private int fileOffset;
    private int fileLength;
    /**
     * Stored as given, with no check that maskBegin and maskCount fit inside the file length.
     */
    private int maskBegin;
    private int maskCount;
    private int shiftDirection;
    private int shiftCount;
    /**
     * Held as an int rather than a boolean, so the setter accepts any value, not just 0 and 1; the
     * same holds for the flag-like fields below.
     */
    private int reverse;
    private int special;
    private int forceSentinel;
    private int s37BitAddSentinel;
    private int showIndicator;
    /**
     * Holds the list it was given rather than a copy, so changes the caller later makes to that
     * list show through the getter. It is null until set.
     */
    private List<Integer> allowableMap;
    /**
     * Field numbers joined by '-', for example fields 1, 2 and 5 give "1-2-5". The value is kept
     * as one string and is not split here.
     */
    private String pivFields;

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public ProxReaderCardType getCardType() {
        return cardType;
    }

    public void setCardType(ProxReaderCardType cardType) {
        this.cardType = cardType;
    }

    public ProxReaderCardDataType getCardDataType() {
        return cardDataType;
    }

    public void setCardDataType(ProxReaderCardDataType cardDataType) {
        this.cardDataType = cardDataType;
    }

    public String getKeyOid() {
        return keyOid;
    }

    public void setKeyOid(String keyOid) {
        this.keyOid = keyOid;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public ProxReaderAuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(ProxReaderAuthenticationMode authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public ProxReaderAuthenticationAlgorithm getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    public void setAuthenticationAlgorithm(ProxReaderAuthenticationAlgorithm authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
    }

    public ProxReaderDiversificationAlgorithm getDiversificationAlgorithm() {
        return diversificationAlgorithm;
    }

    public void setDiversificationAlgorithm(ProxReaderDiversificationAlgorithm diversificationAlgorithm) {
        this.diversificationAlgorithm = diversificationAlgorithm;
    }

    public int getKeyNumber() {
        return keyNumber;
    }

    public void setKeyNumber(int keyNumber) {
        this.keyNumber = keyNumber;
    }

    public ProxReaderCommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(ProxReaderCommunicationMode communicationMode) {
        this.communicationMode = communicationMode;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(int fileNumber) {
        this.fileNumber = fileNumber;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public int getMaskBegin() {
        return maskBegin;
    }

    public void setMaskBegin(int maskBegin) {
        this.maskBegin = maskBegin;
    }

    public int getMaskCount() {
        return maskCount;
    }

    public void setMaskCount(int maskCount) {
        this.maskCount = maskCount;
    }

    public int getShiftDirection() {
        return shiftDirection;
    }

    public void setShiftDirection(int shiftDirection) {
        this.shiftDirection = shiftDirection;
    }

    public int getShiftCount() {
        return shiftCount;
    }

    public void setShiftCount(int shiftCount) {
        this.shiftCount = shiftCount;
    }

    public int getReverse() {
        return reverse;
    }

    public void setReverse(int reverse) {
        this.reverse = reverse;
    }

    public int getSpecial() {
        return special;
    }

    public void setSpecial(int special) {
        this.special = special;
    }

    public int getForceSentinel() {
        return forceSentinel;
    }

    public void setForceSentinel(int forceSentinel) {
        this.forceSentinel = forceSentinel;
    }

    public int getS37BitAddSentinel() {
        return s37BitAddSentinel;
    }

    public void setS37BitAddSentinel(int s37BitAddSentinel) {
        this.s37BitAddSentinel = s37BitAddSentinel;
    }

    public int getShowIndicator() {
        return showIndicator;
    }

    public void setShowIndicator(int showIndicator) {
        this.showIndicator = showIndicator;
    }

    public List<Integer> getAllowableMap() {
        return allowableMap;
    }

    /**
     * Stores the reference as given, and null is allowed.
     */
    public void setAllowableMap(List<Integer> allowableMap) {
        this.allowableMap = allowableMap;
    }

    public String getPivFields() {
        return pivFields;
    }

    public void setPivFields(String pivFields) {
        this.pivFields = pivFields;
    }
}
