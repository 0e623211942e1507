/*
 * Checked exception carrying an integer code, read and changed through getter and setter, beside
 * an optional message; its constants give codes 10 to 12.
 */
package com.mitavio.httprpc2;

public class HttpRPCMappingException extends Exception {
    private static final long serialVersionUID = -1430705864330953551L;
    
    public static final int SERVICE_LOADING_EXCEPTION_CLASSNOTFOUND = 10;
    public static final int SERVICE_LOADING_EXCEPTION_CLASSNOTSERVICE = 11;
    public static final int SERVICE_LOADING_EXCEPTION_IOERROR = 12;
    
    private int exceptionCode;
    /**
     * Leaves the message null, so getMessage returns null.
     */
    public HttpRPCMappingException(int code) {
        exceptionCode = code;
    }
    public HttpRPCMappingException(int code, String message) {
        super(message);
        exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }
}
