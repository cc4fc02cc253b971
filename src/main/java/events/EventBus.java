package events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers posted objects to registered subscribers. A subscriber method is a public one-argument
 * method annotated with {@link Subscribe} or {@link EventSubscriber}; it receives every posted
 * object that is an instance of its parameter type. Delivery happens on the posting thread.
 */
public final class EventBus {

    private static final class Handler {
        final Object target;
        final Method method;

        Handler(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();

    /**
     * Registers every annotated method of the subscriber; registering the same object again does
     * nothing.
     */
    public void register(Object subscriber) {
        for (Handler h : handlers) {
            if (h.target == subscriber) {
                return;
            }
        }
        for (Method method : subscriber.getClass().getMethods()) {
            if ((method.isAnnotationPresent(Subscribe.class) || method.isAnnotationPresent(EventSubscriber.class))
                    && method.getParameterTypes().length == 1) {
                handlers.add(new Handler(subscriber, method));
            }
        }
    }

    public void unregister(Object subscriber) {
        List<Handler> removed = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.target == subscriber) {
                removed.add(h);
            }
        }
        handlers.removeAll(removed);
    }

    public void post(Object event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method.invoke(h.target, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
    }
}
