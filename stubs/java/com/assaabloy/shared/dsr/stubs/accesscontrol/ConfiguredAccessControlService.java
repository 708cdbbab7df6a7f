// Stand-in for the access-control middleware (the outside server that decides whether a credential presented
// at a lock may pass): it grants the credential values listed for the lock in a properties file
// (access-control.properties: door id or lock serial number = comma-separated credential values).
package com.assaabloy.shared.dsr.stubs.accesscontrol;

import com.assaabloy.shared.dsr.controller.AccessControlService;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.modules.DoorRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfiguredAccessControlService implements AccessControlService {

    private static final Logger LOGGER = LogManager.getLogger(ConfiguredAccessControlService.class);

    private final Properties allowed = new Properties();
    private DoorRepository doorRepository;

    public ConfiguredAccessControlService() {
        this("access-control.properties");
    }

    /** Reads the allowed credentials from a classpath resource. */
    public ConfiguredAccessControlService(String resource) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No classpath resource " + resource);
            }
            allowed.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + resource, e);
        }
    }

    /** Optional: lets the file name locks by serial number (the caller's door carries only its id). */
    public void setDoorRepository(DoorRepository doorRepository) {
        this.doorRepository = doorRepository;
    }

    @Override
    public boolean requestAccess(Door door, Credential credential) {
        String value = credential.getCredentialValueAsString();
        boolean granted = listed(door.getId(), value) || listed(serialNumberOf(door), value);
        LOGGER.info("Access control stand-in: credential " + value + " at door " + door.getId()
                + (granted ? " granted" : " denied"));
        return granted;
    }

    private boolean listed(String lock, String value) {
        if (lock == null || value == null) {
            return false;
        }
        for (String listedValue : allowed.getProperty(lock, "").split(",")) {
            if (listedValue.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private String serialNumberOf(Door door) {
        if (door.getSerialNumber() != null || doorRepository == null) {
            return door.getSerialNumber();
        }
        try {
            return doorRepository.getDoorById(door.getId()).getSerialNumber();
        } catch (RuntimeException e) {
            LOGGER.warn("Access control stand-in: door " + door.getId() + " not found", e);
            return null;
        }
    }
}
