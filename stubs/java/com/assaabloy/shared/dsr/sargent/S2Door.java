// Stand-in for the lock module's own door record of the real lock module: the serial number the
// lock session knows a door by, keyed by the router's door id (middlewareDoorId).
package com.assaabloy.shared.dsr.sargent;

public class S2Door {

    private final String middlewareDoorId;
    private volatile String serialnumber;

    public S2Door(String middlewareDoorId, String serialnumber) {
        this.middlewareDoorId = middlewareDoorId;
        this.serialnumber = serialnumber;
    }

    public String getMiddlewareDoorId() {
        return middlewareDoorId;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }
}
