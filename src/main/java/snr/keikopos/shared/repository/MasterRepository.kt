package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.PagedResponse

/** One master table (kode, nama, version): uploads its pending rows and downloads the server's. */
class MasterRepository(private val db: KeikoDatabase, private val api: ApiClient, private val table: String) {
    fun uploadUnsynced() = uploadPending(db, api, table, "kode")

    /** Rows whose version is above the highest one held locally. */
    fun downloadDelta() = save(api.get(table, mapOf("since" to db.query("SELECT MAX(version) AS v FROM $table")[0]["v"]), Map::class.java))

    fun forceDownloadAll() = save(api.get(table, emptyMap(), Map::class.java))

    private fun save(page: PagedResponse<out Map<*, *>>) = page.items?.forEach {
        db.execute(
            "INSERT INTO $table (kode, nama, version, synced) VALUES (?, ?, ?, 1) " +
                "ON CONFLICT(kode) DO UPDATE SET nama = excluded.nama, version = excluded.version, synced = 1",
            it["kode"], it["nama"], it["version"]
        )
    }
}
