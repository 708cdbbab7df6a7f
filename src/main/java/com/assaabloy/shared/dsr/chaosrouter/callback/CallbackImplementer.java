/*
 * Turns a stored callback endpoint into the CallbackInterface used to deliver that endpoint's
 * callbacks.
 */
package com.assaabloy.shared.dsr.chaosrouter.callback;

import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;
import com.assaabloy.shared.dsr.model.callback.CallbackInterface;

@FunctionalInterface
public interface CallbackImplementer {

  CallbackInterface createCallbackInterfaceForEndpoint(CallbackEndpoint callbackEndpoint);
}
