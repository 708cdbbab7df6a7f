/*
 * The kinds an authorization can have; LIMITED_USE makes Authorization.countUse count uses.
 */
package com.assaabloy.shared.dsr.model.internal;

public enum AuthorizationType {
    ACCESS,
    LIMITED_USE,
    BLOCKLIST_USER
}
