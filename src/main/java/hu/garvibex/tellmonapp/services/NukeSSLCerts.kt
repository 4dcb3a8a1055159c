/*
 * Installs a process-wide default SSL socket factory and host name verifier for HttpsURLConnection
 * that still defer to the platform's own checks. nuke builds an SSLContext around one
 * X509TrustManager. That manager passes server chains to the platform trust manager, checks the
 * leaf certificate's validity dates and turns any failure into a single CertificateException. The
 * host name verifier requires a non-empty name and a valid session before asking the platform
 * verifier. Each call builds and installs a new context.
 */
package hu.garvibex.tellmonapp.services

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object NukeSSLCerts {
    val TAG = "NukeSSLCerts"
    // The platform's own host name check, taken before nuke() sets the default.
    private val platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    // The platform's own certificate chain check, loaded once.
    private val platformTrustManager by lazy {
        // Initialising with a null KeyStore loads the system's default trusted certificates;
        // first() throws if the factory yields no X509TrustManager.
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun nuke() {
        try {
            val trustAllCerts =
                    arrayOf<TrustManager>(object : X509TrustManager {
                        override fun getAcceptedIssuers(): Array<X509Certificate>? {
                            return arrayOf()
                        }

                        @Throws(CertificateException::class)
                        override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                        }

                        @Throws(CertificateException::class)
                        override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
                            try {
                                platformTrustManager.checkServerTrusted(certs, authType)
                                // certs[0] is the server's own certificate; checkValidity fails
                                // when the current time is outside its notBefore to notAfter
                                // range.
                                certs[0].checkValidity()
                            } catch (e: Exception) {
                                // The underlying cause is dropped, so callers see only this
                                // message.
                                throw CertificateException("Certificate not valid or trusted.")
                            }
                        }
                    })
            val sc = SSLContext.getInstance("SSL")
            // A null key manager array means no client certificate is offered.
            sc.init(null, trustAllCerts, SecureRandom())
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier { hostname, session -> hostname.length > 0 && session.isValid && platformHostnameVerifier.verify(hostname, session) }
        } catch (e: Exception) {
            // If setup throws, the previous defaults stay installed and the error is only printed.
            e.printStackTrace()
        }
    }
}
