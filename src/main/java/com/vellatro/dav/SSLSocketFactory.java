/*
 * Supplies TLS sockets to the Apache HTTP client from one SSLContext, built on first use from the
 * single TrustManager given to the constructor and reused for every socket afterwards. Both the
 * layered path (wrapping an already connected plain socket) and the direct connect path try to set
 * the SNI host name on each SSL socket through the nested HostNameSetter, and any failure there is
 * only logged. HostNameSetter keeps the reflectively found setHostname method in a static holder
 * keyed by socket class, so repeated connections skip the lookup. All instances compare equal and
 * share one hash code.
 */
package com.vellatro.dav;

import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SSLSocketFactory implements LayeredSocketFactory, SocketFactory {
    private static final String TAG = SSLSocketFactory.class.getSimpleName();

    /**
     * Stays null until getSSLContext first runs, then holds the same context for the factory's
     * lifetime.
     */
    private SSLContext sslcontext = null;

    private final TrustManager mTrustManager;

    public SSLSocketFactory(TrustManager trustManager) {
        this.mTrustManager = trustManager;
    }

    /**
     * Passing null key managers and a null random source makes init use the platform defaults; any
     * failure (unknown protocol, init error) is rethrown as an IOException carrying only the
     * original message.
     */
    private SSLContext createSSLContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { mTrustManager }, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSSLContext() throws IOException {
        if (sslcontext == null) {
            sslcontext = this.createSSLContext();
        }
        return sslcontext;
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port,
            final boolean autoClose) throws IOException, UnknownHostException {
        // Wraps the given socket; autoClose decides whether closing the SSL layer also closes the
        // underlying socket.
        final Socket sock = getSSLContext().getSocketFactory().createSocket(socket, host, port,
                autoClose);

        try {
            // The cast sits inside the try, so a non-SSL socket is caught and logged as well; the
            // same catch handles the NullPointerException thrown when the socket class has no
            // setHostname method.
            HostNameSetter.setServerNameIndication(host, (SSLSocket) sock);
        } catch (final Exception e) {
            Log.e(TAG, " can not set SNI host name");
        }
        return sock;
    }

    @Override
    public Socket connectSocket(final Socket sock, final String host, final int port,
            final InetAddress localAddress, final int localPort, final HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {

        // Read before connecting but applied only afterwards, so the connect itself is bounded by
        // the connection timeout instead.
        final int soTimeout = HttpConnectionParams.getSoTimeout(params);

        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslSocket = null;
        if (sock != null) {
            sslSocket = (SSLSocket)sock;
        } else {
            // With no socket passed in, an unconnected SSL socket is made from the same shared
            // context.
            sslSocket = (SSLSocket)createSocket();
        }

        // Bound only when a local address or a positive port is given, and the bind uses the port
        // alone on the wildcard address; e.g. address set with port 0 binds an ephemeral port,
        // while address set with port -1 skips the bind.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort >= 0) {
                final InetSocketAddress isa = new InetSocketAddress(localPort);
                sslSocket.bind(isa);
            }
        }

        try {
            // Done before connect so the host name is already on the socket before any handshake
            // starts.
            HostNameSetter.setServerNameIndication(host, sslSocket);
        } catch (final Exception e) {
            Log.e(TAG, " can not set SNI host name");
        }
        sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
        // Read timeout for later I/O, taken from the params read above.
        sslSocket.setSoTimeout(soTimeout);

        return sslSocket;
    }

    @Override
    public boolean equals(final Object o) {
        // Any two instances of exactly this class are equal whatever their trust managers; o must
        // not be null because getClass() is called on it.
        return o.getClass().equals(SSLSocketFactory.class);
    }

    @Override
    public int hashCode() {
        // Same value for every instance, matching equals.
        return SSLSocketFactory.class.hashCode();
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public boolean isSecure(final Socket sock) throws IllegalArgumentException {
        // Reports every socket as secure without inspecting it.
        return true;
    }

    /**
     * Finds and calls a public setHostname(String) method on whatever SSLSocket class it is given,
     * caching the lookup so later sockets of the same class reuse it.
     */
    public static class HostNameSetter {

        /**
         * One holder shared by all threads and factories; it is replaced whenever init runs for a
         * socket class.
         */
        private static final AtomicReference<HostNameSetter> CURRENT = new AtomicReference<HostNameSetter>();
        /**
         * Weak references keep the cache from holding the class or method reachable; a cleared
         * reference makes reuse look the method up again.
         */
        private final WeakReference<Class<?>> cls;

        private final WeakReference<Method> setter;

        private HostNameSetter(final Class<?> c, final Method m) {
            cls = new WeakReference<Class<?>>(c);
            // A null setter records that the class has no usable setHostname, which reuse keeps
            // apart from a method reference the garbage collector cleared.
            setter = m != null ? new WeakReference<Method>(m) : null;
        }

        /**
         * Looks up setHostname(String), including inherited public methods; on failure m stays
         * null. Either way the outcome is stored in CURRENT and returned.
         */
        private static Method init(final Class<?> c) {
            Method m = null;
            try {
                m = c.getMethod("setHostname", new Class[] {
                        String.class
                });
            } catch (final SecurityException e) {
                initFail(e);
            } catch (final NoSuchMethodException e) {
                initFail(e);
            }
            CURRENT.set(new HostNameSetter(c, m));
            return m;
        }

        private static void initFail(final Exception e) {

        }

        /**
         * Three cases: another class (or a cleared class reference, since null never equals c)
         * repeats the lookup; same class recorded without the method gives null; same class with a
         * cleared method reference repeats the lookup.
         */
        private Method reuse(final Class<?> c) {
            final boolean wrongClass = cls.get() != c;
            final boolean setterNotSupported = !wrongClass && setter == null;
            Method result;
            if (wrongClass) {
                result = init(c);
            } else if (setterNotSupported) {
                result = null;
            } else {
                result = setter.get();
                if (result == null) {
                    result = init(c);
                }
            }
            return result;
        }

        /**
         * Uses the cached lookup if any, otherwise does a first lookup; a null method makes invoke
         * throw NullPointerException, which is not caught here and reaches the caller.
         */
        public static void setServerNameIndication(final String hostname, final SSLSocket sslsock) {
            final Class<?> c = sslsock.getClass();
            Method m;

            final HostNameSetter hostNameSetter = CURRENT.get();
            if (hostNameSetter == null) {
                m = init(c);
            } else {
                m = hostNameSetter.reuse(c);
            }
            try {
                // Reflection errors from the call go to the empty failure handler below and are
                // swallowed.
                m.invoke(sslsock, hostname);
            } catch (final IllegalArgumentException e) {
                setServerNameIndicationFail(e);
            } catch (final IllegalAccessException e) {
                setServerNameIndicationFail(e);
            } catch (final InvocationTargetException e) {
                setServerNameIndicationFail(e);
            }
        }

        private static void setServerNameIndicationFail(final Exception e) {

        }
    }
}
