/*
 * Stand-in for the weex bridge's callback into JavaScript: invoke answers once,
 * invokeAndKeepAlive answers and keeps the callback for later answers.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
