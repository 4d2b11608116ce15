package com.altatix.livewire.read

/** What kind of caller a User-Agent names, and in which words it is told. */
object UserAgents {

    // Checked in order: the Chromium browsers name Chrome and Safari too, and Chrome names Safari.
    private val BROWSERS = listOf("Edg/" to "Edge", "Firefox/" to "Firefox", "FxiOS/" to "Firefox", "Chrome/" to "Chrome", "CriOS/" to "Chrome", "Safari/" to "Safari")

    // Browsers that send Chrome's User-Agent, told apart by the brands in `Sec-CH-UA`.
    private val BRANDS = listOf("Brave" to "Brave", "Arc" to "Arc", "Microsoft Edge" to "Edge")

    // An app's own HTTP stack, with the platform it runs on.
    private val APPS = listOf("CFNetwork/" to "iOS", "Alamofire/" to "iOS", "Dalvik/" to "Android", "okhttp/" to "Android")

    /**
     * Tools are named by themselves, not by a platform.
     */
    private val TOOLS = listOf("curl/" to "curl", "Wget/" to "Wget", "PostmanRuntime/" to "Postman", "insomnia/" to "Insomnia", "HTTPie/" to "HTTPie")

    // HTTP clients of a runtime, named after the runtime.
    private val SERVICES = listOf(
        "Java-http-client/" to "Java", "Apache-HttpClient/" to "Java", "Java/" to "Java",
        "python-requests/" to "Python", "python-httpx/" to "Python", "aiohttp/" to "Python", "Python-urllib/" to "Python",
        "node-fetch" to "Node.js", "undici" to "Node.js", "axios/" to "Node.js", "node" to "Node.js",
        "Go-http-client/" to "Go", "Ruby" to "Ruby", "Faraday" to "Ruby",
    )

    /** The kind ("web", "mobile", "tool", "service" or "unknown") and platform of a [userAgent]; [header] reads the others. */
    fun sort(userAgent: String, header: (String) -> String?): Pair<String, String?> {
        // Case-insensitive substring match. The first pair in list order wins, so the order of
        // each list matters.
        fun find(names: List<Pair<String, String>>) = names.firstOrNull { userAgent.contains(it.first, ignoreCase = true) }?.second
        // Every "Mozilla/" agent counts as web, even when no browser name is found and the
        // platform is null.
        if (userAgent.startsWith("Mozilla/")) {
            val browser = find(BROWSERS)
            val brands = header("Sec-CH-UA").orEmpty()
            // The brand is matched with its quotes, so only a whole brand name counts.
            val brand = BRANDS.firstOrNull { "\"${it.first}\"" in brands }?.second
            // A brand replaces Chrome only. Edge is already found by "Edg/".
            return "web" to if (browser == "Chrome") brand ?: browser else browser
        }
        // Apps are tried before tools and services, so an app's own HTTP stack names the platform.
        find(APPS)?.let { return "mobile" to it }
        find(TOOLS)?.let { return "tool" to it }
        find(SERVICES)?.let { return "service" to it }
        return "unknown" to null
    }

    /** A few words for a caller of this [kind] and [platform], such as "a Chrome page" or "an iOS app". */
    fun describe(kind: String, platform: String?): String = when (kind) {
        "web" -> article(platform?.let { "$it page" } ?: "web page")
        "mobile" -> article(platform?.let { "$it app" } ?: "mobile app")
        "tool" -> platform ?: "a tool"
        "service" -> article(platform?.let { "$it service" } ?: "service")
        else -> "an unknown caller"
    }

    /**
     * Goes by the first letter: "iOS app" gives "an iOS app". words must not be empty.
     */
    private fun article(words: String): String = (if (words.first().lowercaseChar() in "aeiou") "an " else "a ") + words
}
