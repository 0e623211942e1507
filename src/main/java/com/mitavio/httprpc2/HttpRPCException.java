/*
 * Checked exception of the RPC layer that carries a numeric code besides the message and optional
 * cause; codes are grouped in hundreds by kind of failure, with finer codes built on a group base.
 */
package com.mitavio.httprpc2;

public class HttpRPCException extends Exception {

    private static final long serialVersionUID = 6350191847973481898L;

    public static final int ILLEGAL_PARAM = 100;
    
    public static final int ILLEGAL_MAPPING = 200;
    /**
     * Subcodes are the group base plus 10, so this is 210 and the session-token code below is 310.
     */
    public static final int ILLEGAL_MAPPING_INITIALNIZING = ILLEGAL_MAPPING + 10;
    
    public static final int ILLEGAL_ACCESS = 300;
    public static final int ILLEGAL_ACCESS_SESSION_TOKENNOTVALID = ILLEGAL_ACCESS + 10;

    public static final int ILLEGAL_METHOD_CALL = 400;
    public static final int ILLEGAL_METHOD_CALL_NAMENOTFOUND = ILLEGAL_METHOD_CALL + 10;

    public static final int NETWORKING_FAILED = 500;
    
    public static final int UNKNOWN_ERROR = 600;
    
    public static final int ILLEGAL_PARAMETER_TYPE_ERROR = 700;

    public static final int ILLEGAL_CUSTOMIZATION = 800;
    
    public static final int ILLEGAL_OBJECT_SERIALIZATION = 900;
    
    private int code;

    public HttpRPCException(String msg, int code, Throwable th) {
        super(msg, th);
        this.code = code;
    }

    public HttpRPCException(String msg, int code) {
        super(msg);
        this.code= code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Appends the code in angle brackets to the usual class-and-message text, e.g. message
        // "bad token" with code 310 gives "com.mitavio.httprpc2.HttpRPCException: bad token<310>".
        return  super.toString() + "<" + code + ">";
    }
}
