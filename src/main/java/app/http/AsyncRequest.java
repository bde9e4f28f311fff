/*
 * Sends requests through a lazily created singleton that spreads work over a small pool of
 * AsyncConnection workers, and also holds helpers for reading streams, closing resources and
 * building a one-field JSON result. Static dispatch asks getInstance for the shared object. Its
 * getIdleConnection either fills an empty or dead slot or picks an idle or least-loaded worker,
 * and the call is handed to that worker's execute. configureTls sets up an HttpsURLConnection in
 * three ways: the server chain is checked against the certificates from
 * CydedexApp.getCertificates, host names are matched against a caller's list, and sockets are
 * opened through TlsSocketFactory, which limits them to TLSv1.1 and TLSv1.2. The connection array
 * is shared state: stopWorkers clears it and the next getIdleConnection rebuilds it.
 */
package app.http;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class AsyncRequest  {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile AsyncRequest instance = null;
    private final String tag = "AsyncRequest";
    /**
     * Created on the first getIdleConnection call and reset to null by stopWorkers; holds
     * maxConnections slots, each of which is null, dead or a live worker.
     */
    private AsyncConnection[] connections = null;
    /**
     * Always between 1 and 5, because the constructor clamps it.
     */
    private final int maxConnections;

    /**
     * Stores the number as a string under the key result, so 7 gives {"result":"7"}; returns null
     * if the JSON put throws.
     */
    public static String toJsonResult(int value) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("result", ""+value);
            return jo.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the stream to its end in 2 KiB chunks and decodes the bytes as UTF-8. Returns null
     * after an IOException. Only the internal buffer is closed, so closing is stays with the
     * caller.
     */
    public static String readStream(InputStream is) {
        ByteArrayOutputStream bo = null;
        try {
            byte[] buffer = new byte[2 * 1024];
            int n = 0;
            bo = new ByteArrayOutputStream();
            while (-1 != (n = is.read(buffer))) {
                bo.write(buffer, 0, n);
            }
            return new String(bo.toByteArray(), "UTF-8");
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            closeQuietly(bo);
        }
        return null;
    }

    /**
     * Null is ignored and an IOException from close is printed rather than thrown, so this can sit
     * in finally blocks without replacing the main result.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * The unsynchronized test skips the lock once the instance exists. The second test, inside the
     * lock, stops two threads that both saw null from building two objects. The shared instance
     * gets a single connection slot.
     */
    public static AsyncRequest getInstance() {
        if (instance == null) {
            synchronized (AsyncRequest.class) {
                if (instance == null) {
                    instance = new AsyncRequest(1);
                }
            }
        }
        return instance;
    }

    /**
     * Chooses a worker through getConnection and returns whatever handle that worker's execute
     * gives back for the mask, info and callback.
     */
    public static TaskHandle dispatch(int mask, Object info, ResponseCallback callback){
        AsyncConnection connection = getConnection();
        return connection.execute(mask,info,callback);
    }

    public static AsyncConnection getConnection() {
        return getInstance().getIdleConnection();
    }

	/**
	 * Installs a host name verifier and an SSL socket factory on conn. If the TLS context cannot
	 * be created or initialised, the error is printed and conn keeps its previous settings, since
	 * both setters run only after init succeeds.
	 */
	protected void configureTls(HttpsURLConnection conn, final ArrayList hosts) {
        try
        {
            javax.net.ssl.HostnameVerifier hv =
                    new javax.net.ssl.HostnameVerifier()
                    {
                        public boolean verify(String hostname,
                                              javax.net.ssl.SSLSession sslSession)
                        {
                            // With no host list, the platform's default verifier decides alone.
                            if(hosts==null||hosts.size()<=0){
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                            }
                            for(Object host:hosts){
                                if(((String)host).contains("https://")){
                                    Logger.logError("host:"+((String)host)+",   hostname:"+hostname);
                                    // split treats the prefix as a pattern; element 1 is the text
                                    // after the first occurrence, up to any second one.
                                    host =((String)host).split("https://")[1];
                                    Logger.logError("host:"+((String)host)+",   hostname:"+hostname);
                                    boolean flag=HttpsURLConnection.getDefaultHostnameVerifier().verify(((String)host), sslSession);
                                    Logger.logError("host:"+(String)host+",   verify:"+flag);
                                    if(flag==true && hostname.equalsIgnoreCase((String)host)){
                                        return true;
                                    }else{
                                        continue;
                                    }
                                }else {
                                    continue;
                                }
                            }
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);

                        }
                    };

            // The single trust manager passed to init means server chains are judged by
            // checkServerTrusted against the app's certificate list.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                }

                // Rejects an empty chain or empty auth type. It then requires every certificate to
                // be within its validity period, each certificate to be signed by the key of the
                // next one, and the last one to be signed by a local anchor. Any failure reaches
                // the handshake as a CertificateException.
                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                    GeneralSecurityException generalSecurityException = null;
                    if (x509Certificates == null || x509Certificates.length == 0) {
                        generalSecurityException = new CertificateException("Certificate chain is invalid.");
                    } else if (authType == null || authType.length() == 0) {
                        generalSecurityException = new CertificateException("Authentication type is invalid.");
                    } else {
                        Logger.logInfoTagged(tag, "Chain includes " + x509Certificates.length + " certificates.");
                        // Look for the local certificate whose issuer matches the chain's last one;
                        // without a match the last local certificate is used
                        Iterator iterator = CydedexApp.getCertificates().iterator();
                        X509Certificate anchor = null;
                        while (iterator.hasNext()) {
                            anchor = (X509Certificate) iterator.next();
                            if(anchor.getIssuerDN().toString().equals(x509Certificates[x509Certificates.length-1].getIssuerDN().toString())){
                                break;
                            }
                        }
                        // Stays null only when getCertificates yields no entries, because the loop
                        // assigns anchor on every step.
                        if(anchor==null){
                            throw new  CertificateException("no local Certificate");
                        }
                        PublicKey anchorKey = anchor.getPublicKey();
                        try {
                            // checkValidity throws CertificateException subclasses, which bypass
                            // the catch blocks below and propagate directly.
                            for (X509Certificate cert : x509Certificates) {
                                cert.checkValidity();
                            }
                            // Walks from the leaf upward. With a chain of three, certificate 0 is
                            // verified with the key of 1, and 1 with the key of 2; the next step
                            // then checks certificate 2 against the anchor key.
                            for (int i = 0; i < (x509Certificates.length - 1); i++) {
                                PublicKey publicKey = x509Certificates[i + 1].getPublicKey();
                                x509Certificates[i].verify(publicKey);
                            }
                            x509Certificates[x509Certificates.length - 1].verify(anchorKey);
                        } catch (InvalidKeyException e) {
                            generalSecurityException = e;
                        } catch (NoSuchAlgorithmException e) {
                            generalSecurityException = e;
                        } catch (NoSuchProviderException e) {
                            generalSecurityException = e;
                        } catch (SignatureException e) {
                            generalSecurityException = e;
                        }
                    }
                    // Wrapping keeps the original exception as the cause.
                    if (generalSecurityException != null) {
                        throw new CertificateException(generalSecurityException);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Every local certificate is advertised as an accepted issuer.
                    X509Certificate[] res = (X509Certificate[])CydedexApp.getCertificates().toArray(new X509Certificate[0]);
                    Logger.logInfoTagged(tag, "getAcceptedIssuers----------size:"+res.length);
                    return res;
                }
            }}, new SecureRandom());
            // Sockets come from the configured context but pass through TlsSocketFactory so their
            // protocol versions are restricted.
            conn.setSSLSocketFactory(new TlsSocketFactory(context.getSocketFactory()));
            conn.setHostnameVerifier(hv);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps another SSLSocketFactory and delegates each creation call, then limits every returned
     * SSLSocket to TLSv1.1 and TLSv1.2; cipher suite queries go straight to the delegate. Being an
     * inner class, each instance holds a reference to its enclosing AsyncRequest.
     */
    public class TlsSocketFactory extends SSLSocketFactory {
        private final String[] enabledProtocols =
                new String[]{"TLSv1.1", "TLSv1.2"};
        final SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Sockets that are not SSLSocket instances pass through unchanged. setEnabledProtocols
         * throws IllegalArgumentException if the platform does not support one of the listed
         * versions.
         */
        private Socket enableProtocols(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
            }
            return socket;
        }

        /**
         * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
         * socket also closes that one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return enableProtocols(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableProtocols(delegate.createSocket(host, port));
        }
    }

    /**
     * Stops and closes all connections and sets the connection array to null.
     */
    public void stopWorkers() {
        Logger.logInfoMessage("AsyncRequest -- stopWorkThread()");
        if (connections != null) {
            for (int i = 0; i < connections.length; i++) {
                AsyncConnection worker = connections[i];
                if (worker != null) {
                    worker.stop();
                    worker.close();
                    connections[i] = null;
                }
            }
            // With the array gone, the next getIdleConnection allocates fresh slots and creates
            // new connections.
            connections = null;
        }
    }

    /**
     * The array is created on first use, and then slots are scanned from index 0. Each step first
     * replaces an empty or dead slot with a new AsyncConnection and returns it. It then returns
     * the current pick if that pick is idle (nothing pending, not busy). Otherwise the current
     * worker becomes the pick if it is idle or has fewer pending requests. Example with three
     * live, busy workers pending 3, 1 and 1: worker 0 is picked first, worker 1 replaces it since
     * 1 < 3, worker 2 does not since 1 is not below 1, so worker 1 is returned.
     */
    public AsyncConnection getIdleConnection() {
        if (connections == null) {
            // Slots start empty, so calls create connections one slot per call until all
            // maxConnections exist.
            connections = new AsyncConnection[maxConnections];
            for (int i = 0; i < maxConnections; i++) {
                connections[i] = null;
            }
        }
        AsyncConnection leastBusy = null;
        for (int i = 0; i < connections.length; i++) {
            AsyncConnection worker = connections[i];
            // An empty or dead slot gets a fresh connection
            if (worker == null || !worker.isAlive()) {
                connections[i] = new AsyncConnection();
                return connections[i];
            }
            if (leastBusy == null) {
                leastBusy = worker;
            }
            if (leastBusy.getPendingCount() == 0 && !leastBusy.isBusy()) {
                return leastBusy;
            }
            if ((worker.getPendingCount() == 0 && !worker.isBusy())
                    || worker.getPendingCount() < leastBusy.getPendingCount()) {
                leastBusy = worker;
            }
        }
        return leastBusy;
    }

    /**
     * Two connection slots by default; getInstance itself asks for one.
     */
    public AsyncRequest() {
        this(2);
    }

    /**
     * Out-of-range values are clamped rather than rejected: 0 becomes 1 and 9 becomes 5.
     */
    public AsyncRequest(int maxConnections) {
        if (maxConnections < 1) {
            this.maxConnections = 1;
        } else if (maxConnections > 5) {
            this.maxConnections = 5;
        } else {
            this.maxConnections = maxConnections;
        }

    }
}
