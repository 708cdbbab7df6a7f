/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.assaabloy.shared.dsr.chaosrouter.exception;

public class ActivityRetrivalException extends Exception {
}
