/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package com.mitavio.httprpc2;

public class HttpRPCClientObjectOutputStream {
}
