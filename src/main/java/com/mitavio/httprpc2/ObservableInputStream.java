/*
 * Wraps an input stream, counts bytes as they are read and reports progress to listeners from a
 * background thread. The thread starts on the first read, calls each listener about every 33 ms
 * with the count and its ratio to the size available at construction, and sends a last report
 * after close stops it.
 */
package com.mitavio.httprpc2;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObservableInputStream extends InputStream {

    private final InputStream upStream;
    private final List<HttpRPCStreamListener> listeners;
    private final ObserveThread thd;
    private int readed;
    /**
     * Set once from upStream.available() at construction; stays -1 if that call throws.
     */
    private int available = -1;

    public ObservableInputStream(InputStream is, List<HttpRPCStreamListener> lis) {
        upStream = is;
        try {
            available = upStream.available();
        } catch (IOException ex) {
            Logger.getLogger(ObservableInputStream.class.getName()).log(Level.SEVERE, null, ex);
        }
        listeners = lis;
        thd = new ObserveThread();
    }

    @Override
    public void close() throws IOException {
        if (thd.isAlive()) {
            thd.setToStop(true);
        }
        upStream.close();
    }

    /**
     * Only single-byte read is overridden; InputStream's default bulk reads call this method, so
     * every byte passes through the counter.
     */
    @Override
    public int read() throws IOException {
        if (!thd.isAlive()) {
            thd.start();
        }
        int read = upStream.read();
        if (read == -1) {
            return read;
        }
        readed++;
        return read;
    }
    private void fireOnSent(int readed) {
        try {
            // With available 1000 and 250 bytes read, listeners get 0.25; a total of 0 or -1 is
            // always reached, so they get 1.0.
            float total = available;
            listeners.forEach(l -> {
                if (readed >= (int)total) {
                    l.onSent(readed, 1.0f);
                } else {
                    l.onSent(readed, ((float) readed) / total);
                }
            });
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int available() throws IOException {
        return upStream.available();
    }

    class ObserveThread extends Thread {

        private volatile boolean toStop = false;
        private int sleepTime = 33;
        
        @Override
        public void run() {
            while (!toStop) {
                try {
                    Thread.sleep(sleepTime);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
                fireOnSent(readed);
            }
            fireOnSent(readed);//the final count, also when the stream was closed before the first tick
        }

        public boolean isToStop() {
            return toStop;
        }

        public void setToStop(boolean toStop) {
            this.toStop = toStop;
        }

    }
}
