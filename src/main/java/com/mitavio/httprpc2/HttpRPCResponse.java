/*
 * Carries the outcome of one call back to the caller: an error code, 0 for success by default, a
 * message, a return value and an exception raised by the call.
 */
package com.mitavio.httprpc2;

import java.io.Serializable;

public class HttpRPCResponse implements Serializable {

    private static final long serialVersionUID = 2360567723522150363L;
    
    public static final int RESPONSE_FAILED_CODE_SESSIONEXIST = 10;
    public static final int RESPONSE_FAILED_CODE_SESSIONEMPTY = 11;
    public static final int RESPONSE_FAILED_CODE_REQUEST_ILLEGAL = 20;
    public static final int RESPONSE_FAILED_CODE_SERVER_ERROR = 30;
    /**
     * Call completed, but the service threw an exception that is carried in returnExp.
     */
    public static final int RESPONSE_SUC_WITH_EXP = 40;
    public static final int RESPONSE_SUC = 0;

    /**
     * Stays 0 unless failedInfo, setErrorCode or a non-null setReturnExp changes it.
     */
    private int errorCode = RESPONSE_SUC;
    private String errorMsg;
    private Throwable returnExp;
    private Object returnValue;

    /**
     * Sets code and message together for a failed call; the return value and exception are left as
     * they are.
     */
    public void failedInfo(String msg, int code) {
        setErrorCode(code);
        setErrorMsg(msg);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int error) {
        this.errorCode = error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Throwable getReturnExp() {
        return returnExp;
    }

    public void setReturnExp(Throwable returnExp) {
        // Any exception the call ends in is passed on to the client with code 40.
        if(returnExp != null) {
            setErrorCode(RESPONSE_SUC_WITH_EXP);
        }
        this.returnExp = returnExp;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
