/*
 * Checks X.509 certificates against their OCSP responders and reports 0 for good, 1 for revoked, 2
 * for unknown or undeterminable, and 3 for a pin mismatch. verifyUrl fetches a server's chain over
 * HTTPS and hands it to verifyCertChain. verifyCertChain appends a trusted root from the device
 * store and calls verifyCert for each certificate paired with its issuer. verifyCert consults the
 * cache, reads the responder URL from the Authority Information Access extension, and builds and
 * sends a request. verifyResponse then checks signature, serial and freshness, and records good or
 * revoked results in the cache. init must run first because every public entry point refuses to
 * work until the cache directory is set; the root-store map, trust store, timeouts and pinner are
 * static state shared by all callers.
 */
package ocsp;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.nttdocomo.android.ocsplib.exception.OcspParameterException;
import com.nttdocomo.android.ocsplib.exception.OcspRequestException;
import com.nttdocomo.android.ocsplib.exception.OcspResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * All members are static, so timeouts, the pinner and the loaded root store are shared by every
 * caller in the process.
 */
public class OcspUtil {

    /**
     * Computed once at class load from the http.agent system property, falling back to a fixed
     * name; sanitizeUserAgent replaces any character outside printable ASCII so the value can be
     * written into a raw request header.
     */
    private static final String userAgent = sanitizeUserAgent(System.getProperty("http.agent", "ocsp client"));
    /**
     * Below API level 28 the verifier builders are set to the provider named BC; at 28 and above
     * this is null and the builders keep the default JCA provider lookup.
     */
    private static final String sslProvider = Build.VERSION.SDK_INT < 28 ? "BC" : null;

    /**
     * Connect and read timeouts in milliseconds, used both for fetching server certificates and
     * for talking to the OCSP responder; 5000 means five seconds each.
     */
    private static int connectTimeout = 5000;
    private static int readTimeout = 5000;

    /**
     * When null, pin checking is skipped by both checkPins and verifyCertChain.
     */
    private static PinVerifier certPinner = null;

    /**
     * Root CerticficateリストをAndroidStore or system/etc/security/cacerts.bksから取得し通常形式に変換保存するハッシュマップ
     * <br>KEY:通常形式のサブジェクト名 Value:AndroidStoreのエイリアス名
     */
    private static HashMap<String, String> rootAliasBySubject = null;

    /**
     * Root CerticficateリストをAndroidStore or system/etc/security/cacerts.bksから取得し保存するキーストア
     */
    private static KeyStore trustStore = null;

    /**
     * Guards the lazy, one-time fill of rootAliasBySubject and trustStore in loadRootCertificates.
     */
    private static final Object initLock = new Object();

    /**
     * Returns 0 for good or 1 for revoked, both also written to the cache under cacheKey with
     * thisUpdate and nextUpdate, or 2 for any other status, which is not cached. Every other
     * outcome throws OcspResponseException: a non-successful response status, a bad signature, no
     * matching single response, or a nextUpdate in the past. targetSerial must be the lowercase
     * hex form produced by BigInteger.toString(16), since matching is by string equality.
     */
    private static int verifyResponse(OCSPResp ocspRawRes, PublicKey responderKey, String targetSerial, String cacheKey) throws OcspResponseException {
        // 0: 正常応答(successful)
        if (ocspRawRes.getStatus() != OCSPResp.SUCCESSFUL) {
            DebugLog.log("OCSP response exception found. Status : " + ocspRawRes.getStatus());
            throw new OcspResponseException("OCSP response exception found. Status : " + ocspRawRes.getStatus());
        }

        try {
            // Checked exceptions raised from here on are mapped to OcspResponseException by the
            // two catch clauses at the end.
            BasicOCSPResp ocspRes = (BasicOCSPResp) ocspRawRes.getResponseObject();

            boolean validSignature = false;
            // Certificates embedded in the response are tried in order, and the first one that is
            // both authorized and verifies the response signature ends the search.
            X509CertificateHolder[] certs = ocspRes.getCerts();
            if (certs.length != 0) {
                for (X509CertificateHolder cert : certs) {
                    JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
                    if (sslProvider != null) verifierBuilder.setProvider(sslProvider);
                    // 同梱証明書は発行者自身か、発行者が署名したOCSP署名用証明書のみ信頼する
                    ExtendedKeyUsage keyUsage = ExtendedKeyUsage.fromExtensions(cert.getExtensions());
                    // A certificate is authorized when its public key equals the issuer's key, or
                    // when it carries the OCSP-signing extended key usage and its own signature
                    // verifies under the issuer's key; a delegate signed by any other key is not
                    // accepted even if it verifies the response.
                    boolean authorized = cert.getSubjectPublicKeyInfo().equals(SubjectPublicKeyInfo.getInstance(responderKey.getEncoded()))
                            || (keyUsage != null && keyUsage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                                && cert.isSignatureValid(verifierBuilder.build(responderKey)));
                    // Because of the short-circuit, the response signature is checked only with
                    // certificates that passed the authorization test.
                    if (authorized && ocspRes.isSignatureValid(verifierBuilder.build(cert))) {
                        validSignature = true;
                        break;
                    }
                }
            } else {
                // With no embedded certificates the response must be signed directly by the issuer
                // key.
                JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
                if (sslProvider != null) verifierBuilder.setProvider(sslProvider);
                validSignature = ocspRes.isSignatureValid(verifierBuilder.build(responderKey));
            }
            if (!validSignature) {
                DebugLog.log("OCSP response signature is incorrect.");
                throw new OcspResponseException("OCSP response signature is incorrect.");
            }

            SingleResp res = null;
            SingleResp[] responses = ocspRes.getResponses();
            if (responses == null || responses.length == 0) {
                DebugLog.log("No OCSP response found.");
                throw new OcspResponseException("No OCSP response found.");
            } else if (responses.length != 1) {
                DebugLog.log("Number of OCSP responses : " + responses.length);
                for (SingleResp r : responses) {
                    if (targetSerial.equals(r.getCertID().getSerialNumber().toString(16))) {
                        res = r;
                        break;
                    }
                }
                if (res == null) {
                    DebugLog.log("No valid OCSP response found.");
                    throw new OcspResponseException("No valid OCSP response found.");
                }
            } else {
                // A lone response must still match the target serial, otherwise it is rejected as
                // not describing this certificate.
                res = responses[0];
                if (!targetSerial.equals(res.getCertID().getSerialNumber().toString(16))) {
                    DebugLog.log("No valid OCSP response found.");
                    throw new OcspResponseException("No valid OCSP response found.");
                }
            }

            DebugLog.log("OCSP response target certificate serial number : " + res.getCertID().getSerialNumber().toString(16));

            Date thisUpdate = res.getThisUpdate();
            DebugLog.log("thisUpdate : " + thisUpdate.toString());
            Date nextUpdate = res.getNextUpdate();
            String nextUpdateString = nextUpdate != null ? "nextUpdate : " + nextUpdate.toString() : "nextUpdate : not set";
            DebugLog.log(nextUpdateString);
            // A missing nextUpdate is accepted as not expired; only a nextUpdate strictly before
            // the current time fails.
            if (nextUpdate != null && nextUpdate.before(new Date())) {
                DebugLog.log("OCSP response is expired.");
                throw new OcspResponseException("OCSP response is expired.");
            }

            // GOOD is compared by identity with the library constant while revocation is detected
            // by type, so any other status object, such as unknown, falls through to 2.
            if (res.getCertStatus() == CertificateStatus.GOOD) {
                DebugLog.log("OCSP status : GOOD");
                OcspCache.createCacheFile(cacheKey, 0, thisUpdate, nextUpdate);
                return 0;
            }
            if (res.getCertStatus() instanceof RevokedStatus) {
                DebugLog.log("OCSP status : Revoked");
                OcspCache.createCacheFile(cacheKey, 1, thisUpdate, nextUpdate);
                return 1;
            }
            DebugLog.log("OCSP status : " + res.getCertStatus());
            return 2;

        } catch (CertificateException | OperatorCreationException | CertException e) {
            DebugLog.log("Failed to validate OCSP response signature. " + e.getMessage());
            throw new OcspResponseException("Failed to validate OCSP response signature.", e);
        } catch (OCSPException e) {
            DebugLog.log("OCSP response is not valid or signature validation failed. " + e.getMessage());
            throw new OcspResponseException("OCSP response is not valid or signature validation failed.", e);
        }
    }

    /**
     * チェインの証明書が既定のピンニングと一致するかをチェックする。
     *
     * @param   chain           証明書チェイン。
     * @param   serverHostname  サーバーホスト名。
     * @throws OcspParameterException ピン検証中に実行時例外が発生した場合
     * @return  {@code true} ピン検証を通過した場合、またはピン検証をスキップした場合
     */
    static boolean checkPins(List<X509Certificate> chain, String serverHostname) throws OcspParameterException {
        DebugLog.log("checkPins start.");
        // Skips when no hostname is given or no pinner is configured; otherwise any
        // RuntimeException thrown by verifyPins is rethrown as OcspParameterException carrying
        // only its message, without the original exception as cause.
        try {
            if (serverHostname == null || certPinner == null) {
                DebugLog.log("Pinning certificates is disabled or no hostname found. Skip checkPins.");
                return true;
            } else {
                if (certPinner != null) {
                    certPinner.verifyPins(chain, serverHostname);
                }
            }
        } catch (RuntimeException e) {
            throw new OcspParameterException(e.getMessage());
        }
        return true;
    }

    /**
     * TrafficStatsにより、スレッドのソケット統計についてタグ付けをおこなうためのタグ付けをクリアする。
     */
    private static void clearTrafficStatsTag() {
        // Only reached after enableThreadStatsTag returned true under the same API-level guard, so
        // a tag is cleared only when this class set it.
        if (Build.VERSION.SDK_INT > 14) {
            TrafficStats.clearThreadStatsTag();
        }
    }

    /**
     * ルート証明書一覧を取得する
     */
    private static void loadRootCertificates() {
        // The null check under initLock stops concurrent callers from filling the map twice, and a
        // failure resets the map to null so a later call tries again.
        synchronized (initLock) {
            if (rootAliasBySubject == null) {
                rootAliasBySubject = new HashMap<>();

                try {
                    // ICS以前:System/etc/security/cacerts.bks
                    // ICS以降:AndroidCAStore
                    if (Build.VERSION.SDK_INT >= 14) {
                        // From API 14 the system CA store is opened by type name and needs no
                        // stream or password.
                        trustStore = KeyStore.getInstance("AndroidCAStore");
                        trustStore.load(null, null);
                    } else {
                        trustStore = KeyStore.getInstance("BKS");
                        // Older devices read a BKS file, taken from the javax.net.ssl.trustStore
                        // property when set and otherwise from the fixed system path.
                        String ksPath = System.getProperty("javax.net.ssl.trustStore");
                        if (ksPath == null) {
                            DebugLog.log("TrustStore path not found. set default.");
                            ksPath = "/system/etc/security/cacerts.bks";
                        }
                        DebugLog.log("TrustStore path : " + ksPath);
                        trustStore.load(new FileInputStream(ksPath), null);
                    }

                    DebugLog.log("Load root certificate list ...");
                    for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements(); ) {
                        String alias = e.nextElement();
                        X509Certificate cert = (X509Certificate) trustStore.getCertificate(alias);
                        // Subject names go through the same replacement that findRootCertificate
                        // applies to issuer names, so the two can be compared as map keys; if two
                        // roots share a normalized subject, the later alias overwrites the
                        // earlier.
                        String subjectName = cert.getSubjectX500Principal().getName().replaceAll("[^\\\\], +", ",");
                        rootAliasBySubject.put(subjectName, alias);
                        DebugLog.log("  " + subjectName);
                    }
                    // Returning here skips the reset below, which runs only after one of the catch
                    // blocks.
                    return;
                } catch (KeyStoreException e) {
                    DebugLog.log("Failed to get root certificate. KeyStoreException : " + e.getMessage());
                } catch (CertificateException e) {
                    DebugLog.log("Failed to get root certificate. CertificateException : " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    DebugLog.log("Failed to get root certificate. NoSuchAlgorithmException : " + e.getMessage());
                } catch (IOException e) {
                    DebugLog.log("Failed to get root certificate. IOException : " + e.getMessage());
                }

                // Dropping the partly filled map makes the next loadRootCertificates call start
                // over instead of leaving an incomplete lookup table; trustStore keeps whatever
                // was assigned before the failure.
                rootAliasBySubject = null;
            }
        }
    }

    /**
     * OCSPのリクエストを作成する。
     *
     * @param target 検証対象証明書
     * @param issuer 検証対象証明書の発行者（サーバー証明書に対する中間証明書、中間証明書に対するルート証明書）
     * @return OCSPリクエスト
     * @throws OcspRequestException OCSPリクエスト作成時に何らかの例外が発生した場合
     */
    private static OCSPReq buildOcspRequest(X509Certificate target, X509Certificate issuer) throws OcspRequestException {
        try {
            // The CertificateID hashes the issuer's name and key with SHA-1 and pairs them with
            // the target serial, which is how the responder identifies the certificate.
            DigestCalculator digCalc = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
            X509CertificateHolder iCert = new X509CertificateHolder(issuer.getEncoded());

            OCSPReqBuilder requestGen = new OCSPReqBuilder();
            CertificateID certId = new CertificateID(digCalc, iCert, target.getSerialNumber());
            requestGen.addRequest(certId);
            // Only one CertificateID is added, so each request asks about exactly one certificate;
            // any failure in encoding or digest setup becomes OcspRequestException.
            return requestGen.build();
        } catch (Exception e) {
            DebugLog.log("Failed to generate OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to generate OCSP request. ", e);
        }
    }

    /**
     * 証明書からOCSPレスポンダのURLを取得する。
     *
     * @param target OCSPレスポンダのURLを取得する対象の証明書
     * @return OCSPレスポンダのURL
     */
    private static String getOcspResponderUrl(X509Certificate target) {
        // getExtensionValue returns the extension wrapped in an OCTET STRING, so the bytes are
        // unwrapped once before the inner SEQUENCE is parsed as AuthorityInformationAccess.
        byte[] extValue = target.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extValue == null) {
            DebugLog.log("Certificate doesn't have authority information access points.");
            return null;
        }

        AuthorityInformationAccess authorityInfoAccess;
        try {
            ASN1InputStream aIn = new ASN1InputStream(extValue);
            ASN1OctetString oct = (ASN1OctetString) aIn.readObject();
            authorityInfoAccess = AuthorityInformationAccess.getInstance(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(oct.getOctets())));
        } catch (IOException e) {
            DebugLog.log("Cannot read authority information access points.");
            return null;
        }

        // Only a URI location whose access method is the OCSP method is taken; the first such
        // entry is returned and other entries, such as CA-issuer locations, are skipped.
        for (AccessDescription accDes : authorityInfoAccess.getAccessDescriptions()) {
            GeneralName accLocation = accDes.getAccessLocation();
            // タグ6: uniformResourceIdentifier
            if (accLocation.getTagNo() == GeneralName.uniformResourceIdentifier &&
                    X509ObjectIdentifiers.ocspAccessMethod.getId().equals(accDes.getAccessMethod().getId())) {
                return ASN1IA5String.getInstance(accLocation.getName()).getString();
            }
        }

        // A null result here leads verifyCert to report the certificate as good without contacting
        // any responder.
        DebugLog.log("Cannot find OCSP responder URL from certificate.");
        return null;
    }

    /**
     * AndroidStoreに格納されている中からAndroidに搭載されているルート証明書を取得する
     *
     * @param targetCert 発行者のルート証明書を検索する対象の証明書
     * @return Android搭載のルート証明書。見つからない場合はnull
     */
    private static X509Certificate findRootCertificate(X509Certificate targetCert) {
        X509Certificate rootCert = null;
        // The issuer DN is normalized the same way as the store subjects so a direct map lookup
        // can match it.
        String issuerName = targetCert.getIssuerX500Principal().getName().replaceAll("[^\\\\], +", ",");
        // Ensures the store is loaded; if loading failed the map stays null and this method
        // returns null.
        loadRootCertificates();

        if (rootAliasBySubject != null && trustStore != null) {
            try {
                String alias = rootAliasBySubject.get(issuerName);
                if (alias != null) {
                    rootCert = (X509Certificate)trustStore.getCertificate(alias);
                }
            } catch (KeyStoreException e) {
                DebugLog.log("Failed to get root certificate. KeyStoreException : " + e.getMessage());
            }
        }

        return rootCert;
    }

    /**
     * 対象サーバと接続しサーバー証明書をチェインで取得する
     *
     * @param checkingUrl 接続先のURL
     * @return サーバー証明書のチェイン
     * @throws OcspRequestException サーバー証明書取得時に何らかの例外が発生した場合
     */
    private static Certificate[] fetchServerCertificates(URL checkingUrl) throws OcspRequestException {
        Certificate[] chain = null;
        HttpsURLConnection con = null;
        // The connection is tagged only if the thread had no tag, and the finally block clears the
        // tag only in that case.
        boolean trafficStatsTagged = enableThreadStatsTag();

        try {
            con = (HttpsURLConnection) checkingUrl.openConnection();

            // Redirects are not followed, so the certificates come from the host named in the URL.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(connectTimeout);  // ソケットの接続タイムアウト
            DebugLog.log("Get server certificates connect timeout : " + con.getConnectTimeout());
            con.setReadTimeout(readTimeout);  // タイムアウト発生までの待ち受け時間
            DebugLog.log("Get server certificates read timeout : " + con.getReadTimeout());

            DebugLog.log("Connect to server to get certificates. (HttpsURLConnection)");

            con.connect();

            // On API levels 14 and 15 the response code is read before the server certificates are
            // requested; on other levels connect alone comes first.
            if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
                con.getResponseCode();
            }

            // The chain is captured before the finally block disconnects. A TLS failure during
            // connect arrives as IOException and is wrapped with its cause kept, which verifyUrl
            // inspects for revocation.
            chain = con.getServerCertificates();

        } catch (IOException e) {
            DebugLog.log("Failed to get server certificates. " + e.getMessage());
            throw new OcspRequestException("Failed to get server certificates.", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (trafficStatsTagged) {
                clearTrafficStatsTag();
            }
        }

        return chain;
    }

    /**
     * サーバから取得した証明書(サーバ、中間)からルート証明書を取得し、<br>
     * 証明書チェインを作成する
     *
     * @param chain サーバー証明書チェイン（通常はサーバ証明書、中間証明書）
     * @return ルート証明書までを含んだ証明書チェイン。ルート証明書が見つからない場合はnull
     */
    static List<X509Certificate> buildCertificateChain(Certificate[] chain) {
        // Certificates are copied in server order until one whose issuer is a device root; that
        // root is appended and the list returned. For a server chain of leaf then intermediate
        // where only the intermediate's issuer is in the store, the result is leaf, intermediate,
        // root. Entries after the matched certificate are dropped, and null means no root was
        // found for any entry.
        List<X509Certificate> x509CertList = new ArrayList();

        for (Certificate cert : chain) {
            // The cast throws ClassCastException for a non-X.509 entry, and nothing on this path
            // catches it.
            X509Certificate x509Cert = (X509Certificate) cert;
            x509CertList.add(x509Cert);

            X509Certificate rootCert = findRootCertificate(x509Cert);
            if (rootCert != null) {
                DebugLog.log("Root certificate found. DN : " + rootCert.getSubjectX500Principal().getName());
                x509CertList.add(rootCert);
                return x509CertList;
            }
        }

        return null;
    }

    /**
     * ライブラリの初期登録処理を行う
     * @param context キャッシュの格納ファイルパスを取得するために必要
     * @throws OcspParameterException ライブラリ初期化時にcontextがnullであった場合発生
     */
    public static void init(Context context) throws OcspParameterException {
        DebugLog.log("init() start");

        // A second call is a no-op once the cache directory is ready, even with a different
        // context.
        if (isInitialized()) {
            DebugLog.log("Already initialized.");
            DebugLog.log("init() end");
            return;
        }

        if (context == null) {
            DebugLog.log("Failed to initialize library.");
            throw new OcspParameterException("Failed to initialize library.");
        }

        // Only the context's cache directory is kept; the context itself is not stored here.
        OcspCache.setCacheDir(context.getCacheDir());
        DebugLog.log("init() end");
    }

    /**
     * ライブラリが初期化済みであるかを返す
     */
    static boolean isInitialized() {
        // Readiness is defined solely by the cache directory, which init sets.
        if (OcspCache.isCacheDirReady()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 証明書ピンが設定されているかを返す
     */
    static boolean hasCertPinner() {
        return certPinner != null;
    }

    /**
     * OCSPレスポンダーにリクエストを送信する
     *
     * @param request OCSPリクエスト
     * @param responderUrl OCSPレスポンダーのURL
     * @return OCSPレスポンス
     * @throws OcspRequestException リクエスト送信時に何らかの例外が発生した場合
     */
    private static OCSPResp sendOcspRequest(OCSPReq request, String responderUrl) throws OcspRequestException {
        OCSPResp ocspRes = null;
        Socket socket = null;
        String targetUrl = responderUrl;
        boolean trafficStatsTagged = false;
        // Up to 20 redirect hops are followed on the socket path before giving up.
        int redirectCount = 20;
        int count = 0;

        try {
            while (count < redirectCount) {
                URL url = new URL(targetUrl);
                HttpResponse httpRes;

                // HttpURLConnection is used when the platform predates NetworkSecurityPolicy, when
                // cleartext is permitted, or when the URL is HTTPS; that path sends once and does
                // not loop. Only a plain HTTP URL with cleartext forbidden goes to the
                // hand-written socket request below.
                if (Build.VERSION.SDK_INT <= 22 ||
                        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() ||
                        "https".equals(url.getProtocol())) {
                    DebugLog.log("OCSP request send by HttpURLConnection");
                    ocspRes = sendOcspRequestOverHttp(request, targetUrl);
                    break;
                }
                else {
                    DebugLog.log("OCSP request send by socket");
                    int port = url.getPort();
                    String path = url.getPath();
                    // A missing port defaults to 80 and an empty path to the root, since the
                    // request line needs a path.
                    if (port == -1) port = 80;
                    if (path == null || path.equals("")) path = "/";

                    trafficStatsTagged = enableThreadStatsTag();

                    InetSocketAddress sockAddr = new InetSocketAddress(url.getHost(), port);
                    socket = new Socket();
                    socket.connect(sockAddr, connectTimeout);
                    socket.setSoTimeout(readTimeout);

                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    // The request is written as an HTTP/1.1 POST whose Content-Length is the DER
                    // length of the encoded request, followed by those same bytes as the body.
                    out.writeBytes("POST " + path + " HTTP/1.1" + "\r\n");
                    out.writeBytes("Content-Type: application/ocsp-request" + "\r\n");
                    out.writeBytes("Accept: application/ocsp-response" + "\r\n");
                    out.writeBytes("Content-Length: " + request.getEncoded().length + "\r\n");
                    out.writeBytes("User-Agent: " + userAgent + "\r\n");
                    out.writeBytes("Host: " + url.getHost() + "\r\n");
                    out.writeBytes("\r\n");
                    out.write(request.getEncoded());
                    out.flush();

                    // The response is read from the stream by HttpResponse before the streams and
                    // socket are closed.
                    httpRes = new HttpResponse(in);
                    out.close();
                    in.close();
                    socket.close();

                    int code = httpRes.getStatusCode();
                    switch (code) {
                        case HttpURLConnection.HTTP_OK:
                            // A 200 body is decoded as the DER OCSP response, and the break after
                            // the switch then leaves the loop.
                            ocspRes = new OCSPResp(httpRes.getBody());
                            break;
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case HttpURLConnection.HTTP_MULT_CHOICE:
                            // For 300, 301, 302 and 303 the Location value becomes the next target
                            // and the loop runs again, possibly switching to the HttpURLConnection
                            // path if the new URL is HTTPS; a missing Location is an error.
                            String location = httpRes.getLocation();
                            if (location == null) {
                                DebugLog.log("Failed to send OCSP request. response code : " + httpRes.getStatusCode());
                                throw new OcspRequestException("Failed to send OCSP request. response code : "
                                        + httpRes.getStatusCode());
                            }
                            targetUrl = location;
                            ++count;
                            continue;
                        default:
                            DebugLog.log("Failed to send OCSP request. response code : " + httpRes.getStatusCode());
                            throw new OcspRequestException("Failed to send OCSP request. response code : "
                                    + httpRes.getStatusCode());
                    }

                    break;
                }
            }

            // The loop exits with count equal to the limit only when every pass was a redirect,
            // for example twenty consecutive 302 replies.
            if (count == redirectCount) {
                DebugLog.log("Dreirect count limit over");
                throw new OcspRequestException("Failed to send OCSP request. Dreirect count limit over");
            }

        } catch (IOException e) {
            DebugLog.log("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } finally {
            // After a normal exchange the socket is already closed; closing here covers paths that
            // threw before the explicit close.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    DebugLog.log("Failed to socket close. " + e.getMessage());
                }
            }
            if (trafficStatsTagged) {
                clearTrafficStatsTag();
            }
        }

        return ocspRes;
    }

    /**
     * Posts the encoded request through HttpURLConnection; setDoOutput(true) makes the connection
     * send a POST. Only a 200 status is accepted, and the whole body is read before being decoded
     * as an OCSP response. The connection is disconnected, and any thread stats tag this method
     * set is cleared, whether or not the call succeeds.
     */
    private static OCSPResp sendOcspRequestOverHttp(OCSPReq request, String responderUrl) throws OcspRequestException {
        OCSPResp ocspRes = null;
        HttpURLConnection connection = null;
        boolean trafficStatsTagged = enableThreadStatsTag();
        try {
            URL url = new URL(responderUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");
            connection.setDoOutput(true);

            connection.setConnectTimeout(connectTimeout);  // ソケットの接続タイムアウト
            DebugLog.log("OCSP request connect timeout : " + connection.getConnectTimeout());
            connection.setReadTimeout(readTimeout);  // タイムアウト発生までの待ち受け時間
            DebugLog.log("OCSP request read timeout : " + connection.getReadTimeout());

            DebugLog.log("Send OCSP request.");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            out.write(request.getEncoded());
            out.flush();
            out.close();

            // getResponseCode sends the request and reads the status line, so it comes after the
            // body stream has been written and closed.
            DebugLog.log("OCSP response responseCode : " + connection.getResponseCode());
            DebugLog.log("OCSP response Content-Length : " + connection.getContentLength());
            DebugLog.log("OCSP response Content-Type : " + connection.getContentType());

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.log("Failed to send OCSP request. response code : " + connection.getResponseCode());
                throw new OcspRequestException("Failed to send OCSP request. response code : "
                        + connection.getResponseCode());
            }

            InputStream in = connection.getInputStream();
            // Reads in 4096-byte chunks until read returns -1, appending only the bytes actually
            // read in each pass.
            ByteArrayOutputStream bi = new ByteArrayOutputStream();
            while (true) {
                byte[] line = new byte[4096];
                int len = in.read(line);
                if (len < 0) {
                    break;
                }
                bi.write(line, 0, len);
            }
            in.close();

            ocspRes = new OCSPResp(bi.toByteArray());
            DebugLog.log("OCSP response status : " + ocspRes.getStatus());

        } catch (IOException e) {
            DebugLog.log("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (trafficStatsTagged) {
                clearTrafficStatsTag();
            }
        }
        return ocspRes;
    }

    /**
     * TrafficStatsにより、スレッドのソケット統計についてタグ付けをおこなう。
     *
     * @return タグ付けが行われた場合は{@code true}
     */
    private static boolean enableThreadStatsTag() {
        // Tags only when the thread's current tag is -1, so a tag set by the caller is left in
        // place; the return value tells the caller whether it set the tag and must clear it.
        if (Build.VERSION.SDK_INT > 14
                && TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(0);
            return true;
        }
        return false;
    }

    /**
     * Returns the input unchanged when every code point is printable ASCII, 0x20 through 0x7e. At
     * the first other code point it copies the prefix, then replaces each disallowed code point
     * with a question mark, so a tab or a non-ASCII letter each becomes one ?. A surrogate pair
     * counts as one code point and yields a single ?.
     */
    private static String sanitizeUserAgent(String value) {
        int length = value.length();
        for (int i = 0; i < length; ) {
            int c = value.codePointAt(i);
            if (c > 0x1f && c < 0x7f) {
                i += Character.charCount(c);
                continue;
            }

            StringBuilder result = new StringBuilder();
            result.append(value, 0, i);
            while (i < length) {
                c = value.codePointAt(i);
                result.appendCodePoint(c > 0x1f && c < 0x7f ? c : '?');
                i += Character.charCount(c);
            }
            return result.toString();
        }
        return value;
    }

    /**
     * 対象証明書のOCSP検証をする
     *
     * @param targetCert      検証対象証明書
     * @param issuerCert      検証対象証明書発行者
     * @param useCache        キャッシュを利用するかどうか
     * @return 検証結果
     * @throws OcspParameterException 入力パラメータが不正な場合
     * @throws OcspRequestException   OCSPリクエストを送信した際に例外が発生した場合
     * @throws OcspResponseException  OCSPレスポンスを受信した際に例外が発生した場合
     */
    @Deprecated
    public static int verifyCert(X509Certificate targetCert, X509Certificate issuerCert, boolean useCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
        // issuerCert and targetCert are dereferenced here, so null arguments fail with
        // NullPointerException before the initialization check.
        DebugLog.log("verifyCert() start");
        DebugLog.log("Issuer : " + issuerCert.getSubjectX500Principal().getName());
        DebugLog.log("Target : " + targetCert.getSubjectX500Principal().getName());
        DebugLog.log("Target serial : " + targetCert.getSerialNumber().toString(16));
        DebugLog.log("useCache : " + useCache);

        if (!OcspUtil.isInitialized()) {
            DebugLog.log("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        // When cacheKey is null no cache lookup is made, and the same null is passed on to
        // verifyResponse.
        String cacheKey = OcspCache.cacheKey(targetCert);

        if (useCache) {
            if (cacheKey != null) {
                int cacheStatus = OcspCache.getCacheStatus(cacheKey);
                // Only cached good or revoked results end the call early; any other cache status
                // falls through to a live query.
                if (cacheStatus == 0) {
                    DebugLog.log("verifyCert() end");
                    return cacheStatus;
                } else if (cacheStatus == 1) {
                    DebugLog.log("verifyCert() end");
                    return cacheStatus;
                } else {
                    DebugLog.log("No valid cache found.");
                }
            }
        }

        String responderUrl = getOcspResponderUrl(targetCert);
        if (responderUrl == null) {
            DebugLog.log("No OCSP responder URL. Skip verify.");
            DebugLog.log("verifyCert() end");
            // A certificate without an OCSP responder URL is treated as good.
            return 0;
        }
        DebugLog.log("OCSP responder URL : " + responderUrl);

        OCSPReq request = buildOcspRequest(targetCert, issuerCert);
        OCSPResp response = sendOcspRequest(request, responderUrl);
        // The issuer's public key is what verifyResponse accepts as the direct signer, or as the
        // signer of a delegated responder certificate.
        int result = verifyResponse(response, issuerCert.getPublicKey(), targetCert.getSerialNumber().toString(16), cacheKey);

        DebugLog.log("verifyCert() end");
        return result;
    }

    /**
     * 証明書のチェインを利用しOCSP検証をする。
     *
     * @param chain 証明書チェイン
     * @param serverHostname 検証対象のドメイン
     * @param useCache キャッシュを利用するかどうか
     * @return 検証結果（0: 正常, 1: 失効, 2: 不明, 3: ピン不一致）
     * @throws OcspParameterException 入力パラメータが不正な場合
     * @throws OcspRequestException OCSPリクエストを送信した際に例外が発生した場合
     * @throws OcspResponseException OCSPレスポンスを受信した際に例外が発生した場合
     */
    public static int verifyCertChain(Certificate[] chain, String serverHostname, boolean useCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
        DebugLog.log("verifyCert(chain) start");
        DebugLog.log("useCache : " + useCache);

        if (!OcspUtil.isInitialized()) {
            DebugLog.log("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }
        if (chain == null || chain.length == 0) {
            DebugLog.log("Certificate chain is null or length 0.");
            throw new OcspParameterException("Certificate chain is null or length 0.");
        }

        // A chain whose entries never reach a device root yields 2 without any OCSP query.
        List<X509Certificate> certChain = buildCertificateChain(chain);
        if (certChain == null) {
            DebugLog.log("Failed to generate certificate chain.");
            return 2;
        }
        int result = 0;
        X509Certificate targetCert;
        // Each certificate is checked against the next one as its issuer, so the appended root
        // itself is never queried. The loop stops at the first non-zero result, so a revoked leaf
        // returns 1 without checking the intermediate.
        for (int i = 0; i < certChain.size() -1 && result == 0; i++) {
            targetCert = certChain.get(i);
            result = verifyCert(targetCert, certChain.get(i + 1), useCache);
        }

        // 証明書ピンの検証はAPI24未満のみ実施する。
        if (Build.VERSION.SDK_INT < 24 && serverHostname != null && certPinner != null
                && result == 0 && !checkPins(certChain, serverHostname)) {
            DebugLog.log("Pin verification failed");
            result = 3;
        }

        DebugLog.log("verifyCert(chain) end");
        return result;
    }

    /**
     * URLからホストの証明書チェインを取得しOCSP検証をする。
     *
     * @param targetUrl 検証対象のURL
     * @param useCache キャッシュを利用するかどうか
     * @return 検証結果
     * @throws OcspParameterException 入力パラメータが不正な場合
     * @throws OcspRequestException OCSPリクエストを送信した際に例外が発生した場合
     * @throws OcspResponseException OCSPレスポンスを受信した際に例外が発生した場合
     */
    public static int verifyUrl(String targetUrl, boolean useCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
        DebugLog.log("verifyUrl() start");
        DebugLog.log("Target URL : " + targetUrl);
        DebugLog.log("useCache : " + useCache);

        if (!OcspUtil.isInitialized()) {
            DebugLog.log("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        URL checkingUrl = null;
        try {
            checkingUrl = new URL(targetUrl);
        } catch (MalformedURLException e) {
            DebugLog.log("URL is malformed. " + e.getMessage());
            throw new OcspParameterException("URL is malformed.", e);
        }

        // Non-HTTPS URLs have no server chain to check and are reported as good.
        if (!checkingUrl.getProtocol().equals("https")) {
            DebugLog.log("Target protocol is " + checkingUrl.getProtocol() + ". Skip verify.");
            return 0;
        }

        Certificate[] chain = null;
        try {
            chain = fetchServerCertificates(checkingUrl);
        } catch (OcspRequestException e) {
            // On API 24 or later, if a CertificateRevokedException appears anywhere in the cause
            // chain, the fetch failure is reported as revoked (1); otherwise the error is
            // rethrown.
            if (Build.VERSION.SDK_INT >= 24 &&
                    CauseChecker.hasCause(e, CertificateRevokedException.class)) {
                DebugLog.log("CertificateRevokedException. " + e.getMessage());
                return 1;
            }
            throw e;
        }

        if (chain == null || chain.length == 0) {
            DebugLog.log("Failed to get server certificates. (chain is null or length 0)");
            throw new OcspRequestException("Failed to get server certificates. (chain is null or length 0)");
        }

        // The URL's host is passed on so that pin checking in verifyCertChain has a hostname.
        int result = verifyCertChain(chain, checkingUrl.getHost(), useCache);

        DebugLog.log("verifyUrl() end");
        return result;
    }
}
