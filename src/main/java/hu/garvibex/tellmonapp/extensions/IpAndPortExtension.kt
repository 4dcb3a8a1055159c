/*
 * Splits an "ip:port" string at colons, taking the first or second piece.
 */
package hu.garvibex.tellmonapp.extensions

val String.ip: String
    get() = this.split(":")[0]


val String.port: String
    get() = this.split(":")[1]
