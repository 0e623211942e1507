package com.mitavio.httprpc2;

import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Model class for a server connection
 */
public class HttpClientContext {
    private String userHttpSession = "";
    private URL url = null;
    private String userToken = "";
    private List<HttpClientContextListener> listeners = new CopyOnWriteArrayList<HttpClientContextListener>();
    private int defaultConnectTimeout = 20000; //default connection time out
    private SerializeMethod serializeMethod = SerializeMethod.BINARY;
    private Optional<Proxy> proxy = Optional.empty();
    
    /**
     * add a context listener to listen context events fired, like onSessionTokenNotValid
     * @param listener
     */
    public synchronized void addHttpContextListener(HttpClientContextListener listener) {
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
    /**
     * for inner use, used by HttpRPC
     * @param context
     * @param message
     * @param errorCode 
     */
    public void fireOnTokenNotValidInvoke(HttpClientContext context,String message,int errorCode) {
        for(HttpClientContextListener l:listeners){
            l.onSessionTokenNotValid(context,message, errorCode);
        }
    }

    /**
     * remove already added listener
     * @param listener
     */
    public synchronized void removeHttpContextListener(HttpClientContextListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get Java server side http session (JSESSION) value hold in this context.
     * @return
     */
    public synchronized String getUserHttpSession() {
        return userHttpSession;
    }

    /**
     * Java server side http session (JSESSION) will be assigned to this context.
     * @param userHttpSession
     */
    public synchronized void setUserHttpSession(String userHttpSession) {
        
        if("".equals(userHttpSession)){
            this.userHttpSession = "";//forget the session, the next call starts a new one
        }else if(userHttpSession!=null&&!this.userHttpSession.contains(userHttpSession)){
            
            String origSession = this.userHttpSession;
            this.userHttpSession = userHttpSession;
            if(origSession.equals("")&&userHttpSession.trim().length()>0){
                for(HttpClientContextListener listener:listeners){
                    listener.onHttpSessionCreated(this);//notify server side http session created
                }
            }else if(!userHttpSession.contains(origSession)||!origSession.contains(userHttpSession)){
                for(HttpClientContextListener listener:listeners){
                    listener.onHttpSessionTimeOut(this);//notify server side http session timed out
                }
            }
        }
    }

    /**
     * Server side URL will be assigned to the context.
     * @return
     */
    public URL getUrl() {
        return url;
    }

    /**
     * @param url 
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Get assigned user token in this context.
     * @return
     */
    public String getUserToken() {
        return userToken;
    }

    /**
     * 
     * @return adjustable connect timeout in milliseconds, default is 20000.
     */
    public int getDefaultConnectTimeout() {
        return defaultConnectTimeout;
    }
    /**
     * 
     * @param defaultConnectTimeout customer can adjust application timeout value between client and server. Unit is milliseconds.
     */
    public void setDefaultConnectTimeout(int defaultConnectTimeout) {
        this.defaultConnectTimeout = defaultConnectTimeout;
    }

    public SerializeMethod getSerializeMethod() {
        return serializeMethod;
    }

    public void setSerializeMethod(SerializeMethod serializeMethod) {
        this.serializeMethod = serializeMethod;
    }
    /**
     * 
     * @param proxy
     */
    public void setProxy(Proxy proxy){
        this.proxy = Optional.of(proxy);
    }
    /**
     * 
     * @return
     */
    public Optional<Proxy> getProxy(){
        return proxy;
    }
}
