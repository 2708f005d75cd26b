/*
 * Encrypts string values with an AES key held in the Android Keystore and saves the sealed text in
 * a private preferences file, one entry per name. put and get both go through key(), which creates
 * the key on first use. A value sealed under a key that no longer exists cannot be opened, and get
 * then returns null. remove only deletes the entry and leaves the key alone.
 */
package com.zenranor.wizpos.bridge

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps bridge-owned secrets off SharedPreferences in plaintext.
 *
 * An AES key is generated inside the Android Keystore. Each value is sealed
 * with AES-GCM and stored as `base64(iv):base64(ciphertext+tag)`.
 */
object SecureStore {

    private const val STORE = "wizpos_secure"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Entries are tied to the key under this alias, so a different alias makes existing entries
     * unreadable.
     */
    private const val KEY_ALIAS = "wizpos_secure_v1"
    private const val GCM = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    /**
     * Tag length given when opening a value; 128 bits means the last 16 bytes of the stored body
     * are the GCM tag.
     */
    private const val TAG_BITS = 128

    private fun prefs(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /** Returns the Keystore-held key, creating it on first use. */
    private fun key(): SecretKey {
        // load(null) initialises the Keystore provider without an input stream.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return gen.generateKey()
    }

    /** Seals and stores `value`. Returns false (and stores nothing) on failure. */
    fun put(context: Context, name: String, value: String): Boolean {
        return try {
            val cipher = Cipher.getInstance(GCM)
            cipher.init(Cipher.ENCRYPT_MODE, key())
            // Example: a 12-byte IV encodes to 16 characters, and a 5-byte value plus its 16-byte
            // tag, 21 bytes, encodes to 28 characters. The standard Base64 alphabet has no colon,
            // so the colon separates the two parts cleanly.
            val sealed = cipher.iv.b64() + ":" + cipher.doFinal(value.toByteArray()).b64()
            // commit writes synchronously, and its false on a failed write becomes put's result.
            prefs(context).edit().putString(name, sealed).commit()
        } catch (e: Exception) {
            // Only the name is logged, never the value.
            Log.w("WizPosBridge", "securePut failed for $name", e)
            false
        }
    }

    /** Reads and opens `name`, or returns null if it is missing or cannot be opened. */
    fun get(context: Context, name: String): String? {
        return try {
            val raw = prefs(context).getString(name, null) ?: return null
            val parts = raw.split(":")
            // Anything other than exactly one colon counts as missing.
            if (parts.size != 2) return null
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val body = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(GCM)
            // A changed body, IV or key makes doFinal fail the tag check; the exception is caught
            // below and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
            // Decodes as UTF-8, matching the encoding toByteArray used in put.
            String(cipher.doFinal(body))
        } catch (e: Exception) {
            // Any read or decrypt failure counts as "not stored".
            null
        }
    }

    fun remove(context: Context, name: String): Boolean {
        return try {
            // Returns true even when there was no entry under the name.
            prefs(context).edit().remove(name).commit()
        } catch (e: Exception) {
            false
        }
    }

    private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
}
