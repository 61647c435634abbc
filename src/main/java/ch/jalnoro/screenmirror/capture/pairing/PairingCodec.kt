package ch.jalnoro.screenmirror.capture.pairing

/**
 * Extrahiert den 6-stelligen Pairing-Code aus einem Text.
 *
 * Akzeptiert eine URL mit `code`-Parameter (z. B. https://pairing.example/mirror?code=123456),
 * den blossen 6-stelligen Code oder einen beliebigen Text mit einer alleinstehenden
 * 6-stelligen Zahl (z. B. "Code: 123456").
 */
object PairingCodec {
    private val URL_CODE = Regex("""[?&]code=(\d{6})""")
    private val BARE = Regex("""^\d{6}$""")
    /**
     * The lookarounds reject six digits inside a longer run, so "1234567" yields null.
     */
    private val ANY_SIX = Regex("""(?<!\d)(\d{6})(?!\d)""")

    /** Liefert den 6-stelligen Code oder null, wenn keiner gefunden wurde. */
    fun parse(text: String?): String? {
        // Null, empty or whitespace-only input returns null.
        if (text.isNullOrBlank()) return null
        val t = text.trim()
        // The code parameter is checked first, so it wins over other six-digit numbers in the
        // text.
        URL_CODE.find(t)?.let { return it.groupValues[1] }
        if (BARE.matches(t)) return t
        return ANY_SIX.find(t)?.groupValues?.get(1)
    }
}
