package com.altatix.livewire.read

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.read.caller.CallerEvidence
import com.altatix.livewire.read.caller.CallerResolver
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ReadTest {
    private val chrome = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /** The rules run fixed, header, origin, matched, only one, then User-Agent. */
    @Test
    fun `caller rules run in order`() {
        val shop = Deployable("shop", "http://localhost:3000", "web")
        val admin = Deployable("admin", "http://localhost:4000", "api")
        val headers = mutableMapOf("User-Agent" to chrome, "X-Wire-Caller" to "Billing", "Origin" to "http://127.0.0.1:3000")
        var runners = listOf(shop, admin)
        var fixed: String? = "Ops"
        var matched = mapOf("g:web:Chrome" to "admin")
        // Builds fresh evidence on every call, so each assertion sees the changes made just above
        // it; the pair is id and exact.
        fun caller() = CallerResolver.DEFAULT.resolve(CallerEvidence({ headers[it] }, runners, fixed, "backend", matched)).let { it.id to it.exact }

        // The fixed caller wins even though a header, an Origin and a match are all present.
        assertEquals("d:Ops" to true, caller())
        fixed = null
        assertEquals("d:Billing" to true, caller())
        headers.remove("X-Wire-Caller")
        assertEquals("run:shop" to true, caller())
        headers.remove("Origin")
        // The User-Agent group g:web:Chrome is matched to admin, and that counts as exact.
        assertEquals("run:admin" to true, caller())
        matched = emptyMap()
        // Without a match, shop is only a guess, so exact is false.
        assertEquals("run:shop" to false, caller())
        runners = emptyList()
        // With no runners, the caller falls back to the User-Agent group itself, inexact.
        assertEquals("g:web:Chrome" to false, caller())
    }

    /** Real User-Agents sort into kind and platform; `Sec-CH-UA` tells the Chromium browsers apart. */
    @Test
    fun `sorts user agents`() {
        val none: (String) -> String? = { null }
        fun sort(userAgent: String, header: (String) -> String? = none) = UserAgents.sort(userAgent, header)
        assertEquals("web" to "Chrome", sort(chrome))
        // The User-Agent is the same Chrome string; only Sec-CH-UA names Brave.
        assertEquals("web" to "Brave", sort(chrome) { if (it == "Sec-CH-UA") "\"Brave\";v=\"131\", \"Chromium\";v=\"131\"" else null })
        assertEquals("web" to "Edge", sort("$chrome Edg/131.0.0.0"))
        assertEquals("web" to "Firefox", sort("Mozilla/5.0 (X11; Linux x86_64; rv:133.0) Gecko/20100101 Firefox/133.0"))
        assertEquals("web" to "Safari", sort("Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.5 Mobile/15E148 Safari/604.1"))
        // An app's CFNetwork/Darwin User-Agent sorts as an iOS mobile caller, not web.
        assertEquals("mobile" to "iOS", sort("MyShop/3 CFNetwork/1494.0.7 Darwin/23.4.0"))
        assertEquals("mobile" to "Android", sort("Dalvik/2.1.0 (Linux; U; Android 14; Pixel 8 Build/AP2A)"))
        assertEquals("tool" to "curl", sort("curl/8.5.0"))
        assertEquals("service" to "Python", sort("python-requests/2.32.3"))
        assertEquals("unknown" to null, sort(""))
        assertEquals("an iOS app", UserAgents.describe("mobile", "iOS"))
    }

    /** Id-like segments share one placeholder; words stay. */
    @Test
    fun `shapes routes`() {
        assertEquals("/users/{id}/orders/{id}", RouteShape.of("/users/12/orders/550e8400-e29b-41d4-a716-446655440000"))
        // A 24-character hex segment becomes {id}, while v2 stays even though it holds a digit.
        assertEquals("/files/{id}/v2", RouteShape.of("/files/5f2b3c4d5e6f70818293a4b5/v2"))
    }

    /** Text reads as text, anything else as base64, with a note when cut short or encoded. */
    @Test
    fun `keeps bodies`() {
        val json = BodyText.of("{\"a\":1}".toByteArray(), 7, "application/json; charset=utf-8", null)
        assertEquals("{\"a\":1}", json.text)
        assertNull(json.note)
        val png = BodyText.of(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47), 4, "image/png", null)
        assertEquals("iVBORw==", png.base64)
        // Bytes with no content type that are not text give no text.
        assertNull(BodyText.of(byteArrayOf(0, 1), 2, null, null).text)
        // A size of 10 with 3 bytes kept marks the body as cut short.
        val cut = BodyText.of("abc".toByteArray(), 10, null, null)
        assertEquals(Triple("abc", 3, 10L), Triple(cut.text, cut.kept, cut.size))
        assertNotNull(cut.note)
        // A gzip encoding gives no text, even for text/plain.
        val gzip = BodyText.of("abc".toByteArray(), 3, "text/plain", "gzip")
        assertNull(gzip.text)
        assertNotNull(gzip.note)
    }
}
