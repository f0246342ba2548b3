/*
 * Creates a java.lang.reflect.Proxy that implements one interface and sends every method call to
 * the given handler; a null handler yields null instead of a proxy.
 */
package proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ProxyFactory {

    public static <T> T createProxy(Class<T> interfaceClass, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return interfaceClass.cast(Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(),
                new Class<?>[]{interfaceClass},
                invocationHandler));
    }
}
