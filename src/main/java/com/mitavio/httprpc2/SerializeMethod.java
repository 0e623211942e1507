/*
 * Two serialization choices whose toString gives "bin" or "json"; fromString reads them back
 * case-insensitively, mapping anything but "json" to BINARY.
 */
package com.mitavio.httprpc2;

public enum SerializeMethod{
    BINARY {
        @Override
        public String toString() {
            return "bin";
        }
    },
    JSON {
        @Override
        public String toString() {
            return "json";
        }
    };
    public static SerializeMethod fromString(String ss) {
        // A null argument throws NullPointerException.
        if(ss.equalsIgnoreCase(JSON.toString())) {
            return JSON;
        }
        return BINARY;
    }

}
