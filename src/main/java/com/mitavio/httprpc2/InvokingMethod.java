/*
 * Enum of two constants, SERVICE_MAPPING and REMOTE_EJB, with no fields or methods.
 */
package com.mitavio.httprpc2;

public enum InvokingMethod {
    SERVICE_MAPPING,
    REMOTE_EJB
}
