package com.mitavio.httprpc2.server;

/**
 * 访问控制器：由web应用交给processRequest，决定哪些包里的接口可以被远程调用。
 */
public interface AccessController {

    /**
     * @param packageName 被调用接口所在的包名
     * @return true 表示允许访问
     */
    boolean allowImplAccess(String packageName);
}
