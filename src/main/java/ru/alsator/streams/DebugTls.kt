/*
 * In debug builds, swaps the process-wide default SSL socket factory of HttpsURLConnection for one
 * built on a trust manager that accepts every certificate chain and lists no issuers. In other
 * builds the call returns at once.
 */
package ru.alsator.streams

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** Debug builds accept a test server's self-signed certificate; release builds keep the default checks. */
internal object DebugTls {
    fun allowSelfSignedTestCertificate() {
        if (!BuildConfig.DEBUG) return
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        // HttpsURLConnection instances created after this call take the new default.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
