/*
 * Serves as an InputStream that first yields the bytes passed to the constructor, then keeps
 * pulling objects from the HttpRPCObjectInputStream, turning each into bytes with
 * ObjectUtil.object2ByteArray and yielding those. It signals end of stream only once both the
 * current buffer and the object source are used up. Only the single-byte read is overridden, so
 * bulk reads inherited from InputStream go through it one byte at a time. Objects taken from the
 * source must be Serializable, or the cast fails.
 */
package com.mitavio.httprpc2.serializers;

import com.mitavio.httprpc2.HttpRPCException;
import com.mitavio.httprpc2.HttpRPCObjectInputStream;
import com.mitavio.lang.ObjectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public final class HttpRPCObjectStreamSerializer extends InputStream {

    public HttpRPCObjectStreamSerializer(byte[] objBytes, HttpRPCObjectInputStream is) {
        this.setObjBytes(objBytes);
        this.setObjInputStream(is);
    }

    private byte[] objBytes;
    private int objBytesPoint = 0;
    private HttpRPCObjectInputStream objInputStream;

    @Override
    public int read() throws IOException {

        while (this.objBytesPoint < this.objBytes.length) {

            // Masking maps the signed byte into 0 to 255, so a data byte of -1 is returned as 255
            // and is not mistaken for end of stream.
            int b = this.objBytes[this.objBytesPoint] & 0xff;
            this.objBytesPoint++;

            if (b != -1) {

                return b;

            }

        }

        if (this.objInputStream.hasMore()) {
           
            try {
                Object object = this.objInputStream.get();

                System.out.println("sending out:" + object);

                this.objBytes = ObjectUtil.object2ByteArray((Serializable) object);

                this.objBytesPoint = 0;
            } catch (HttpRPCException ex) {
                System.getLogger(HttpRPCObjectStreamSerializer.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                // read may only throw IOException, so a failure to fetch the next object is
                // wrapped in one.
                throw new IOException("序列化错误", ex);
            }
            // Recursing reads from the fresh buffer; an object that serializes to no bytes
            // recurses again for the next object.
            return this.read();

        }

        return -1;

    }

    /**
     * @param objBytes the objBytes to set
     */
    public void setObjBytes(byte[] objBytes) {
        this.objBytes = objBytes;
    }

    /**
     * @param objInputStream the objInputStream to set
     */
    public void setObjInputStream(HttpRPCObjectInputStream objInputStream) {
        this.objInputStream = objInputStream;
    }

}
