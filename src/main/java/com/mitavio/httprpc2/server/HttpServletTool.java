/*
 * Serves HTTP RPC calls inside a servlet. processRequest picks a serialize method from a header
 * (binary by default) and decodes the body into an HttpRPCRequest. It then loads the named class,
 * checks its package with the optional AccessController, finds the service object and method by
 * reflection, checks the session token where the method demands one, injects request and session
 * fields, and invokes the method. The binary and JSON paths differ only in where parameter types
 * come from: the binary path uses the types sent in the request, and the JSON path uses each
 * argument's runtime class. Failures become failed HttpRPCResponse objects instead of propagating,
 * and every call that reaches the try block ends in serverSendResponse, which streams InputStream
 * and HttpRPCObjectInputStream results and serializes anything else whole.
 */
package com.mitavio.httprpc2.server;

import com.mitavio.httprpc2.HttpConnector;
import com.mitavio.httprpc2.HttpRPCException;
import com.mitavio.httprpc2.HttpRPCMappingException;
import com.mitavio.httprpc2.HttpRPCObjectInputStream;
import com.mitavio.httprpc2.HttpRPCRequest;
import com.mitavio.httprpc2.HttpRPCResponse;
import com.mitavio.httprpc2.HttpRPCStreamObjectWrap;
import com.mitavio.httprpc2.InvokingMethod;
import com.mitavio.httprpc2.SerializeMethod;
import com.mitavio.httprpc2.Token;
import com.mitavio.httprpc2.annotations.HttpRPCInjection;
import com.mitavio.httprpc2.annotations.HttpRPCSessionTokenRequired;
import com.mitavio.httprpc2.annotations.ServerInvoking;
import com.mitavio.httprpc2.serializers.JsonSerializer;
import com.mitavio.lang.ObjectUtil;
import com.mitavio.util.IPAddressUtil;
import com.mitavio.util.LangUtil;
import com.mitavio.util.StringUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

/**
 * 这是用来在servlet中进行处理用户请求的一个类，使用比较方便。
 */
public abstract class HttpServletTool {

    /**
     * 请求IP地址的键值。塞入IP地址后，服务端方法实现类可以拿到IP地址。
     */
    public static final String REQUESTER_IP = "REQUESTER_IP";

    /**
     * 工程名称键值。塞入项目名后，服务端方法实现类可以拿到项目名称。
     */
    public static final String PROJECT_NAME = "PROJECT_NAME";
    /**
     * logger
     */
    private static Logger log = Logger.getLogger(HttpServletTool.class.getName());

    /**
     * 二进制请求里允许反序列化的类：请求本身、上传流参数的类型、JDK常用的值类型（java.lang、java.util、
     * java.time、java.math），以及JVM序列化过滤器（系统属性jdk.serialFilter）允许的类，web应用自己的参数类
     * 写在那里；其余一概拒绝。
     */
    static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.rejectUndecidedClass(ObjectInputFilter.Config.createFilter(
            "com.mitavio.httprpc2.HttpRPCRequest;java.lang.*;java.util.*;java.time.*;java.math.*;java.io.InputStream;"
                    + System.getProperty("jdk.serialFilter", "")));

    /**
     * 将一个httprpc的请求进行处理，并将结果返回。
     *
     * @param request     用户request
     * @param response    用户response
     * @param projectName 工程名称
     * @param context     servlet context
     * @throws ServletException 如果有问题
     * @throws IOException      如果有问题
     */
    public static void processRequest(final HttpServletRequest request,
                                       final HttpServletResponse response,
                                       String projectName,
                                       final ServletContext context) throws ServletException, IOException {
        processRequest(request, response, projectName, context, null);
    }

    /**
     * 将一个httprpc的请求进行处理，并将结果返回。
     *
     * @param request     用户request
     * @param response    用户response
     * @param projectName 工程名称
     * @param context     servlet context
     * @param ac          访问控制器
     * @throws ServletException 如果有问题
     * @throws IOException      如果有问题
     */
    public static void processRequest(final HttpServletRequest request,
                                      final HttpServletResponse response,
                                      String projectName,
                                      final ServletContext context,
                                      AccessController ac) throws ServletException, IOException {
        // serverSendResponse later replaces this with application/octet-stream before any body is
        // written.
        response.setContentType("text/html; charset=utf-8");
        // rpc结果对象
        HttpRPCResponse resp = null;

        String smStr = request.getHeader(HttpConnector.NAZCA_RPC_SERIALIZE_METHOD);

        // getSession() without an argument creates a session when none exists, so every request
        // gets one here. The token id stays "" when the session holds no token.
        Token token = HttpSessionTokenManager.getManager().getToken(request.getSession());
        String tokenId = "";
        if (token != null) {
            tokenId = token.getTokenID();
        }
        SerializeMethod sm = null;
        // A missing or empty header means BINARY. Any other value goes through
        // SerializeMethod.fromString.
        if (StringUtil.isEmpty(smStr)) {
            sm = SerializeMethod.BINARY;
        } else {
            sm = SerializeMethod.fromString(smStr);
        }
        try {

            // 1.try decode incoming http request
            HttpRPCRequest req = decodeRequest(request);
            // decodeRequest returns null when the body decodes to something that is not an
            // HttpRPCRequest. resp then stays null, and the finally block answers with the
            // request-illegal failure.
            if (req == null) {
                log.warning("request parse null:" + req);
            } else {
                // 2.give session to this request，check session exist or not, if not
                // exist, create a new session
                HttpSession session = request.getSession();

                // put project name
                session.setAttribute(PROJECT_NAME, projectName);

                // then parse request result
                resp = parseResponseFailed(session.getId(), tokenId);

                // 将IP地址给予这个方法
                req.getExtData().put(REQUESTER_IP, IPAddressUtil.getRemoteIP(request));

                // Only BINARY takes the binary path. Every other value, including JSON, goes to
                // the JSON path.
                if (sm == SerializeMethod.BINARY) {
                    resp = invokingService4Binary(request, req, projectName, request.getSession().getId(), context, ac);
                } else {
                    resp = invokingService4Json(request, req, projectName, request.getSession().getId(), context, ac);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.severe("process request exception : " + ex.getMessage());
            // Decoding errors land here, for example a non-numeric object-length header in stream
            // mode or an unsupported serialize method. They become a server-error response
            // carrying the exception message.
            resp = parseProcessRequestFailed(ex);
        } finally {
            // Covers the null-request branch, so a response object always exists before sending.
            if (resp == null) {
                resp = parseResponseFailed(request.getSession().getId(), tokenId);
            }
            // The reply is written with the same serialize method the request announced.
            serverSendResponse(sm, resp, response);
        }

    }

    /**
     * invoking binary mode service
     */
    private static HttpRPCResponse invokingService4Binary(HttpServletRequest httpReq,
                                                          HttpRPCRequest request,
                                                          String projectName,
                                                          String session,
                                                          ServletContext context,
                                                          AccessController ac) {
        // 开始进行用户请求的解析了
        HttpRPCResponse res = new HttpRPCResponse();
        // The request names the class and method as strings, and they are resolved by reflection
        // below.
        String cName = request.getAccessClass();
        String mName = request.getAccessMethod();
        List<Object> p = request.getParams();
        // Parameter types are taken exactly as the client sent them, not derived from the argument
        // values.
        Class[] paramTypes = request.getParaTypes();
        // returnType is never assigned, so the method lookup never narrows by return type.
        Class returnType = null;

        log.log(Level.INFO, "[HTTPRPC] [DEVICEID]={0} try to access [URL]={1} [METHOD]={2}:{3}",
                new Object[]{request.getDeviceId(), httpReq.getRequestURL().toString(), cName, mName});

        // forName with initialize=false loads the class through this class's loader without
        // running static initializers. A missing class throws ClassNotFoundException, which the
        // final catch reports as a lookup error.
        try {
            // 被执行的一定是一个方法
            Class c = Class.forName(cName, false, HttpServletTool.class.getClassLoader());

            String packageName = c.getPackage().getName();
            // With no controller every package is allowed. A refusal returns code 600 before any
            // service object is obtained.
            if (ac != null) {
                boolean allow = ac.allowImplAccess(packageName);
                if (!allow) {
                    res.failedInfo("非法访问内部接口", 600);
                    return res;
                }
            }

            Object service = null;

            // 判断一下该类是否被要求远程使用，远程使用需要设置类的注解
            InvokingMethod im = InvokingMethod.SERVICE_MAPPING;
            String identifier = "";

            // Without @ServerInvoking the defaults stay SERVICE_MAPPING with an empty identifier.
            Annotation svrIvk = c.getAnnotation(ServerInvoking.class);
            if (svrIvk != null) {
                ServerInvoking si = (ServerInvoking) svrIvk;
                im = si.method();
                identifier = si.identifier();
            }

            // REMOTE_EJB resolves the service through a JNDI lookup of the annotation's
            // identifier. Otherwise the per-project config supplies the instance for this class.
            if (im.equals(InvokingMethod.REMOTE_EJB)) {
                service = new InitialContext().lookup(identifier);
            } else {
                service = HttpRPCConfigUtil.getUtil(projectName).getService(c);
            }

            // 查找原则是向下兼容
            Method ifM;
            // With no arguments the method is matched by name alone. Otherwise the client's
            // parameter types are passed too.
            if (p == null || p.size() < 1) {
                ifM = LangUtil.getWeakMethodFromClass(c, mName, returnType);
            } else {
                ifM = LangUtil.getWeakMethodFromClass(c, mName, paramTypes, returnType);
            }
            // Thrown as a mapping exception so the catch below reports it as a mapping failure
            // naming the class.
            if (ifM == null) {
                throw new HttpRPCMappingException(HttpRPCException.ILLEGAL_METHOD_CALL_NAMENOTFOUND, "服务器内部错误，方法映射不正确！");
            }

            // The token check applies only to methods carrying @HttpRPCSessionTokenRequired.
            // Methods without it run for any session.
            Annotation man = ifM.getAnnotation(HttpRPCSessionTokenRequired.class);
            if (man != null) {
                HttpSession sh = httpReq.getSession();
                try {
                    // Reads the token stored on this request's session. A missing token or any
                    // error while reading it rejects the call with a failed response instead of an
                    // exception.
                    Token sessionToken = HttpSessionTokenManager.getManager().getToken(sh);
                    if (sessionToken == null) {
                        res.failedInfo("服务器会话验证失败！", HttpRPCException.ILLEGAL_ACCESS_SESSION_TOKENNOTVALID);
                        return res;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.severe("token verify failed!");
                    res.failedInfo("服务器会话验证失败！", HttpRPCException.ILLEGAL_ACCESS_SESSION_TOKENNOTVALID);
                    return res;
                }
            }

            // 开始进行对象注入
            injectFields(service, httpReq);

            // 3.开始执行
            String useStream = httpReq.getHeader(HttpConnector.NAZCA_RPC_STREAM_KEY);
            // In stream mode the body holds the serialized request followed by raw bytes meant for
            // an InputStream parameter.
            if (HttpConnector.NAZCA_RPC_STREAM_VALUE_BYTE.equals(useStream)) {
                int skip = 0;
                try {
                    // The object-length header gives the size of the serialized request part. If
                    // the header is missing or not a number, skip stays 0.
                    skip = Integer.parseInt(httpReq.getHeader(HttpConnector.NAZCA_PRC_OBJECT_LENGTH));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                HttpRPCServerInputStream hsis = new HttpRPCServerInputStream(httpReq, skip);
                // The server stream replaces the argument at the position of the method's first
                // InputStream parameter. Arguments past that position are left as sent.
                replaceParameter(ifM.getParameterTypes(), p, hsis); // 这里进行了参数的替换操作
            }
            // A null parameter list becomes an empty argument array, matching the name-only lookup
            // above.
            Object[] params = p == null ? new Object[0] : p.toArray();
            // Exceptions thrown by the service method arrive wrapped in InvocationTargetException
            // and are handled below.
            Object o = ifM.invoke(service, params);
            res.setReturnValue(o);
            return res;
        } catch (IllegalArgumentException ex) {
            // Reflection throws this when argument count or types do not fit the resolved method.
            res.setReturnExp(new HttpRPCException("服务器内部错误，参数错误！", HttpRPCException.ILLEGAL_PARAM, ex));
            ex.printStackTrace();
        } catch (HttpRPCMappingException ex) {
            res.setReturnExp(new HttpRPCException("服务器内部错误，接口映射失败！无法映射 <" + cName + ">", HttpRPCException.ILLEGAL_MAPPING));
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            Throwable targetEx = null;
            // Matching by class-name string lets the EJB wrapper be unwrapped without a
            // compile-time dependency on javax.ejb. The unwrapped cause is what the client
            // receives.
            if (ex.getTargetException().getClass().getName().equals("javax.ejb.EJBException")) {
                targetEx = ex.getTargetException().getCause();
            } else {
                if (ex.getCause().getClass().getName().equals("javax.ejb.EJBException")) {
                    targetEx = ex.getCause().getCause();
                } else {
                    targetEx = ex.getTargetException();
                }
            }
            res.setReturnExp(targetEx);//声明的异常和方法没有声明的运行时异常都要交给客户端
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            res.setReturnExp(
                    new HttpRPCException("服务器内部错误，非法访问！", HttpRPCException.ILLEGAL_ACCESS, ex));
            ex.printStackTrace();
        } catch (Exception ne) {
            // Catches everything else, for example ClassNotFoundException or a JNDI
            // NamingException, and reports it as an object-lookup error.
            res.setReturnExp(new HttpRPCException("服务器内部错误，对象查找错误！", HttpRPCException.ILLEGAL_METHOD_CALL_NAMENOTFOUND, ne));
            ne.printStackTrace();
        }

        // Reached only after one of the catch blocks has stored an exception in res.
        return res;

    }

    /**
     * process json mode
     */
    private static HttpRPCResponse invokingService4Json(HttpServletRequest httpReq,
                                                        HttpRPCRequest request,
                                                        String projectName,
                                                        String session,
                                                        ServletContext context,
                                                        AccessController ac) {
        // 开始进行用户请求的解析了
        HttpRPCResponse res = new HttpRPCResponse();
        String cName = request.getAccessClass();
        String mName = request.getAccessMethod();
        // Same dispatch as the binary path, except for how parameter types are obtained.
        List<Object> p = request.getParams();
        Class returnType = null;

        log.info("[request] [DEVICEID]=" + request.getDeviceId() + " try to access [URL]=" + httpReq.getRequestURL().toString() + " [METHOD]=" + cName + ":" + mName);

        try {
            // 被执行的一定是一个方法
            Class c = Class.forName(cName, false, HttpServletTool.class.getClassLoader());

            String packageName = c.getPackage().getName();
            if (ac != null) {
                boolean allow = ac.allowImplAccess(packageName);
                if (!allow) {
                    res.failedInfo("非法访问内部接口", 600);
                    return res;
                }
            }

            Object service = null;

            // 判断一下该类是否被要求远程使用，远程使用需要设置类的注解
            InvokingMethod im = InvokingMethod.SERVICE_MAPPING;
            String identifier = "";

            Annotation svrIvk = c.getAnnotation(ServerInvoking.class);
            if (svrIvk != null) {
                ServerInvoking si = (ServerInvoking) svrIvk;
                im = si.method();
                identifier = si.identifier();
            }

            if (im.equals(InvokingMethod.REMOTE_EJB)) {
                service = new InitialContext().lookup(identifier);
            } else {
                service = HttpRPCConfigUtil.getUtil(projectName).getService(c);
            }

            // 查找原则是向下兼容
            Method ifM;
            if (p == null || p.size() < 1) {
                ifM = LangUtil.getWeakMethodFromClass(c, mName, returnType);
            } else {
                // The types are rebuilt from each argument's runtime class. For example, arguments
                // ("a", 5) give {String, Integer}, so the matching must accept wrapper types for
                // primitive parameters.
                Class[] paraTypes = new Class[p.size()];
                for (int i = 0; i < p.size(); i++) {
                    paraTypes[i] = p.get(i) == null ? null : p.get(i).getClass();//null matches any non-primitive
                }
                ifM = LangUtil.getWeakMethodFromClass(c, mName, paraTypes, returnType);
            }
            if (ifM == null) {
                throw new HttpRPCMappingException(HttpRPCException.ILLEGAL_METHOD_CALL_NAMENOTFOUND, "服务器内部错误，方法映射不正确！");
            }

            Annotation man = ifM.getAnnotation(HttpRPCSessionTokenRequired.class);
            if (man != null) {
                HttpSession sh = httpReq.getSession();
                try {
                    Token sessionToken = HttpSessionTokenManager.getManager().getToken(sh);
                    if (sessionToken == null) {
                        res.failedInfo("服务器会话验证失败！", HttpRPCException.ILLEGAL_ACCESS_SESSION_TOKENNOTVALID);
                        return res;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.severe("token verify failed!");
                    res.failedInfo("服务器会话验证失败！", HttpRPCException.ILLEGAL_ACCESS_SESSION_TOKENNOTVALID);
                    return res;
                }
            }

            // 开始进行对象注入
            injectFields(service, httpReq);

            // 3.开始执行
            String useStream = httpReq.getHeader(HttpConnector.NAZCA_RPC_STREAM_KEY);
            // Stream handling, invocation and exception mapping repeat the binary path step for
            // step.
            if (HttpConnector.NAZCA_RPC_STREAM_VALUE_BYTE.equals(useStream)) {
                int skip = 0;
                try {
                    skip = Integer.parseInt(httpReq.getHeader(HttpConnector.NAZCA_PRC_OBJECT_LENGTH));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                HttpRPCServerInputStream hsis = new HttpRPCServerInputStream(httpReq, skip);
                replaceParameter(ifM.getParameterTypes(), p, hsis); // 这里进行了参数的替换操作
            }
            Object[] params = p == null ? new Object[0] : p.toArray();
            Object o = ifM.invoke(service, params);
            res.setReturnValue(o);
            return res;
        } catch (IllegalArgumentException ex) {
            res.setReturnExp(new HttpRPCException("服务器内部错误，参数错误！", HttpRPCException.ILLEGAL_PARAM, ex));
            ex.printStackTrace();
        } catch (HttpRPCMappingException ex) {
            res.setReturnExp(new HttpRPCException("服务器内部错误，接口映射失败！无法映射 <" + cName + ">", HttpRPCException.ILLEGAL_MAPPING));
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            Throwable targetEx = null;
            if (ex.getTargetException().getClass().getName().equals("javax.ejb.EJBException")) {
                targetEx = ex.getTargetException().getCause();
            } else {
                if (ex.getCause().getClass().getName().equals("javax.ejb.EJBException")) {
                    targetEx = ex.getCause().getCause();
                } else {
                    targetEx = ex.getTargetException();
                }
            }
            res.setReturnExp(targetEx);//声明的异常和方法没有声明的运行时异常都要交给客户端
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            res.setReturnExp(
                    new HttpRPCException("服务器内部错误，非法访问！", HttpRPCException.ILLEGAL_ACCESS, ex));
            ex.printStackTrace();
        } catch (Exception ne) {
            res.setReturnExp(new HttpRPCException("服务器内部错误，对象查找错误！", HttpRPCException.ILLEGAL_METHOD_CALL_NAMENOTFOUND, ne));
            ne.printStackTrace();
        }

        return res;

    }

    public static void injectFields(Object service, HttpServletRequest httpReq) throws IllegalAccessException {
        // 进行OBJECT注入操作
        Field[] fds = service.getClass().getDeclaredFields();
        for (Field fd : fds) {
            if (fd.getType().equals(HttpServletRequest.class)) {
                // 说明是需要将Request注入的
                Annotation an = fd.getAnnotation(HttpRPCInjection.class);
                if (an != null) {
                    fd.setAccessible(true);
                    fd.set(service, httpReq);
                }
            } else if (fd.getType().equals(HttpSession.class)) {
                // 说明是需要将Session注入的
                Annotation an = fd.getAnnotation(HttpRPCInjection.class);
                if (an != null) {
                    fd.setAccessible(true);
                    fd.set(service, httpReq.getSession());
                }
            }
        }
    }

    // 注意错误码为30的问题
    private static HttpRPCResponse parseProcessRequestFailed(Exception ex) {
        HttpRPCResponse res = new HttpRPCResponse();
        // The exception message is embedded in the text shown to the client.
        res.failedInfo("服务器内部错误(" + ex.getMessage() + ")", HttpRPCResponse.RESPONSE_FAILED_CODE_SERVER_ERROR);
        return res;
    }

    /**
     * Produces the fixed request-illegal failure. The session and token arguments do not enter the
     * response.
     */
    public static HttpRPCResponse parseResponseFailed(String session, String token) {
        HttpRPCResponse res = new HttpRPCResponse();
        res.failedInfo("用户请求信息(Request)非法", HttpRPCResponse.RESPONSE_FAILED_CODE_REQUEST_ILLEGAL);
        return res;
    }

    private static void replaceParameter(Class[] cls, List<Object> p, InputStream is) {
        for (int i = 0; i < cls.length; i++) {
            // The match is on the exact InputStream type, and the loop stops at the first match,
            // so at most one argument is replaced.
            if (cls[i].equals(InputStream.class)) {
                p.set(i, is);
                return;
            }
        }
    }

    public static HttpRPCRequest decodeRequest(HttpServletRequest request) throws Exception {
        // Every header is printed to standard output, with Cookie and Authorization values masked
        // as ***.
        Enumeration<String> headerNames = request.getHeaderNames();
        ArrayList<String> list = Collections.list(headerNames);
        list.forEach(d -> {
            String value = request.getHeader(d);
            // 不打印会话及认证凭据
            if ("Cookie".equalsIgnoreCase(d) || "Authorization".equalsIgnoreCase(d)) {
                value = "***";
            }
            System.out.println(d + " == " + value);
        });
        String useStream = request.getHeader(HttpConnector.NAZCA_RPC_STREAM_KEY);

        String smStr = request.getHeader(HttpConnector.NAZCA_RPC_SERIALIZE_METHOD);

        SerializeMethod sm = null;
        // Only a missing header defaults to BINARY here. An empty value is passed to fromString.
        if (smStr == null) {
            sm = SerializeMethod.BINARY;
        } else {
            sm = SerializeMethod.fromString(smStr);
        }

        HttpRPCRequest req = null;
        Object o = null;
        InputStream connIs = null;
        // The body is read once. Stream mode reads only objLength bytes of it, leaving the rest
        // for the InputStream parameter.
        connIs = request.getInputStream();

        if (HttpConnector.NAZCA_RPC_STREAM_VALUE_BYTE.equals(useStream)) {
            // In stream mode a missing or non-numeric length header throws NumberFormatException,
            // which processRequest turns into a server-error response.
            int objLength = Integer.parseInt(request.getHeader(HttpConnector.NAZCA_PRC_OBJECT_LENGTH));
            if (sm == SerializeMethod.BINARY) {
                // Binary bodies are GZIP-compressed Java serialization, and deserialization is
                // limited by REQUEST_FILTER.
                o = ObjectUtil.inputStreamWithGZIP2Object(connIs, objLength, REQUEST_FILTER);
            } else if (sm == SerializeMethod.JSON) {
                o = JsonSerializer.readRequestFromInputStream(connIs, objLength);
            } else {
                throw new HttpRPCException("Not supported serialize method:" + sm, HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
            }
        } else {
            if (sm == SerializeMethod.BINARY) {
                o = ObjectUtil.inputStreamWithGZIP2Object(connIs, REQUEST_FILTER);
            } else if (sm == SerializeMethod.JSON) {
                o = JsonSerializer.readRequestFromInputStream(connIs);
            } else {
                throw new HttpRPCException("Not supported serialize method:" + sm, HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
            }
        }

        // Any other decoded type yields null rather than an exception.
        if (o != null && o instanceof HttpRPCRequest) {
            req = (HttpRPCRequest) o;
        }

        return req;

    }

    public static void serverSendResponse(SerializeMethod sm, HttpRPCResponse abResponse, HttpServletResponse response) throws ServletException, IOException {
        ServletOutputStream connOs = null;
        try {
            byte[] toSend = null;

            // The serialize-method header goes out first so the client knows how to read the body.
            response.addHeader(HttpConnector.NAZCA_RPC_SERIALIZE_METHOD, sm.toString());
            Object result = abResponse.getReturnValue();

            response.setContentType("application/octet-stream");
            // InputStream results are sent raw and HttpRPCObjectInputStream results as a sequence
            // of objects. In both cases the HttpRPCResponse wrapper itself is never sent.
            if (result != null && result instanceof InputStream) {
                sendBinStream((InputStream) result, response);
            } else if (result != null && result instanceof HttpRPCObjectInputStream) {
                sendObjStream((HttpRPCObjectInputStream) result, response);
            } else {
                if (sm.equals(SerializeMethod.BINARY)) {
                    // The whole response, including any exception set on it, is serialized into
                    // memory so its exact length is known beforehand.
                    toSend = ObjectUtil.object2ByteArrayWithGZIP(abResponse);
                } else if (sm.equals(SerializeMethod.JSON)) {
                    toSend = JsonSerializer.serializeResponse(abResponse).getBytes(Charset.forName("UTF-8"));
                }

                // The length is sent both as Content-Length and in the custom object-length
                // header.
                response.setContentLength(toSend.length);
                response.addIntHeader(HttpConnector.NAZCA_PRC_OBJECT_LENGTH, toSend.length);

                connOs = response.getOutputStream();
                connOs.write(toSend);
                connOs.flush();
            }
        } catch (Exception ex) {
            // Write failures are only printed, so the caller sees a normal return.
            ex.printStackTrace();
        } finally {
            if (connOs != null) {
                // connOs is set only in the serialized branch. The stream branches close their own
                // output.
                connOs.close();
            }
        }
    }

    private static void sendBinStream(InputStream appIs, HttpServletResponse response) throws Exception {
        response.addHeader(HttpConnector.NAZCA_RPC_STREAM_KEY, HttpConnector.NAZCA_RPC_STREAM_VALUE_BYTE);
        // 流的长度事先不知道（available()只是估计），不设Content-Length，按分块发送
        try (appIs; OutputStream connOs = response.getOutputStream()) {
            // Copies until the application stream ends. Both streams are closed by the try block
            // even if the copy fails.
            appIs.transferTo(connOs);
        }
    }

    private static void sendObjStream(HttpRPCObjectInputStream appOIs, HttpServletResponse response) throws Exception {
        response.addHeader(HttpConnector.NAZCA_RPC_STREAM_KEY, HttpConnector.NAZCA_RPC_STREAM_VALUE_OBJECT);
        OutputStream connOs = response.getOutputStream();

        // 将一个对象变成一个流，返回给对方
        try (ObjectOutputStream outOs = new ObjectOutputStream(connOs)) {
            // Each non-null item is wrapped, and hasNoMore records whether the source had more
            // items right after this one was taken.
            while (appOIs.hasMore()) {
                Object toSendObject = appOIs.get();
                if (toSendObject == null) {
                    // null like data fragment no action
                } else {
                    HttpRPCStreamObjectWrap wrap = new HttpRPCStreamObjectWrap();
                    wrap.setPayload(toSendObject);
                    wrap.setHasNoMore(!appOIs.hasMore());
                    outOs.writeObject(wrap);
                    outOs.flush();
                    // reset clears the stream's back-reference table, so each wrap is written in
                    // full and the table does not grow over a long stream.
                    outOs.reset();
                }
            }

        }
    }
}
