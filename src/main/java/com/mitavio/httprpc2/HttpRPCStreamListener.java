package com.mitavio.httprpc2;

/**
 * Progress callback; ObservableInputStream passes the bytes read so far and a fraction up to 1.0.
 */
abstract public class HttpRPCStreamListener {
    
    public abstract void onSent(int readed, float p);
}
