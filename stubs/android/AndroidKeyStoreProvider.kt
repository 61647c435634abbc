// Stand-in for a device: Android's hardware key store, which Robolectric lacks. A JCA provider named
// "AndroidKeyStore" keeping AES keys in memory, so MasterKey and EncryptedSharedPreferences work.
// Registered by the test configuration (keystore.security in surefire's argLine), never by app code.
package ch.jalnoro.screenmirror.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

private val keys = ConcurrentHashMap<String, SecretKey>()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Reports the current time on every call, whereas Android's key store returns when the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    /** Reads alias and size from Android's KeyGenParameterSpec by reflection: it lives in Robolectric's class loader. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }
        /**
         * The key keeps its raw bytes, readable through getEncoded, whereas keys from Android's
         * key store expose no key material; purposes and modes in the spec are not enforced
         * either.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }
}
