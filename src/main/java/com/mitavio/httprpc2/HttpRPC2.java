package com.mitavio.httprpc2;

import com.mitavio.httprpc2.annotations.HttpRPCCallback;
import com.mitavio.util.LangUtil;
import com.mitavio.util.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an internal class of factory class,use customer instance as a proxy to send a rpc request to server.
 * User provide java application service end points URL.
 */
public final class HttpRPC2 {
   
    private HttpRPC2(){
        
    }
    public static final String HTTP_RPC_CLASS = "HTTP_RPC_CLASS";
    public static final String HTTP_RPC_METHOD_NAME = "HTTP_RPC_METHOD_NAME";
    public static final String HTTP_RPC_METHOD_PARA_CLASS = "HTTP_RPC_METHOD_PARA_CLASS";
    public static final String HTTP_RPC_PARAMS = "HTTP_RPC_PARAMS";
    public static final String HTTP_RPC_RETURN = "HTTP_RPC_RETURN";
    public static final String HTTP_RPC_EXCEPTION = "HTTP_RPC_EXCEPTION";
    public static final String HTTP_RPC_BINDINGMAP = "HTTP_RPC_BINDINGMAP";
    public static final String HTTP_ASYNCRPC_LISTENER_CLASS = "HTTP_ASYNCRPC_LISTENER_CLASS";
    public static final String HTTP_ASYNCRPC_LISTENER_HASH = "HTTP_ASYNCRPC_LISTENER_HASH";
    public static final String HTTP_ASYNCRPC_LISTENER_METHOD = "HTTP_ASYNCRPC_LISTENER_METHOD";
    public static final String HTTP_ASYNCRPC_LISTENER_METHOD_PARA_CLASS = "HTTP_ASYNCRPC_LISTENER_METHOD_PARA_CLASS";
    public static final String HTTP_ASYNCRPC_LISTENER_PARAMS = "HTTP_ASYNCRPC_LISTENER_PARAMS";
    public static final String HTTP_ASYNCRPC_LISTENER_RETURN_TYPE = "HTTP_ASYNCRPC_LISTENER_RETURN_TYPE";
    public static final String HTTP_RPC_MAPPING_FODLER_KEY_PREFIX = "HTTP_RPC_MAPPING_FOLDER";//tech notice：get folder name string + http mapping string as the mapping folder key

       
    private static boolean debug = false;
      
    private static final Map<Object,HttpRPCStreamListener> streamListeners = new ConcurrentHashMap<>();
    
    public static Map<Object,HttpRPCStreamListener> getAllStreamListeners(){
        return streamListeners;
    }
    private static final Map<URL,SerializeMethod> urlSerializMethod = new HashMap<>();
    
    /**
     * Not supported; always throws UnsupportedOperationException.
     * @param listeners this is a list of Proxy objects to manipulate
     */
    public static void unregisterListener(List<Object> listeners) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get a dynamic proxy instance combining service/singature/url.
     *
     * @param <T>
     * @param service
     * @param server  remote server service url
     * @param newSession 
     * @param sm 
     * @param timeout 
     * @return dynamic proxy,call remote methods inside
     */
    public static <T> T getService(Class<T> service, URL server, boolean newSession,SerializeMethod sm,int timeout){
        if(debug)
        System.out.println("Get a new dynamic instance for " + service.getName());
        
        if(CookieHandler.getDefault()!=null&&SystemInfo.compareJavaVersion(SystemInfo.getCurJavaVersion(), "1.7")>=0){
            CookieHandler.setDefault(null);
            System.out.println("set default cookiehandler to null");
            
        }
        
        @SuppressWarnings("unchecked")
        T proxy = (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service},
                new RPCInvokeHandler(service, server,newSession,sm,timeout));
        return proxy;

    }
    /**
     *
     * @param <T>
     * @param service instance of the rpc service
     * @param server remote service url
     * @param sm  SerializeMethod.BINARY，SerializeMethod.JSON
     * @return
     */
    public static <T> T getService(Class<T> service, URL server,SerializeMethod sm) {      
        HttpClientContext context = getClientContext(server);
        int timeout = context.getDefaultConnectTimeout();
        return getService(service,server,false,sm,timeout);
    }
    
     /**
     *
     * @param <T>
     * @param service instance of the rpc service
     * @param server remote service url
     * @param timeout connect timeout in milliseconds.
     * @return
     */
    public static <T> T getService(Class<T> service, URL server,int timeout) {      
        HttpClientContext context = getClientContext(server);
        SerializeMethod sm = context.getSerializeMethod();
        return getService(service, server,false,sm, timeout);
    }
    
    /**
     *
     * @param <T>
     * @param service instance of the rpc service
     * @param server remote service url
     * @param newSession
     * @return
     */
    public static <T> T getService(Class<T> service, URL server,boolean newSession) {      
        HttpClientContext context = getClientContext(server);
        int timeout = context.getDefaultConnectTimeout();
        SerializeMethod sm = context.getSerializeMethod();
        return getService(service, server, newSession,sm, timeout);
    }
    
    /**
     *
     * @param <T>
     * @param service instance of the rpc service
     * @param server remote service url
     * @return 
     */
    public static <T> T getService(Class<T> service, URL server) {
        HttpClientContext context = getClientContext(server);
        int timeout = context.getDefaultConnectTimeout();        
        SerializeMethod sm = context.getSerializeMethod();
        return getService(service, server,false,sm, timeout);
    }
    
    public static HttpClientContext getClientContext(URL server){
        return HttpClientContextManager.getManager().getContext(server);
    }

    public static boolean isDebug() {
        return debug;
    }
    /**
     * if set to true,will print lots of debug message to console.
     *
     * @param dbg
     */
    public static void setDebug(boolean dbg) {
        debug = dbg;
    }
    
    static class CallbackHandler implements InvocationHandler{
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {            
            return null;
        }
    }
    
    static class RPCInvokeHandler implements InvocationHandler {

        public RPCInvokeHandler(Class serviceClass, URL serverUrl,boolean newSessionFlag,SerializeMethod sm,int timeout) {
            url = serverUrl;
            class2invoke = serviceClass;
            newSession = newSessionFlag;
            this.sm = sm;
            this.timeout = timeout;
        }
        private URL url = null;
        private Class class2invoke = null;
        private boolean newSession = false;
        private SerializeMethod sm;
        private int timeout;
        
        public void setSerializeMethod(SerializeMethod serializeMethod){
            this.sm=serializeMethod;
        }
        
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
             if (method.equals(Object.class.getMethod("hashCode"))) { 
                return hashCode(); 
            }else if (method.equals(Object.class.getMethod("toString"))){ 
                return toString(); 
            }
            HttpRPCRequest rpcReq = new HttpRPCRequest();
            InputStream is = null;
            List<Object> argsList =(args!=null)?Arrays.asList(args):new ArrayList<>();
            rpcReq.setAccessClass(class2invoke.getName());
            rpcReq.setAccessMethod(method.getName());
            Annotation[][] annotatedParameters = method.getParameterAnnotations();

            rpcReq.setParaTypes(method.getParameterTypes());

            if (LangUtil.getParameterTypeCount(method, InputStream.class) > 1) {
                throw new IllegalArgumentException("rpc方法参数不正确，发现多个流参数，只允许一个");
            }
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    
                    if (args[i] instanceof InputStream) {
                        is = (InputStream) args[i];
                        argsList.set(i, null);
                    }else if(annotatedParameters[i].length>0){
                        List<Annotation> annos=Arrays.asList(annotatedParameters[i]);
                        for(Annotation ann:annos){
                            if(ann.annotationType().equals(HttpRPCCallback.class)){
                                argsList.set(i, null);
                            }
                        }
                    }
                }
            }//end if args!=null
            rpcReq.setParams(argsList);
            //dynamic invoke
            HttpClientContext hcc = HttpRPC2.getClientContext(url);
            HttpRPCResponse res;
            Object returnValue;
            try {               
                
                if (newSession){
                    hcc.setUserHttpSession("");
                }
                if (LangUtil.paramContainsStreamClassType(method)) {//for streaming request                   
                    List<HttpRPCStreamListener> liss = new ArrayList<>();
                    HttpRPCStreamListener lis = HttpRPC2.getAllStreamListeners().get(proxy);         
                    if(lis!=null){
                       liss.add(lis); 
                    }
                    res = HttpConnector.sendHttpRequestStream(url, rpcReq, is, liss,sm,timeout,method.getReturnType());
                } else {
                    res = HttpConnector.sendHttpRequest(url, rpcReq, sm,timeout,method.getReturnType());
                }
                switch (res.getErrorCode()) {
                    case HttpRPCResponse.RESPONSE_SUC: {
                        returnValue = res.getReturnValue();
                        break;
                    }
                    case HttpRPCResponse.RESPONSE_SUC_WITH_EXP: {//server has an internal exception of java application，will transport to client side
                        throw res.getReturnExp();
                    }
                    default: {
                        String msg = res.getErrorMsg();
                        int code = res.getErrorCode();
                        if(code==HttpRPCException.ILLEGAL_ACCESS_SESSION_TOKENNOTVALID)hcc.fireOnTokenNotValidInvoke(hcc,msg, code);
                        
                        throw new HttpRPCException(msg, code);
                    }
                }
            } catch (Exception ex) {
                if (ex instanceof HttpRPCException) {
                    throw ex;
                } else if (ex instanceof IOException) {
                    ex.printStackTrace();
                    throw new HttpRPCException("网络连接错误", HttpRPCException.NETWORKING_FAILED);
                } else {
                    ex.printStackTrace();
                    throw ex;
                }
            } finally {
                HttpRPC2.getAllStreamListeners().remove(proxy);
            }
            return returnValue;
        }
    }
    /**
     * set a stream listener bound to a service handle
     * @param service
     * @param listener 
     */
    public static void addRPCStreamListener(Object service,HttpRPCStreamListener listener) {
        if(!(service instanceof Proxy))return;
        streamListeners.put(service,listener);
    }

    public static void removeRPCStreamListener(Object service,HttpRPCStreamListener lis) {   
        Iterable<Object> it = streamListeners.keySet();
        for(Object key:it){
            if(streamListeners.get(key)==lis&&service==key){
                streamListeners.remove(key);
                break;
            }
        }       
    }
}
