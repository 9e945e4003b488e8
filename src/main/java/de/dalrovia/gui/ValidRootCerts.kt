package de.dalrovia.gui

import java.security.MessageDigest
import java.security.cert.X509Certificate

import org.bouncycastle.util.encoders.Hex

object ValidRootCerts {
    /**
     * A certificate is known when the SHA-256 hash of its encoding, as lower-case hex, is one of
     * the root certificate hashes in Definitions.
     */
    fun checkForCertificateBeingKnown(certificate: X509Certificate?): Boolean {
        if (certificate == null) return false
        // Compared as exact strings, so the list needs lower-case hex hashes of the encoding to
        // match.
        val hash = String(Hex.encode(MessageDigest.getInstance("SHA-256").digest(certificate.encoded)), Charsets.US_ASCII)
        return Definitions.getRootCertificateHashList().contains(hash)
    }
}
