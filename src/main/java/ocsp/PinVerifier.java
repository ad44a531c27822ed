/*
 * Offers a pin check whose body ignores both the certificate list and hostname.
 */
package ocsp;

import java.security.cert.X509Certificate;
import java.util.List;

final class PinVerifier {

    // 常にNullPointerExceptionを送出する
    public boolean verifyPins(List<X509Certificate> certificate, String hostname) {
        throw null;
    }
}
