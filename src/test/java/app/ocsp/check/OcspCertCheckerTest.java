/*
 * Exercises OcspCertChecker against the network from StandInNetwork, whose certificate authority
 * also answers OCSP at ocsp.example.net. checkOcsp must pass a good certificate, and pass it again
 * while the responder closes every request unanswered, so the second answer can only come from the
 * cache. It must refuse revoked and unknown certificates. checkSslConnection must accept a
 * connection's chain and refuse a revoked one.
 */
package app.ocsp.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import app.StandInNetwork;
import standin.net.StandInServer;

/** The OCSP checks against the stand-in CA's responder and the file cache. */
@RunWith(RobolectricTestRunner.class)
public class OcspCertCheckerTest {

    @Test
    public void checkOcspAnswersGoodRevokedUnknownAndFromTheCache() throws Exception {
        StandInServer server = StandInNetwork.setUp();
        OcspCertChecker checker = new OcspCertChecker(RuntimeEnvironment.getApplication());
        assertTrue(checker.checkOcsp("https://app.example.com/top"));

        // With the responder down, only the cached answer can pass the second check.
        server.handle("ocsp.example.net", "/", exchange -> exchange.close());
        try {
            assertTrue(checker.checkOcsp("https://app.example.com/top"));
        } finally {
            // Puts the CA back as responder in finally, so a failed assertion does not leave the
            // later checks without OCSP.
            server.handle("ocsp.example.net", "/", server.ca);
        }

        server.ca.revoke(server.certify("revoked.example.net"));
        assertFalse(checker.checkOcsp("https://revoked.example.net/"));
        // forget drops the CA's record of the freshly certified host, and checkOcsp refuses that
        // certificate as well.
        server.ca.forget(server.certify("unknown.example.net"));
        assertFalse(checker.checkOcsp("https://unknown.example.net/"));
    }

    @Test
    public void checkSslConnectionRefusesARevokedChain() throws Exception {
        StandInServer server = StandInNetwork.setUp();
        OcspCertChecker checker = new OcspCertChecker(RuntimeEnvironment.getApplication());
        assertTrue(checker.checkSslConnection(
                (HttpURLConnection) new URL("https://app.example.com/version.json").openConnection()));

        server.ca.revoke(server.certify("revoked.example.net"));
        assertFalse(checker.checkSslConnection(
                (HttpURLConnection) new URL("https://revoked.example.net/").openConnection()));
    }
}
