/*
 * Holds one remote call: target class and method names, an argument list, their parameter types
 * and a free-form map of extra data. A device id, built once at class load from the hardware
 * address of the first suitable network interface, sits in a static field, so every request in the
 * JVM shares it.
 */
package com.mitavio.httprpc2;

import jakarta.json.bind.annotation.JsonbTransient;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRPCRequest implements Serializable {

    private static final long serialVersionUID = 9015814120366820735L;
    /**
     * Static and shared: setDeviceId on any instance changes the value every other instance
     * returns.
     */
    private static String deviceId = "";

    public String getDeviceId() {
        return deviceId;
    }
    
    public void setDeviceId(String id) {
        deviceId = id;
    }

    static {
         deviceId = deviceId();
    }
    
    private List<Object> params = null;
    private String accessClass;
    private String accessMethod;
    private Map<String, Object> extData = new HashMap<>();

    /**
     * Skipped by JSON-B binding, but still written by Java serialization.
     */
    @JsonbTransient
    private Class paraTypes[];

      public Class[] getParaTypes() {
          return paraTypes;
      }
  
      public void setParaTypes(Class[] paraTypes) {
          this.paraTypes = paraTypes;
      }

    public HttpRPCRequest() {
        // Starts with an empty list so arguments can be added at once; setParams may still replace
        // it, even with null.
        this.params = new ArrayList();
    }
    /**
     * Sorts interfaces by display name, case-insensitively with nulls first, skips loopback,
     * virtual and point-to-point ones and those without a hardware address, and returns the first
     * remaining address as colon-separated lowercase hex. Returns an empty string when none
     * qualifies or anything is thrown.
     */
    private static String deviceId() {
        try {
            Enumeration<NetworkInterface> nisEnum = NetworkInterface.getNetworkInterfaces();
            ArrayList<NetworkInterface> niss = Collections.list(nisEnum);
            Collections.sort(niss, new Comparator<NetworkInterface>() {
                @Override
                public int compare(NetworkInterface o1, NetworkInterface o2) {
                    if (o1 == o2) {
                        return 0;
                    }
                    if (o1 == null) {
                        return -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }
                    if (o1.getDisplayName() == o2.getDisplayName()) {
                        return 0;
                    }
                    if (o1.getDisplayName() == null) {
                        return -1;
                    }
                    if (o2.getDisplayName() == null) {
                        return 1;
                    }
                    return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                }
            });

            for (NetworkInterface ni : niss) {
                if (ni == null) {
                    continue;
                }
                //过滤虚拟网卡
                if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()) {
                    continue;
                }

                //获取MAC地址字节数组
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }
                //把字节数组转换为字符串
                String value = "";
                for (int i = 0; i < macBytes.length; i++) {
                    if (i != 0) {
                        value += ":";
                    }
                    // Masking with 0xFF turns the signed byte into 0..255; no zero padding is
                    // added, so bytes 0x0A and 0xFF give "a:ff".
                    String sTemp = Integer.toHexString(0xFF & macBytes[i]);
                    value += sTemp;
                }
                return value;
            }
            return "";
        }catch(Throwable ex) {
            ex.printStackTrace();
            return "";
        }
    }


    public List<Object> getParams() {
        return params;
    }

    public void setParams(List<Object> params) {
        this.params = params;
    }

    public String getAccessClass() {
        return accessClass;
    }

    public void setAccessClass(String accessClass) {
        this.accessClass = accessClass;
    }

    public String getAccessMethod() {
        return accessMethod;
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public Map<String, Object> getExtData() {
        return extData;
    }

    public void setExtData(Map<String, Object> extData) {
        this.extData = extData;
    }

}
