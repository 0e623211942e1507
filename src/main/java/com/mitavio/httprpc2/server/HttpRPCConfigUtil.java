/*
 * Loads, once per project, a property mapping from interface name to implementation class name,
 * and makes a fresh instance of the mapped class for a given interface. getUtil keeps one instance
 * per project name in a static map. getService reads the lazily loaded mapping, resolves the class
 * by name, checks that it implements the interface and calls its no-argument constructor. Each
 * failing step becomes an HttpRPCMappingException whose code tells which step failed.
 */
package com.mitavio.httprpc2.server;

import com.mitavio.httprpc2.HttpRPC2;
import com.mitavio.httprpc2.HttpRPCMappingException;
import com.mitavio.util.PropertyTool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Service mapping of a project: interface name to implementation class name, in the XML property
 * file httprpc-mapping.xml under the folder named by the system property
 * HTTP_RPC_MAPPING_FOLDER + project name (PropertyTool's default folder when unset).
 */
public final class HttpRPCConfigUtil {

    private static final String MAPPING_FILE_NAME = "httprpc-mapping.xml";

    /**
     * Holds one instance per project name, created on first request and never removed. The HashMap
     * is only touched inside getUtil, which holds the class lock.
     */
    private static final Map<String, HttpRPCConfigUtil> utils = new HashMap<>();

    private final String projectName;
    /**
     * Null until the first successful getMapping call. After that the loaded properties are kept
     * and the file is not read again, so later changes to the file or to the folder property are
     * not seen.
     */
    private Properties mapping;

    private HttpRPCConfigUtil(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Synchronized on the class, so two threads asking for the same new project at once get the
     * same instance.
     */
    public static synchronized HttpRPCConfigUtil getUtil(String projectName) {
        return utils.computeIfAbsent(projectName, HttpRPCConfigUtil::new);
    }

    /**
     * A new instance of the class mapped to the interface, so its injected fields belong to one
     * call.
     */
    public Object getService(Class iface) throws HttpRPCMappingException {
        // The key is the fully qualified binary name, so a nested interface appears with a $ (for
        // example RpcExample$Greeter).
        String implName = getMapping().getProperty(iface.getName());
        if (implName == null) {
            throw new HttpRPCMappingException(HttpRPCMappingException.SERVICE_LOADING_EXCEPTION_CLASSNOTFOUND,
                    "No service mapped to " + iface.getName());
        }
        Class impl;
        try {
            // Surrounding whitespace in the property value is dropped before the class lookup.
            impl = Class.forName(implName.trim());
        } catch (ClassNotFoundException ex) {
            throw new HttpRPCMappingException(HttpRPCMappingException.SERVICE_LOADING_EXCEPTION_CLASSNOTFOUND,
                    "No class " + implName);
        }
        // Checked before instantiation, so a mapped class of the wrong type is reported as
        // CLASSNOTSERVICE instead of being created.
        if (!iface.isAssignableFrom(impl)) {
            throw new HttpRPCMappingException(HttpRPCMappingException.SERVICE_LOADING_EXCEPTION_CLASSNOTSERVICE,
                    implName + " does not implement " + iface.getName());
        }
        try {
            // Needs an accessible no-argument constructor. A missing one, an abstract class or a
            // constructor that throws all end in the catch below.
            return impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new HttpRPCMappingException(HttpRPCMappingException.SERVICE_LOADING_EXCEPTION_CLASSNOTSERVICE,
                    implName + " can't be created: " + ex);
        }
    }

    /**
     * Synchronized on the instance, so concurrent first calls read the file only once. If loading
     * throws, mapping stays null and the next call tries again.
     */
    private synchronized Properties getMapping() throws HttpRPCMappingException {
        if (mapping == null) {
            // The key is the prefix constant followed by the project name. When the property is
            // unset, null is passed on to PropertyTool.
            String folder = System.getProperty(HttpRPC2.HTTP_RPC_MAPPING_FODLER_KEY_PREFIX + projectName);
            try {
                mapping = PropertyTool.loadProperty(folder == null ? null : new File(folder), projectName,
                        MAPPING_FILE_NAME);
            } catch (IOException ex) {
                throw new HttpRPCMappingException(HttpRPCMappingException.SERVICE_LOADING_EXCEPTION_IOERROR,
                        "Can't read " + MAPPING_FILE_NAME + " of " + projectName + ": " + ex);
            }
        }
        return mapping;
    }
}
