/*
 * Builds JDK dynamic proxies for an interface that either fan a void call out to several delegates
 * or forward each call to one delegate with interceptor hooks before and after it.
 * DoorModuleMapperImpl combines both: a multi-delegate controller agent wrapped by an intercepting
 * proxy that handles the semaphore.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DynamicDelegator {

    private static final Logger LOGGER = LogManager.getLogger(DynamicDelegator.class);

    private DynamicDelegator() {
        // Utility class.
    }

    /**
     * The varargs array is wrapped as a list; null entries are dropped when the handler is built.
     */
    public static <T> T createMultiDelegateForClass(final Class<T> clazz, final T... delegates) {
        InvocationHandler handler = new MyInvocationHandler<>(Arrays.asList(delegates));
        return (T) (Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler));
    }

    public static <T> T createMultiDelegateForClass(final Class<T> clazz, final Collection<T> delegates) {
        InvocationHandler handler = new MyInvocationHandler<>(delegates);
        return (T) (Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler));
    }

    /**
     * The proxy implements only clazz, so clazz must be an interface for Proxy.newProxyInstance to
     * accept it.
     */
    public static <T> T createInterceptingDelegateForClass(final Class<T> clazz, final T delegate,
            final DelegateCallInterceptor interceptor) {
        InvocationHandler handler = new MyInterceptingInvocationHandler<>(delegate, interceptor);
        return (T) (Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler));
    }

    protected final static class MyInvocationHandler<T> implements InvocationHandler {
        private Collection<T> delegates;

        private MyInvocationHandler(final Collection<T> delegates) {
            this.delegates = filterNulls(delegates);
        }

        /**
         * Copies the non-null delegates into a new list; an empty or all-null input gives a proxy
         * whose void calls do nothing.
         */
        Collection<T> filterNulls(final Collection<T> delegates) {
            Collection<T> nonNulls = new ArrayList<>(delegates.size());
            for (T delegate : delegates) {
                if (delegate != null) {
                    nonNulls.add(delegate);
                }
            }
            return nonNulls;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            Class<?> type = method.getReturnType();
            Class<?> voidType = void.class;
            // Only void methods are dispatched; any other return type, including Object methods
            // such as toString, throws UnsupportedOperationException.
            if (type == voidType) {
                for (T delegate : this.delegates) {
                    try {
                        method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        LOGGER.error("Error :{}", e);
                        // The first delegate that throws stops the loop, so later delegates are
                        // not called, and its original exception is rethrown unwrapped.
                        throw e.getCause();
                    }
                }
            } else {
                throw new UnsupportedOperationException(
                        "Dynamic proxy currently does not " + "handle other method return types than void");
            }
            return null;
        }
    }

    protected final static class MyInterceptingInvocationHandler<T> implements InvocationHandler {
        private T delegate;

        private DelegateCallInterceptor interceptor;

        private MyInterceptingInvocationHandler(final T delegate, final DelegateCallInterceptor interceptor) {
            this.delegate = delegate;
            this.interceptor = interceptor;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // doBefore runs outside the try, so when it throws, the delegate is not called and
            // doAfter does not run; with the semaphore interceptors this means no release happens
            // for a permit that was never acquired.
            interceptor.doBefore(method, args);
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                LOGGER.error("Error :{}", e);
                throw e.getCause();
            } finally {
                // Runs whether the delegate returns or throws, so an acquired permit is always
                // released.
                interceptor.doAfter(method, args);
            }
        }
    }

}
