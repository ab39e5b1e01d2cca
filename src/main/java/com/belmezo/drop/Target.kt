package com.belmezo.drop

// Where a send is aimed: a device's address and port, plus the key its page expects.
data class Target(val ip: String, val port: Int, val key: String, val name: String = "") {
    /**
     * Plain HTTP.
     */
    val base get() = "http://$ip:$port"
    /**
     * The key travels as query parameter k.
     */
    val pageUrl get() = "$base/?k=$key"
}
