/*
 * register maps each class's @IscService value to that class; service(name).method(m).call(args)
 * resolves the name only when called and reflectively invokes a static @IscMethod m with
 * args.length parameters, turning lookup and invocation failures into IscException. hasService
 * matches class names, not service names.
 */
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small stand-in replacement for the ISC registry of the outside shared library com.tds.common:
 * classes marked @IscService are registered by name, and their static @IscMethod methods are
 * called by reflection.
 */
public class IscServiceManager {

    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    public static void register(Class<?> clazz) {
        IscService service = clazz.getAnnotation(IscService.class);
        if (service != null) {
            SERVICES.put(service.value(), clazz);
        }
    }

    public static boolean hasService(String className) {
        for (Class<?> clazz : SERVICES.values()) {
            if (clazz.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static Service service(String name) {
        return new Service(name);
    }

    /** A service looked up by name; the lookup happens in call(). */
    public static class Service {
        private final String name;

        Service(String name) {
            this.name = name;
        }

        public ServiceMethod method(String methodName) {
            return new ServiceMethod(name, methodName);
        }
    }

    /** A static @IscMethod of a registered service. */
    public static class ServiceMethod {
        private final String serviceName;
        private final String methodName;

        ServiceMethod(String serviceName, String methodName) {
            this.serviceName = serviceName;
            this.methodName = methodName;
        }

        public Object call(Object... args) throws IscException {
            if (args == null) {
                args = new Object[0];
            }
            Class<?> clazz = SERVICES.get(serviceName);
            if (clazz == null) {
                throw new IscException("service not found: " + serviceName);
            }
            for (Method m : clazz.getDeclaredMethods()) {
                IscMethod mark = m.getAnnotation(IscMethod.class);
                if (mark != null && mark.value().equals(methodName)
                        && Modifier.isStatic(m.getModifiers())
                        && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        throw new IscException(cause.getMessage(), cause);
                    } catch (Exception e) {
                        throw new IscException(e.getMessage(), e);
                    }
                }
            }
            throw new IscException("method not found: " + serviceName + "." + methodName);
        }
    }
}
