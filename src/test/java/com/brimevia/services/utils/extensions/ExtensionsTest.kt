/*
 * Checks the general extension functions using two private data classes. Box mixes nullable,
 * primitive, list and nested fields, so onlyDifferences meets each kind of change. The other tests
 * cover JSON output, Base64 decoding with and without padding, masking, time units, error bodies
 * read from an HttpException, writing an object to a file, and reading claims from a JWT.
 */
package com.brimevia.services.utils.extensions

import com.brimevia.services.utils.JwtAccessToken
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    private data class Box(val name: String?, val size: Int, val on: Boolean, val tags: List<String>, val inner: Inner?)
    private data class Inner(val level: Int, val label: String)

    @Test
    fun onlyDifferencesKeepsWhatChanged() {
        val before = Box("a", 1, true, emptyList(), Inner(1, "x"))
        /**
         * The pair is (current, previous); an equal copy gives an empty object.
         */
        assertEquals(JsonParser.parseString("{}"), (before.copy() to before).onlyDifferences())

        val after = Box("b", 1, false, listOf("t"), Inner(2, "x"))
        /**
         * The unchanged size is dropped and the list is sent whole. inner keeps only its changed
         * level and drops the equal label.
         */
        assertEquals(JsonParser.parseString("""{"name":"b","on":false,"tags":["t"],"inner":{"level":2}}"""), (after to before).onlyDifferences())

        // A value that was null before, or is null now, differs too.
        val withoutParts = Box(null, 1, true, emptyList(), null)
        assertEquals(setOf("name", "inner"), (before to withoutParts).onlyDifferences().keySet())
        assertEquals(setOf("name", "inner"), (withoutParts to before).onlyDifferences().keySet())
    }

    @Test
    fun jsonBase64AndNumbers() {
        // Nulls are written out rather than dropped, and fields appear in constructor order.
        assertEquals("""{"name":null,"size":1,"on":true,"tags":[],"inner":{"level":1,"label":"x"}}""", Box(null, 1, true, emptyList(), Inner(1, "x")).toJson())
        assertEquals(1, Box(null, 1, true, emptyList(), Inner(1, "x")).toJsonObject().get("size").asInt)
        // The unpadded form decodes the same as the padded one.
        assertEquals("hello", "aGVsbG8".decodeBase64toString)
        assertEquals("hello", "aGVsbG8=".decodeBase64toString)
        assertEquals("*****", "12345".toAsterisks)
        assertEquals(5000L, 5L.secondsInMillis)
    }

    @Test
    fun errorDataComesFromTheHttpErrorBody() {
        val body = """{"data":{"lock":true},"error":{"status":"401","title":"Device locked"}}"""
        // errorData parses the JSON error body of an HttpException; the status string "401" maps
        // to HTTP_UNAUTHORIZED.
        val errorData = HttpException(Response.error<Any>(401, body.toResponseBody())).errorData!!
        assertEquals(true, errorData.data!!.lock)
        assertEquals(com.brimevia.services.data.model.ApiErrorStatus.HTTP_UNAUTHORIZED, errorData.error!!.status)
        // A throwable other than an HttpException has no error data.
        assertNull(IllegalStateException().errorData)
    }

    @Test
    fun writeToFileAndJwtClaims() {
        val folder = Files.createTempDirectory("write").toString()
        // writeToFile suspends, writes the object's JSON to folder under the given name, and
        // returns that File.
        val file = runBlocking { Inner(3, "y").writeToFile("inner.json", folder) }!!
        assertEquals("""{"level":3,"label":"y"}""", File(folder, "inner.json").readText())
        assertEquals(file, File(folder, "inner.json"))

        val claims = java.util.Base64.getEncoder().encodeToString("""{"operator_id":"op","operator_device_type_name":"stb"}""".toByteArray())
        // The middle part of the token is Base64 JSON. operator_device_type_name and operator_id
        // fill the two constructor values, in that order.
        assertEquals(JwtAccessToken("stb", "op"), JwtAccessToken("h.$claims.s"))
        // A string that is not a token gives the default JwtAccessToken rather than an exception.
        assertEquals(JwtAccessToken(), JwtAccessToken("not-a-token"))
    }
}
