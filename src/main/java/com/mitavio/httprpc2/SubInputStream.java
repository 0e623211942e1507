/*
 * Exposes at most size bytes of an upstream stream as a stream of its own, so a caller can read
 * one bounded section and leave the rest for the next reader.
 */
package com.mitavio.httprpc2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubInputStream extends InputStream {

    private InputStream upStream;
    /**
     * size and readed count bytes of this section only, not of the whole upstream stream.
     */
    private int size=0;
    private int readed = 0;
    private String fileId = null;
    private OutputStream os;
    public SubInputStream(InputStream is, int size) {
        this.upStream = is;
        this.size = size;
    }
  
    @Override
    public int available() throws IOException {
      // Reports the smaller of the bytes left in the section and upstream's own count; e.g. size
      // 10, 7 read and upstream 100 gives 3.
      if (size - readed < upStream.available())
        return size - readed;
      
      return upStream.available();
    }
  
    @Override
    public int read() throws IOException {
       // Once size bytes are read, -1 is returned and upstream is not touched, so what follows
       // stays there for the next reader.
       if(readed>=size) return -1;
       int c = upStream.read();
       if (c == -1) return -1;
       readed++;
       return c;
    }

    @Override
    public void close() throws IOException {
        // InputStream.close does nothing, so the upstream stream stays open; only the output
        // stream, if one was opened, is closed.
        super.close();
        if(os!=null) {
            os.close();
        }
    }

    private void write2file(int b) {
        if(fileId==null) {
            fileId = UUID.randomUUID().toString();
            try {
                os = Files.newOutputStream(Paths.get(fileId), StandardOpenOption.CREATE);
            }catch(IOException ex) {
                Logger.getLogger(SubInputStream.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            os.write(b);
        }catch(IOException ex) {
            Logger.getLogger(SubInputStream.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
