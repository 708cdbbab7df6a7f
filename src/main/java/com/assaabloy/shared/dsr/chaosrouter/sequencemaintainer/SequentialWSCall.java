/*
 * Lists the web-service calls that must run in sequence, each with the number of semaphore permits
 * it takes. value() and fromValue convert by the exact constant name, and wsCallValue exposes the
 * permit count.
 */
package com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer;

/**
 * Holds All web methods which should be executed in sequence.<br>
 * This also holds the number of permits to be acquired against semaphore.
 *
 */
public enum SequentialWSCall {
    ADDACCESSPOINTMODE(1),
    ADDACCESSPOINTSTOAUTHORIZATION(1),
    ADDAUTHORIZATION(1),
    ADDDAYEXCEPTIONGROUPTOSCHEDULE(1),
    ADDDAYEXCEPTIONTODAYEXCEPTIONGROUP(1),
    ADDDAYPERIODTOSCHEDULE(1),
    ADDUSERSTOAUTHORIZATION(1),
    /**
     * On a semaphore of 2 permits, an entry weighted 2 runs only when no other holder is active,
     * whereas two entries weighted 1 can run together.
     */
    CLEARALL(2),
    GETDATETIME(1),
    LOCK(1),
    MODIFYACCESSPOINTMODE(1),
    MODIFYAUTHORIZATION(1),
    MODIFYDAYEXCEPTION(1),
    MODIFYDAYEXCEPTIONGROUP(1),
    MODIFYDAYPERIOD(1),
    MODIFYSCHEDULE(1),
    MODIFYUSER(1),
    PULSEOPEN(2),
    RELOADACCESSPOINTPROVISIONINGDATA(2),
    REMOVEACCESSPOINTMODE(1),
    REMOVEACCESSPOINTSFROMAUTHORIZATION(1),
    REMOVEALLAUTHORIZATIONSFROMACCESSPOINT(1),
    REMOVEAUTHORIZATION(1),
    REMOVEDAYEXCEPTIONFROMDAYEXCEPTIONGROUP(1),
    REMOVEDAYEXCEPTIONGROUPFROMSCHEDULE(1),
    REMOVEDAYPERIODFROMSCHEDULE(1),
    REMOVEUSERCASCADING(1),
    REMOVEUSERSFROMAUTHORIZATION(1),
    RESET(1),
    SETAUTHORIZATIONTYPEFORAUTHORIZATION(1),
    SETDATETIME(1),
    SETNEWSCHEDULEINAUTHORIZATION(1),
    UNLOCK(1),
    SYNCCONFIGURATIONFORCONFIRMEDLOCKS(1),
    UPGRADEACCESSPOINTFIRMWARE(2),
    UPGRADEACCESSPOINTRADIOFIRMWARE(2),
    ADDANDCONFIRMACCESSPOINT(2),
    CLEARACCESSPOINT(2),
    CONFIRMACCESSPOINT(2),
    DISABLEACCESSPOINT(2),
    ENABLEACCESSPOINT(2),
    REMOVEACCESSPOINT(2),
    REPLACEACCESSPOINT(2),
    REMOVEALLACCESSPOINT(2), // bulk
    ADDANDCONFIRMALLACCESSPOINT(2), //bulk
    RELOADANDSENDINTEGRITYCHECKFAILUREEVENT(2),
    RELOADANDSENDRESPONSETYPEPINEXISTSEVENT(2),
    UPDATEDOORATTRIBUTES(2);

    /**
     * The constructor sets the permit count once; the field has no access modifier, so the package
     * reaches it directly and everyone else uses wsCallValue.
     */
    int value;

    private SequentialWSCall(int val) {
        this.value = val;
    }

    public String value() {
        return name();
    }

    /**
     * Enum valueOf throws IllegalArgumentException for an unknown or differently cased name and
     * NullPointerException for null.
     */
    public static SequentialWSCall fromValue(String v) {
        return valueOf(v);
    }

    /**
     * Each call boxes the int count into an Integer.
     */
    public Integer wsCallValue() {
        return value;
    }
}
