/*
 * Stores one reader's prox descriptor table as flat fields: the access point id that keys it,
 * three flags and eight separate byte-array slots, each with its own getter and setter. A new
 * object has every field unset, false or null, and is filled only through setters. Nothing here
 * checks that slots are filled in order or have any length.
 */
package com.assaabloy.shared.dsr.model.internal.readerconfig;

/**
 * The prox descriptor table of an access point's reader, stored per access point (the id is the
 * access point id): up to eight descriptor records and the reader flags.
 */
public class ReaderProxDescriptor {

    /**
     * Set only through setId; the class has no constructor with arguments, so a new object has no
     * id until then.
     */
    private String id;
    private boolean activityindicator;
    private boolean blesupported;
    private boolean twistandgo;
    /**
     * Eight fixed slots, descriptor0 to descriptor7, rather than an array, so a table holds at
     * most eight records and an unused slot stays null. The arrays are stored and returned as the
     * same objects, so changing one after setting it changes the stored table.
     */
    private byte[] descriptor0;
    private byte[] descriptor1;
    private byte[] descriptor2;
    private byte[] descriptor3;
    private byte[] descriptor4;
    private byte[] descriptor5;
    private byte[] descriptor6;
    private byte[] descriptor7;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isActivityindicator() {
        return activityindicator;
    }

    public void setActivityindicator(boolean activityindicator) {
        this.activityindicator = activityindicator;
    }

    public boolean isBlesupported() {
        return blesupported;
    }

    public void setBlesupported(boolean blesupported) {
        this.blesupported = blesupported;
    }

    public boolean isTwistandgo() {
        return twistandgo;
    }

    public void setTwistandgo(boolean twistandgo) {
        this.twistandgo = twistandgo;
    }

    public byte[] getDescriptor0() {
        return descriptor0;
    }

    public void setDescriptor0(byte[] descriptor0) {
        this.descriptor0 = descriptor0;
    }

    public byte[] getDescriptor1() {
        return descriptor1;
    }

    public void setDescriptor1(byte[] descriptor1) {
        this.descriptor1 = descriptor1;
    }

    public byte[] getDescriptor2() {
        return descriptor2;
    }

    public void setDescriptor2(byte[] descriptor2) {
        this.descriptor2 = descriptor2;
    }

    public byte[] getDescriptor3() {
        return descriptor3;
    }

    public void setDescriptor3(byte[] descriptor3) {
        this.descriptor3 = descriptor3;
    }

    public byte[] getDescriptor4() {
        return descriptor4;
    }

    public void setDescriptor4(byte[] descriptor4) {
        this.descriptor4 = descriptor4;
    }

    public byte[] getDescriptor5() {
        return descriptor5;
    }

    public void setDescriptor5(byte[] descriptor5) {
        this.descriptor5 = descriptor5;
    }

    public byte[] getDescriptor6() {
        return descriptor6;
    }

    public void setDescriptor6(byte[] descriptor6) {
        this.descriptor6 = descriptor6;
    }

    public byte[] getDescriptor7() {
        return descriptor7;
    }

    public void setDescriptor7(byte[] descriptor7) {
        this.descriptor7 = descriptor7;
    }
}
