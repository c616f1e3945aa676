/*
 * Wraps another SSLSocketFactory and, on every socket it creates, turns on every protocol that
 * socket supports before handing it back. Cipher-suite queries pass straight through to the
 * wrapped factory, and each createSocket overload delegates with the same arguments.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Enables every protocol the socket supports: API 16 to 20 leave TLS 1.1 and 1.2 off.
public class CompatSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory factory;

    public CompatSocketFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }

    /**
     * A socket that is not an SSLSocket is returned untouched. Protocols are set before the caller
     * ever holds the socket, so they are in place before any handshake.
     */
    private static Socket enableProtocols(Socket socket) {
        if(socket instanceof SSLSocket)
            ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose is passed through, so it
        // decides whether closing the TLS socket also closes s.
        return enableProtocols(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
