/*
 * Wraps an HttpURLConnection and, when it is HTTPS, installs before connecting an SSL socket
 * factory whose trust manager runs the platform's default checks and then
 * OcspUtil.verifyCertChain. Below API 24, when OcspUtil has pins, it also installs a shared
 * hostname verifier that checks pins after default hostname matching. Socket factories are built
 * lazily and shared by all instances, one for each combination of cache use and the ignore-error
 * flag. OcspUtil must be initialized before connecting, and setUseCache must come before the
 * connect call to take effect.
 */
package ocsp;

import android.annotation.SuppressLint;
import android.os.Build;

import com.nttdocomo.android.ocsplib.exception.OcspLibraryException;
import com.nttdocomo.android.ocsplib.exception.OcspParameterException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class for HTTPS connections with OCSP and certificate pinning checks
 */
@SuppressLint("NewApi")
public class OcspConnection {

    /**
     * Guards lazy creation of the four shared socket factories.
     */
    private final static Object sslLock = new Object();
    /**
     * Guards lazy creation of the shared hostname verifier.
     */
    private final static Object hostnameLock = new Object();

	// connection
 	private boolean useCache = true;   // default
 	private final HttpURLConnection connection;

	// SocketFactory & HostnameVerifier for HttpsURLConnection
    private static SSLSocketFactory  socketFactory;
    /**
     * Keyed by useCache and by whether flags is 2: socketFactory is neither; the others add Cache,
     * IgnoreOcsp or both. Once built, each is kept in these static fields and reused.
     */
    private static SSLSocketFactory  socketFactoryIgnoreOcsp;
    private static SSLSocketFactory  socketFactoryCache;
    private static SSLSocketFactory  socketFactoryCacheIgnoreOcsp;


    /**
     * Created on first use and then reused by every connection.
     */
    private static HostnameVerifier hostnameVerifier = null;



    /**
     * Constructor.
     * @param connection HttpURLConnection for HTTPS connection
     */
	public OcspConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	private SSLSocketFactory createSocketFactory(final boolean useCache, final int flags) throws GeneralSecurityException {

		// Below API 24 the trust manager implements X509TrustManager, from API 24
		// X509ExtendedTrustManager; both wrap the platform default and add OCSP checking.
		SSLContext sc = SSLContext.getInstance("TLS");
		// API24カ否かで分岐する
		// API24未満はX509TrustManager、API24以上はX509ExtendedTrustManagerを使う
		TrustManager trustManager = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? OcspTrustManagerProvider.createTrustManager(useCache, flags) : OcspExtendedTrustManagerProvider.createExtendedTrustManager(useCache, flags);
		// No key managers are given, so no client certificate is offered.
		sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
		return sc.getSocketFactory();
	}

    /**
     * Returns one lazily built verifier for all connections.
     */
    private HostnameVerifier getHostnameVerifier()  {

	    //scope is hostnameVerifier
        synchronized (hostnameLock) {
            if (hostnameVerifier == null) {
                hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String host, SSLSession session) {
						// Pins are checked only after the platform's default verifier accepts the
						// host.
						boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
						if (result) {
                            try {
                                List<X509Certificate> certChain = OcspUtil.buildCertificateChain(session.getPeerCertificates());
                                // The peer chain is rebuilt by OcspUtil; a null chain, unavailable
                                // peer certificates or a pin-check parameter error all end in
                                // false.
                                if (certChain == null) {
                                    DebugLog.log("Failed to generate certificate chain.");
                                    return false;
                                }
                                return OcspUtil.checkPins(certChain, host);
                            } catch (SSLPeerUnverifiedException e) {
                                DebugLog.log("Failed to get certificates from server.");
                            } catch (OcspParameterException e) {
                                	DebugLog.log("Failed to check pinning certificates.");
                            }
                            result = false;
                        }
                        return result;
                    }
                };
            }
        }
        return hostnameVerifier;
    }

	/**
	 * Any flags value other than 2 shares the non-ignore factory for its cache setting, so 0 and 3
	 * get the same one; flag 1 never reaches here, because connectWithFlags skips setup for it.
	 */
	private SSLSocketFactory getSocketFactory(final boolean useCache, final int flags) throws GeneralSecurityException {

		synchronized (sslLock) {

			SSLSocketFactory sf;
			if (useCache) {
				if (flags == 2) {	// FLAG_IGNORE_OCSP_ERROR
					if (socketFactoryCacheIgnoreOcsp == null) {
						socketFactoryCacheIgnoreOcsp = createSocketFactory(useCache, flags);
					}
					sf = socketFactoryCacheIgnoreOcsp;
				} else {
					if (socketFactoryCache == null) {
						socketFactoryCache = createSocketFactory(useCache, flags);
					}
					sf = socketFactoryCache;
				}
			} else {
				if (flags == 2) {	// FLAG_IGNORE_OCSP_ERROR
					if (socketFactoryIgnoreOcsp == null) {
						socketFactoryIgnoreOcsp = createSocketFactory(useCache, flags);
					}
					sf = socketFactoryIgnoreOcsp;
				} else {
					if (socketFactory == null) {
						socketFactory = createSocketFactory(useCache, flags);
					}
					sf = socketFactory;
				}
			}
			return sf;
		}

	}
    /**
     * 指定した接続フラグで接続する.
     *
     * <b>事前にライブラリを初期化してから使用してください.</b>
     *
     * @param flags
     *            接続フラグ
     * @throws IOException
     *             接続に失敗した場合
     *
	 * @see #setUseCache(boolean)
     *
     */
    public void connectWithFlags(final int flags) throws IOException {

        // Flag 1 skips setup and connects with the connection's current socket factory; flag 2
        // lets a factory creation failure pass; plain HTTP connects with no checks. The
        // certificate checks run during the handshake inside connection.connect().
        DebugLog.log("connect() start");
        DebugLog.log("flag : " + flags);

        if (!OcspUtil.isInitialized()) {
            DebugLog.log("OcspUtil has not been initialized.");
            // SSLPeerUnverifiedException is an IOException, so callers receive it through the
            // declared throws clause.
            throw new javax.net.ssl.SSLPeerUnverifiedException("OcspUtil has not been initialized.");
        }

        if (flags == 1) {	// FLAG_NO_OCSP_CHECK
            DebugLog.log("FLAG_NO_OCSP_CHECK found. Skip OCSP check.");
        } else if (connection instanceof HttpsURLConnection) {

            // Factory and verifier must be set before connection.connect() below, since the
            // handshake happens there.
            try {
                ((HttpsURLConnection)connection).setSSLSocketFactory(getSocketFactory(useCache, flags));

                // API24Over  or PinningCert is not defined ignore
                // API24未満の場合はライブラリ独自のHostnameVerifierでピニングを確認する
                if (OcspUtil.hasCertPinner() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    ((HttpsURLConnection)connection).setHostnameVerifier(getHostnameVerifier());
                }

            } catch (GeneralSecurityException generalSecurityException) {
                DebugLog.log("Failed to create socket factory. " + generalSecurityException.getMessage());
                // With flag 2 the connection goes ahead on the socket factory it already had,
                // without the OCSP trust manager.
                if (flags == 2) {	// FLAG_IGNORE_OCSP_ERROR
                    DebugLog.log("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                } else {
                    throw new javax.net.ssl.SSLPeerUnverifiedException("Failed to create socket factory. " + generalSecurityException.getMessage());
                }
            }
        } else {
            // No factory or verifier is set for plain HTTP.
            DebugLog.log("Connection is HTTP.");
        }

        DebugLog.log("Connect to server...");
        connection.connect();
        DebugLog.log("connect() end");
    }

	/**
	 * Secure connection.
	 *
	 * 内部的には {@link #connectWithFlags(int)}を引数0で呼び出す.
	 *
	 * @throws IOException if connection fails
	 * @see #connectWithFlags(int)
	 */
	public void connect() throws IOException {

		// Flag 0: full OCSP check, with verification errors fatal.
		connectWithFlags(0);
	}

	/**
	 * Cache有効・無効設定
	 *
	 * @param use
	 *            {@code false} 指定するとCacheの使用をしない
	 */
	public void setUseCache(boolean use) {

        DebugLog.log("setUseCache() start");
        DebugLog.log("useCache : " + use);

        // Read only by later connect calls; a connection already made keeps its factory.
        this.useCache = use;

        DebugLog.log("setUseCache() end");
	}

	private static final class OcspExtendedTrustManagerProvider {

		/**
		 * Initializing with a null KeyStore loads the system's default trust store; the first
		 * X509ExtendedTrustManager found is used.
		 */
		private static X509ExtendedTrustManager getDefaultExtendedTrustManager() throws GeneralSecurityException {
			// system's default trust-manager
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			TrustManager[] trustManagers = factory.getTrustManagers();
			for (TrustManager trustManager : trustManagers) {
				if (trustManager instanceof X509ExtendedTrustManager) {
					return (X509ExtendedTrustManager) trustManager;
				}
			}
			throw new GeneralSecurityException("X509TrustManager is not found in " + Arrays.toString(trustManagers));
		}

		private static X509ExtendedTrustManager createExtendedTrustManager(final boolean useCache, final int flags) throws GeneralSecurityException {

			// The delegate is fetched once per factory and shared by every handshake on it.
			final X509ExtendedTrustManager delegate = getDefaultExtendedTrustManager();
			return new X509ExtendedTrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					delegate.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
					delegate.checkClientTrusted(chain, authType, socket);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
					delegate.checkClientTrusted(chain, authType, engine);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					delegate.checkServerTrusted(chain, authType);
				}

				// Only this overload adds OCSP checking; the other two server overloads here only
				// delegate.
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
					// Default chain validation runs first, so an untrusted chain fails before any
					// OCSP work.
					delegate.checkServerTrusted(chain, authType, socket);

					int result = 0;
					try {
						// A non-zero result is rejected even with flag 2: the CertificateException
						// thrown here is not an OcspLibraryException, so the catch below passes it
						// on.
						result = OcspUtil.verifyCertChain(chain, null, useCache);
						if (result != 0) {
							DebugLog.log("Certificate is not valid.");
							throw new CertificateException("Certificate is not valid.");
						}
					} catch (OcspLibraryException e) {
						DebugLog.log("Failed to verify server certificate. " + e.getMessage());
						// Flag 2 suppresses only OcspLibraryException, accepting a chain the
						// delegate has already passed.
						if (flags == 2) {	// FLAG_IGNORE_OCSP_ERROR
							DebugLog.log("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
						} else {
							throw new CertificateException("Failed to verify server certificate. (" + e.getMessage() + ")", e);
						}
					}
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
					delegate.checkServerTrusted(chain, authType, engine);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return delegate.getAcceptedIssuers();
				}
			};
		}
	}

	private static final class OcspTrustManagerProvider {
		/**
		 * Same lookup as the extended provider, but any X509TrustManager is accepted.
		 */
		private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
			// system's default trust-manager
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			TrustManager[] trustManagers = factory.getTrustManagers();
			for (TrustManager trustManager : trustManagers) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
			throw new GeneralSecurityException("X509TrustManager is not found in " + Arrays.toString(trustManagers));
		}

		private static X509TrustManager createTrustManager(final boolean useCache, final int flags) throws GeneralSecurityException {

			// Built once per factory, like the extended version.
			final X509TrustManager delegate = getDefaultTrustManager();
			return new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					delegate.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// X509TrustManager has only this server check, so OCSP runs here after default
					// validation, with the same result and flag handling as the extended version.
					delegate.checkServerTrusted(chain, authType);

					int result = 0;
					try {
						result = OcspUtil.verifyCertChain(chain, null, useCache);
						if (result != 0) {
							DebugLog.log("Certificate is not valid.");
							throw new CertificateException("Certificate is not valid.");
						}
					} catch (OcspLibraryException e) {
						DebugLog.log("Failed to verify server certificate. " + e.getMessage());
						if (flags == 2) {	// FLAG_IGNORE_OCSP_ERROR
							DebugLog.log("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
						} else {
							throw new CertificateException("Failed to verify server certificate. (" + e.getMessage() + ")", e);
						}
					}

				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return delegate.getAcceptedIssuers();
				}
			};
		}
	}
}
