/*
 * Both functions hash the string's UTF-8 bytes with SHA-256 and return 64 hex characters; the
 * first uses uppercase digits, the second lowercase.
 */
package hu.garvibex.tellmonapp.extensions

import java.security.MessageDigest

fun String.toSHA256(): String {
    MessageDigest.getInstance("SHA-256").also {
        val hexChars = "0123456789ABCDEF"
        val bytes = it.digest(this.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach { b ->
            val i = b.toInt()
            // The mask drops sign extension: byte 0xA5 is Int -91, giving digits 'A' and '5'.
            result.append(hexChars[i shr 4 and 0x0f])
            result.append(hexChars[i and 0x0f])
        }

        return result.toString()
    }
}

fun String.toSHA256_v2():String{
    val bytes = this.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)

    var result = ""
    for(i in digest.indices){
        result += (String.format("%02x", digest[i]))
    }
    return result
}
