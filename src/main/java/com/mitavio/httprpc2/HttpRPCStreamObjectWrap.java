/*
 * Serializable envelope pairing a payload object with a hasNoMore flag, false until set, so both
 * travel together.
 */
package com.mitavio.httprpc2;

import java.io.Serializable;

public class HttpRPCStreamObjectWrap implements Serializable {

    private static final long serialVersionUID = -6021436351689481316L;
    private Object payload;
    private boolean hasNoMore = false;

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public boolean isHasNoMore() {
        return hasNoMore;
    }

    public void setHasNoMore(boolean hasNoMore) {
        this.hasNoMore = hasNoMore;
    }

}
