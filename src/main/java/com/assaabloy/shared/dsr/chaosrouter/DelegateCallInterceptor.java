package com.assaabloy.shared.dsr.chaosrouter;

import java.lang.reflect.Method;

/**
 * The DelegateCallInterceptor is an interface to implement to be able to have functionality 
 * running before and after a delegated method call.
 * 
 */
public interface DelegateCallInterceptor {

  /**
   * A method call on this method will be made before the actual method is called. 
   * 
   * @param method The method of class Method that is about to be invoked
   * @param args the arguments that is about to be sent to the method
   */
  public void doBefore(Method method, Object... args);

  /**
   * A method call on this method will be made after the actual method has been called. 
   * 
   * @param method The method of class Method that was invoked
   * @param args the arguments that was sent to the method
   */
  public void doAfter(Method method, Object... args);
}
