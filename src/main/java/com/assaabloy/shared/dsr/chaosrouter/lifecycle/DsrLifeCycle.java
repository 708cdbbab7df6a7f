package com.assaabloy.shared.dsr.chaosrouter.lifecycle;

/**
 * Hooks around the initialization of the application context.
 */
public interface DsrLifeCycle {
	
	/**
	 * Called before the context is initialized.
	 */
	void beforeContextInitialization();

	/**
	 * Called after the context is initialized.
	 */
	void afterContextInitialization();
}
