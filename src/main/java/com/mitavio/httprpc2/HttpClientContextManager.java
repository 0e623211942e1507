package com.mitavio.httprpc2;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpClientContext manager
 */
public class HttpClientContextManager {
    
    private HttpClientContextManager(){
        contextMap = new HashMap<>();
    }
    
    private static HttpClientContextManager manager = null;
    private Map<String,HttpClientContext> contextMap = null;
    
    
    /**
     * get a context for a HttpClientSession
     * @param url
     * @return 
     */
    public synchronized HttpClientContext getContext(URL url){
        String key=url.toString();
        HttpClientContext context =  contextMap.get(key);
        if(context==null){
            context =new HttpClientContext();
            contextMap.put(key, context);
        }
        context.setUrl(url);
        return context;
    }
    
    /**
     * get current manager
     * @return 
     */
    public static synchronized HttpClientContextManager getManager(){
        if(manager==null){
            manager =new HttpClientContextManager();
        }
        return manager;
    }
}
