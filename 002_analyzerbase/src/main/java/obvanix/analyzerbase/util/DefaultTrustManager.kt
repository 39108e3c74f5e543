/*
 * An X509TrustManager that forwards every check, and the list of accepted issuers, to the
 * platform's default trust manager.
 */
package obvanix.analyzerbase.util

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class DefaultTrustManager : X509TrustManager {
    // Platform default trust manager that performs the actual validation
    private val delegate: X509TrustManager by lazy {
        // Created on first use. Calling init with a null KeyStore loads the default trust store,
        // and first() throws if the factory returns no X509 manager.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(arg0: Array<X509Certificate>, arg1: String) {
        delegate.checkClientTrusted(arg0, arg1)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(arg0: Array<X509Certificate>, arg1: String) {
        delegate.checkServerTrusted(arg0, arg1)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? = delegate.acceptedIssuers
}
