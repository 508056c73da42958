/*
 * Sends JSON requests to the sync server through java.net.http and decodes the answers with Gson.
 * get builds a query string from the non-null parameters and decodes the body as a PagedResponse
 * of the requested item class. post sends a list of row maps. Both go through send, which throws
 * on any status outside 2xx.
 */
package snr.keikopos.shared.repository

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import snr.keikopos.models.PagedResponse
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The sync server's client: GET /{table} answers a page of rows, POST /{table} stores rows. */
class ApiClient(private val baseUrl: String) {
    private val http = HttpClient.newHttpClient()
    /**
     * The naming policy maps a field such as noTrx to the JSON key no_trx; LONG_OR_DOUBLE makes
     * numbers inside Map items decode as Long or Double rather than always as Double.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    /** Params whose value is null are left out. */
    fun <T> get(table: String, params: Map<String, Any?>, itemType: Class<T>): PagedResponse<T> {
        // For example, mapOf("since" to null, "page" to 2) gives "page=2"; only the values are
        // URL-encoded, not the keys.
        val query = params.filterValues { it != null }.entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), Charsets.UTF_8)}" }
        // With no parameters the URL ends in a bare "?".
        val body = send(HttpRequest.newBuilder(URI("$baseUrl/$table?$query")).GET())
        // The parameterized type makes Gson build items of itemType instead of plain maps.
        return gson.fromJson(body, TypeToken.getParameterized(PagedResponse::class.java, itemType).type)
    }

    fun post(table: String, rows: List<Map<String, Any?>>) {
        send(HttpRequest.newBuilder(URI("$baseUrl/$table")).POST(HttpRequest.BodyPublishers.ofString(gson.toJson(rows))))
    }

    private fun send(request: HttpRequest.Builder): String {
        val response = http.send(request.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString())
        // Connection failures also surface as IOException, thrown from http.send itself.
        if (response.statusCode() !in 200..299) throw IOException("${response.statusCode()} from ${response.uri()}")
        return response.body()
    }
}
