/*
 * Stand-in for the Qiyu SDK's callback through which a handler lets the SDK go on with an event.
 */
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    void onProcessEventSuccess(T event);
}
