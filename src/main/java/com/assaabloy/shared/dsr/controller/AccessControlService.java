/*
 * One-method contract: callers pass the door and the presented credential and act on the boolean
 * result alone.
 */
package com.assaabloy.shared.dsr.controller;

import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.Door;

/**
 * Decides whether a credential presented at a door is let through.
 */
public interface AccessControlService {

    boolean requestAccess(Door door, Credential credential);
}
