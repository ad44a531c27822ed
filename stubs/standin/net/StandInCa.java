/*
 * Issues RSA server certificates signed by a self-signed CA certificate made at construction, and
 * answers OCSP requests over HTTP from its own records. Each serial it issues goes into issued,
 * and each revocation goes into revoked with its time. Every issued certificate names ocspUrl in
 * its authority information access, so a client checking it reaches handle. There status answers
 * unknown for another issuer or a serial not in issued, revoked with its time, and good otherwise.
 */
package standin.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a public certificate authority and its OCSP responder: it issues server
 * certificates (keys made at run time) that name its responder in their authority information
 * access, keeps records of what it issued and revoked, and answers OCSP requests over HTTP from
 * those records: good, revoked, or unknown for a certificate it has no record of.
 */
public class StandInCa implements HttpHandler {

    private static final long DAY = 24L * 60L * 60L * 1000L;

    public final String ocspUrl;
    private final KeyPair key;
    private final X509CertificateHolder holder;
    private final X509Certificate certificate;
    private final Set<BigInteger> issued = ConcurrentHashMap.newKeySet();
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StandInCa(String name, String ocspUrl) throws GeneralSecurityException, IOException {
        this.ocspUrl = ocspUrl;
        key = newKey();
        X500Name subject = new X500Name(name);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial(),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY),
                subject, key.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        holder = builder.build(signer());
        certificate = new JcaX509CertificateConverter().getCertificate(holder);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Issues and records a server certificate for the given host names (the first is its subject). */
    public KeyStore.PrivateKeyEntry issue(String... hosts) throws GeneralSecurityException, IOException {
        KeyPair pair = newKey();
        BigInteger serial = serial();
        GeneralName[] names = new GeneralName[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, hosts[i]);
        }
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(holder.getSubject(), serial,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY),
                new X500Name("CN=" + hosts[0]), pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                new AccessDescription(X509ObjectIdentifiers.ocspAccessMethod,
                        new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
        issued.add(serial);
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert});
    }

    /** Records the certificate as revoked from now on. */
    public void revoke(X509Certificate cert) {
        revoked.put(cert.getSerialNumber(), new Date());
    }

    /** Drops the certificate from the records, as a CA that lost track of it. */
    public void forget(X509Certificate cert) {
        issued.remove(cert.getSerialNumber());
    }

    /** The OCSP responder: an OCSP request in the body, the signed OCSP response back. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
            Date now = new Date();
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(holder.getSubject()));
            for (Req req : request.getRequestList()) {
                builder.addResponse(req.getCertID(), status(req.getCertID()),
                        new Date(now.getTime() - 60000L), new Date(now.getTime() + DAY), null);
            }
            body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    builder.build(signer(), null, now)).getEncoded();
        } catch (Exception e) {
            // A body that does not parse as an OCSP request, or a signing failure, ends here as an
            // IOException with no OCSP reply. An RFC 6960 responder would instead answer a
            // malformed request with the malformedRequest response status.
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private CertificateStatus status(CertificateID id) throws Exception {
        BigInteger serial = id.getSerialNumber();
        if (!id.matchesIssuer(holder, new JcaDigestCalculatorProviderBuilder().build()) || !issued.contains(serial)) {
            return new UnknownStatus();
        }
        Date revokedAt = revoked.get(serial);
        return revokedAt == null ? CertificateStatus.GOOD : new RevokedStatus(revokedAt, CRLReason.unspecified);
    }

    private ContentSigner signer() throws GeneralSecurityException {
        try {
            return new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private BigInteger serial() {
        return new BigInteger(63, random);
    }

    private static KeyPair newKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
