/*
 * Checks that createProxy returns an implementation of the given interface whose calls reach the
 * handler with the called Method and its arguments. It also checks that a null handler yields null
 * instead of a proxy.
 */
package proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.function.Function;

import org.junit.Test;

public class ProxyFactoryTest {
    @Test
    public void callReachesTheHandler() {
        // One-element arrays let the lambda record values, since it can only capture effectively
        // final locals.
        Method[] called = new Method[1];
        Object[][] arguments = new Object[1][];
        @SuppressWarnings("unchecked")
        Function<String, String> proxy = ProxyFactory.createProxy(Function.class, (p, method, args) -> {
            called[0] = method;
            arguments[0] = args;
            return "handled";
        });
        assertEquals("handled", proxy.apply("shop"));
        assertEquals("apply", called[0].getName());
        assertArrayEquals(new Object[]{"shop"}, arguments[0]);
    }

    @Test
    public void nullHandlerGivesNull() {
        assertNull(ProxyFactory.createProxy(Runnable.class, null));
    }
}
