/*
 * The single call through which door modules ask about a presented credential; requestAccess
 * returns nothing to its caller.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.Credential;

/**
 * Lets a door module ask whether a credential presented at a door opens it; the door is then told
 * to grant or deny.
 */
public interface AccessRequestInterface {

    void requestAccess(String doorId, Credential credential);
}
