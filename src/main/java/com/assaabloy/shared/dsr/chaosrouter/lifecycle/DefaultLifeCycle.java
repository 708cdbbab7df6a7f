/*
 * Provides a DsrLifeCycle whose two hooks do nothing; the private constructor leaves the static
 * factory as the only way to get one.
 */
package com.assaabloy.shared.dsr.chaosrouter.lifecycle;

public class DefaultLifeCycle implements DsrLifeCycle {

	private DefaultLifeCycle(){}
	
	public static DsrLifeCycle defaultLifeCycle(){
		return new DefaultLifeCycle();
	}

	@Override
	public void beforeContextInitialization() {
		// do nothing
	}

	@Override
	public void afterContextInitialization() {
		// do nothing
	}

}
