/*
 * Minimal publish/subscribe contract where listeners register under an event class.
 */
package me.dalvovex.corechatx.common.event;

import java.util.function.Consumer;

public interface EventBus {
    <T> void subscribe(Class<T> type, Consumer<T> listener);
    void publish(Object event);
}
