package com.mitavio.httprpc2;

/**
 * 客户端上下文事件监听器。当用户assign一个HttpClientContextListener之后，所感兴趣的上下文事件都会被传递出来。
 * HttpRPC是通过{@code HttpClientContext} 来识别 {@code  URL}.
 */
public interface HttpClientContextListener {
    /**
     * 当服务器端Http会话失效的时候被触发
     *
     * @param context
     */
    void onHttpSessionTimeOut(HttpClientContext context);

    /**
     * 当HttpRPC调用出现需要用户验证的时候（例如Spring-Security）
     *
     * @param context
     * @param message
     * @param errorCode
     */
    void onSessionTokenNotValid(HttpClientContext context, String message, int errorCode);

    /**
     * 服务器端Http会话被创建
     */
    void onHttpSessionCreated(HttpClientContext context);
}
