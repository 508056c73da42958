package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/**
 * The one upload behind every repository: posts the table's rows WHERE synced = 0, then the
 * details of those rows, then marks exactly those rows synced by their key.
 */
internal fun uploadPending(db: KeikoDatabase, api: ApiClient, table: String, key: String, detailTable: String? = null) {
    val rows = db.query("SELECT * FROM $table WHERE synced = 0")
    if (rows.isEmpty()) return
    api.post(table, rows.map { it - "id" - "synced" })
    if (detailTable != null) {
        api.post(detailTable, rows.flatMap { db.query("SELECT * FROM $detailTable WHERE no_trx = ?", it["no_trx"]) })
    }
    rows.forEach { db.execute("UPDATE $table SET synced = 1 WHERE $key = ?", it[key]) }
}
