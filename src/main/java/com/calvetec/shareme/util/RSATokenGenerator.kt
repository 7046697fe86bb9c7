/*
 * Builds an RS256-signed JWT that carries the stored device id, and caches it in Prefs together
 * with its issue time. A new token is minted only when enough time has passed since the last
 * issue.
 */
package com.calvetec.shareme.util

import android.content.Context
import android.util.Base64
import android.util.Log

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit

class RSATokenGenerator {

    companion object {
        val TAG = "RSATokenGenerator"

        /**
         * Returns the cached token, which may be null, when the last issue is recent or when no
         * key can be built.
         */
        fun getJwtToken(context: Context): String? {
            val prefs = Prefs(context)
            Log.d(TAG, "getJwtToken: device id " + prefs.getString("device_id"))
            //2 hours
            val nowMillis = TimeUnit.MINUTES.toMillis(120)
            val nowActual: Long = System.currentTimeMillis()
            val now = Date(nowActual)
            val exp = Date(nowActual + nowMillis)
            val prevIAT = prefs.getLong("IAT")
            var JwtToken = prefs.getString("JWT_TOKEN")
            // Example: prevIAT 1,000,000 and now 4,500,000 give a diff of 3,500,000, which is
            // above the threshold, so a new token is minted; a diff of 2,000,000 returns the
            // cached one.
            val diff: Long = nowActual - prevIAT!!
            Log.d("456__", "prevIAT ${prevIAT} nowActual $nowActual diff $diff")
            Log.d("456__", "getJwtToken: ${diff>3000000}" )
            if (diff > (3000000)) {
                var key: PrivateKey? = null;
                try {
                    key = getPrivateKey();
                } catch (e: GeneralSecurityException) {
                    e.printStackTrace()
                }
                // When the key cannot be built, the old token is returned and the stored issue
                // time is left as it was.
                if (key == null) return JwtToken;

                JwtToken = Jwts.builder()
                    .claim("primaryDeviceId", prefs.getString("device_id"))
                    .setIssuedAt(now)
                    .setExpiration(exp)
                    .signWith(key, SignatureAlgorithm.RS256)
                    .setAudience("ShareKaro")
                    .compact();
                // The token and its issue time are saved together, so the next call measures diff
                // from this issue.
                prefs.setString("JWT_TOKEN", JwtToken)
                prefs.setLong("IAT", nowActual)
            }
            return JwtToken;
        }

        /**
         * Decodes a Base64 PKCS#8 string into an RSA private key; invalid key data throws
         * InvalidKeySpecException, which the caller catches.
         */
        private fun getPrivateKey(): PrivateKey {
            val keySpec = PKCS8EncodedKeySpec(
                Base64.decode(
                    "YOUR_BASE64_PKCS8_PRIVATE_KEY",
                    Base64.DEFAULT
                )
            )
            val kf: KeyFactory = KeyFactory.getInstance("RSA")
            return kf.generatePrivate(keySpec)
        }
    }
}
