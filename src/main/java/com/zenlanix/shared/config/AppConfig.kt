package com.zenlanix.shared.config

/** Hosts the app treats as its own. */
object AppConfig {
    /** Hosts whose links load inside the WebView. */
    val INTERNAL_HOSTS = setOf("m.youtube.com", "www.youtube.com", "youtube.com")

    /** Sign-in hosts beside accounts.google.<country> (see LinkPolicy.isGoogleSignIn). */
    val SIGN_IN_EXTRA_HOSTS = setOf("accounts.youtube.com")
}
