/*
 * Handles one transaction table keyed by no_trx, plus its detail table when one is given. Uploads
 * go through uploadPending. History and details are read from the server a page at a time.
 * Downloaded batches are upserted locally and marked as synced. The subclasses only fix the table
 * names and add wrappers with domain names.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.DetailDto
import snr.keikopos.models.PagedResponse
import snr.keikopos.models.TransactionDto
import snr.keikopos.models.TransaksiDto

/** One transaction table, with its detail table where it has one. */
open class TransaksiRepository(
    private val db: KeikoDatabase,
    private val api: ApiClient,
    private val table: String,
    private val detailTable: String? = null
) {
    /**
     * Rows are marked synced by no_trx, and detail rows are posted only when detailTable is set.
     */
    fun uploadUnsynced() = uploadPending(db, api, table, "no_trx", detailTable)

    /**
     * from and to may be null, and ApiClient then leaves them out; search is always sent, even
     * when empty.
     */
    fun getPagedHistory(search: String, page: Int, pageSize: Int, from: String?, to: String?): PagedResponse<TransaksiDto> =
        api.get(table, mapOf("search" to search, "page" to page, "page_size" to pageSize, "from" to from, "to" to to), TransaksiDto::class.java)

    /** Null for a table without details. */
    fun getDetails(noTrx: String): List<DetailDto>? =
        detailTable?.let { api.get(it, mapOf("no_trx" to noTrx), DetailDto::class.java).items }

    /** Upserts the heads by no_trx as synced; where details are given, they replace the heads' details. */
    fun saveTransactionBatch(heads: List<TransaksiDto>, details: List<DetailDto>? = null) {
        // ON CONFLICT(no_trx) needs a unique index on no_trx in that table, or SQLite rejects the
        // statement.
        heads.forEach {
            db.execute(
                "INSERT INTO $table (no_trx, tanggal, total, synced) VALUES (?, ?, ?, 1) " +
                    "ON CONFLICT(no_trx) DO UPDATE SET tanggal = excluded.tanggal, total = excluded.total, synced = 1",
                it.noTrx, it.tanggal, it.total
            )
        }
        // When details is null, the heads keep whatever details they already have locally.
        if (detailTable == null || details == null) return
        // Deleting before inserting stops a repeated download from doubling details: saving J1
        // twice with one detail leaves one row. A head with no entries in details ends up with
        // none.
        heads.forEach { db.execute("DELETE FROM $detailTable WHERE no_trx = ?", it.noTrx) }
        details.forEach {
            db.execute("INSERT INTO $detailTable (no_trx, kode_barang, qty, harga) VALUES (?, ?, ?, ?)", it.noTrx, it.kodeBarang, it.qty, it.harga)
        }
    }

    /**
     * This always passes a non-null list, even an empty one, so for a table with details every
     * head's local details are cleared and then replaced.
     */
    fun saveTransactionBatch(batch: List<TransactionDto>) = saveTransactionBatch(batch.map { it.head }, batch.flatMap { it.details })
}

class JualRepository(db: KeikoDatabase, api: ApiClient) : TransaksiRepository(db, api, "jual", "jual_detail") {
    /**
     * The wrapper puts page and pageSize first, and getPagedHistory takes search first.
     */
    fun getRecentSales(page: Int, pageSize: Int, search: String, from: String?, to: String?) = getPagedHistory(search, page, pageSize, from, to)
    /**
     * orEmpty turns a null result into an empty list.
     */
    fun getJualDetails(noTrx: String) = getDetails(noTrx).orEmpty()
}

class BeliRepository(db: KeikoDatabase, api: ApiClient) : TransaksiRepository(db, api, "beli", "beli_detail") {
    fun getRecentPurchases(page: Int, pageSize: Int, search: String, from: String?, to: String?) = getPagedHistory(search, page, pageSize, from, to)
    fun getBeliDetails(noTrx: String) = getDetails(noTrx).orEmpty()
}

class HutangRepository(db: KeikoDatabase, api: ApiClient) : TransaksiRepository(db, api, "hutang") {
    fun getRecentHutang(page: Int, pageSize: Int, search: String, from: String?, to: String?) = getPagedHistory(search, page, pageSize, from, to)
}

class PiutangRepository(db: KeikoDatabase, api: ApiClient) : TransaksiRepository(db, api, "piutang") {
    fun getRecentPiutang(page: Int, pageSize: Int, search: String, from: String?, to: String?) = getPagedHistory(search, page, pageSize, from, to)
}
