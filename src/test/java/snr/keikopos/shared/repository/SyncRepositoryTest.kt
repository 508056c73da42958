/*
 * Runs SyncRepository against in-memory SQLite databases and an in-process StubServer on a free
 * port. JUnit builds a new instance for each test, so each test has a fresh server. Two pieces of
 * state are global: SyncTracker, which is cleared before each test, and RepositoryHelper, which
 * device() re-initialises. Where one test simulates two databases, each sync call must therefore
 * come right after device() for its own database.
 */
package snr.keikopos.shared.repository

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import stubs.StubServer
import java.io.IOException
import java.net.InetSocketAddress

class SyncRepositoryTest {
    private val server = StubServer(0)

    /**
     * SyncTracker keeps its counts for the whole JVM, so each test must start from an empty map.
     */
    @BeforeEach
    fun clearTracker() = SyncTracker.retrieved.clear()

    @AfterEach
    fun stopServer() = server.stop()

    /**
     * Every ":memory:" connection is a separate empty database, and KeikoDatabase's init creates
     * its tables.
     */
    private fun database(vararg inserts: String) = KeikoDatabase("jdbc:sqlite::memory:").apply { inserts.forEach { execute(it) } }

    /** Makes [db] the device that RepositoryHelper serves, as the app does at start. */
    private fun device(db: KeikoDatabase, url: String = server.url, mode: OperationMode = OperationMode.ONLINE): SyncRepository {
        // This replaces every global repository, so later calls through RepositoryHelper reach
        // this db and url.
        RepositoryHelper.init(db, mode, url)
        return SyncRepository(db)
    }

    /**
     * Returns the first column of each row.
     */
    private fun KeikoDatabase.column(sql: String) = query(sql).map { it.values.first() }

    /**
     * Reads the stub directly, bypassing the device; the stub always sends items, hence the !!.
     */
    private fun serverRows(table: String) = ApiClient(server.url).get(table, emptyMap(), Map::class.java).items!!

    @Test
    fun `pending list keeps the table order, labels and dates, and the flows poll every 5 s`() = runTest {
        // PT2 is already synced, and J2 has no date. The expected list puts jual first, then
        // piutang, prepaid and postpaid, whatever the insert order. J2's null date shows as "",
        // and the entity ids are the table ids 1, 2, 1, 1, 1.
        val db = database(
            "INSERT INTO piutang (no_trx, tanggal, synced) VALUES ('PT1', '2026-12-01', 0), ('PT2', '2026-12-02', 1)",
            "INSERT INTO jual (no_trx, tanggal) VALUES ('J1', '2026-12-03'), ('J2', NULL)",
            "INSERT INTO mopul_postpaid (no_trx, tgl_bayar) VALUES ('PP1', '2026-12-05')",
            "INSERT INTO mopul_prepaid (no_trx, tgl_trx) VALUES ('PR1', '2026-12-04')"
        )
        val sync = SyncRepository(db)
        val pending = sync.getAllUnsyncedTransactions()
        assertEquals(
            listOf(
                Triple("Penjualan", 1L, "2026-12-03"), Triple("Penjualan", 2L, ""), Triple("Penerimaan Piutang", 1L, "2026-12-01"),
                Triple("PPOB Prabayar", 1L, "2026-12-04"), Triple("PPOB Pascabayar", 1L, "2026-12-05")
            ),
            pending.map { Triple(it.type, it.entityId, it.entityCreatedAt) }
        )

        val counts = mutableListOf<Int>()
        // runTest uses virtual time, so the 5 s poll is driven by advanceTimeBy and not by the
        // clock.
        val collector = launch { sync.getUnsyncedCountFlow().collect { counts += it } }
        // This lets the first poll emit 5 before the jual rows change.
        runCurrent()
        db.execute("UPDATE jual SET synced = 1")
        // At 4999 ms no second poll has run, so the change is not yet visible.
        advanceTimeBy(4999)
        assertEquals(listOf(5), counts)
        advanceTimeBy(1)
        runCurrent()
        // At 5000 ms the two jual rows are no longer pending: 5 - 2 = 3.
        assertEquals(listOf(5, 3), counts)
        collector.cancel()
        // Dropping the first two entries removes J1 and J2, leaving the piutang and mopul entries.
        assertEquals(pending.drop(2), sync.getAllUnsyncedTransactionsFlow().first())
    }

    @Test
    fun `upload sends pending master and transaction rows with details, then marks them synced`() = runBlocking {
        val db = database(
            "INSERT INTO barang (kode, nama) VALUES ('B1', 'Teh')",
            "INSERT INTO jual (no_trx, tanggal, total) VALUES ('J1', '2026-12-01', 5000)",
            "INSERT INTO jual_detail VALUES ('J1', 'B1', 2, 2500)",
            "INSERT INTO mopul_postpaid (no_trx, tgl_bayar) VALUES ('PP1', '2026-12-02')"
        )
        val sync = device(db)
        sync.uploadAllUnsynced()

        assertEquals(listOf("Teh"), serverRows("barang").map { it["nama"] })
        assertEquals(listOf(5000.0), serverRows("jual").map { it["total"] })
        assertEquals(listOf("B1"), serverRows("jual_detail").map { it["kode_barang"] })
        assertEquals(listOf("2026-12-02"), serverRows("mopul_postpaid").map { it["tgl_bayar"] })
        assertEquals(emptyList<Any>(), sync.getAllUnsyncedTransactions())
        assertEquals(emptyList<Any>(), db.column("SELECT kode FROM barang WHERE synced = 0"))
    }

    @Test
    fun `STAND_ALONE mode neither uploads nor downloads`() = runBlocking {
        // Seeds the server with a customer so that any download would show up locally.
        ApiClient(server.url).post("customer", listOf(mapOf("kode" to "C1")))
        val db = database("INSERT INTO barang (kode) VALUES ('B1')", "INSERT INTO jual (no_trx) VALUES ('J1')")
        val sync = device(db, mode = OperationMode.STAND_ALONE)
        sync.uploadAllUnsynced()
        sync.syncAll()
        sync.forceDownloadAllMasterData()
        sync.downloadAllDeltas()

        assertEquals(1, sync.getAllUnsyncedTransactions().size)
        assertEquals(listOf("B1"), db.column("SELECT kode FROM barang WHERE synced = 0"))
        assertEquals(emptyList<Any>(), db.column("SELECT kode FROM customer"))
        // The server must still hold no barang and no jual rows.
        assertTrue(serverRows("barang").isEmpty() && serverRows("jual").isEmpty())
    }

    @Test
    fun `a refused connection fails the upload and syncAll, and the rows stay pending`() {
        // Starting and then stopping a stub gives the URL of a closed port, so each request fails
        // with a refused connection.
        val refusing = StubServer(0).apply { stop() }.url
        val db = database("INSERT INTO barang (kode) VALUES ('B1')", "INSERT INTO jual (no_trx) VALUES ('J1')")
        val sync = device(db, refusing)

        assertThrows<IOException> { runBlocking { sync.uploadAllUnsynced() } }
        assertThrows<IOException> { runBlocking { sync.syncAll() } }
        assertEquals(1, runBlocking { sync.getAllUnsyncedTransactions() }.size)
        assertEquals(listOf("B1"), db.column("SELECT kode FROM barang WHERE synced = 0"))
        // Nothing may be counted as retrieved when the sync failed.
        assertEquals(emptyMap<String, Int>(), SyncTracker.retrieved)
    }

    @Test
    fun `delta download pages through the history, saves details once and counts what it saved`() = runBlocking {
        // The recursive CTE inserts J1..J201 with total i, and each detail copies its sale's total
        // as harga.
        val a = database(
            "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 201) " +
                "INSERT INTO jual (no_trx, tanggal, total) SELECT 'J' || i, '2026-12-01', i FROM n",
            "INSERT INTO jual_detail SELECT no_trx, 'B1', 1, total FROM jual",
            "INSERT INTO hutang (no_trx, total) VALUES ('H1', 700)",
            "INSERT INTO barang (kode, nama) VALUES ('B1', 'Teh')",
            "INSERT INTO perusahaan (kode, nama) VALUES ('P1', 'Toko Ani')"
        )
        // Device a pushes everything to the stub, which gives each row a rising version.
        device(a).uploadAllUnsynced()
        val b = database()
        val sync = device(b)
        // The second pass checks that downloading again adds no duplicates.
        repeat(2) { sync.downloadAllDeltas() }

        // The counts show every one of the 201 sales and the one hutang counted on both passes:
        // 201 × 2 = 402 and 1 × 2 = 2.
        assertEquals(mapOf("Jual" to 402, "Hutang" to 2), SyncTracker.retrieved)
        // Despite the double count, the upsert and the detail replacement leave only 201, 201 and
        // 1 rows.
        assertEquals(listOf(201, 201, 1), b.column("SELECT COUNT(*) FROM jual UNION ALL SELECT COUNT(*) FROM jual_detail UNION ALL SELECT COUNT(*) FROM hutang"))
        // J201's detail carries its sale's total, 201, as harga, so details are matched to the
        // right sale.
        assertEquals(listOf(201.0), b.column("SELECT harga FROM jual_detail WHERE no_trx = 'J201'"))
        // Master rows arrive marked synced = 1.
        assertEquals(listOf("Teh", "Toko Ani"), b.column("SELECT nama FROM barang WHERE synced = 1 UNION ALL SELECT nama FROM perusahaan WHERE synced = 1"))
        assertEquals(emptyList<Any>(), sync.getAllUnsyncedTransactions())
    }

    @Test
    fun `a failed detail fetch skips that sale and keeps its local details`() = runBlocking {
        val flaky = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    // /jual answers one sale, J1 with total 9; every path other than /jual_detail
                    // gets an empty list.
                    val body = if (it.requestURI.path == "/jual") """{"items":[{"no_trx":"J1","total":9}]}""" else """{"items":[]}"""
                    // 503 with length -1 sends no body, so the detail fetch fails.
                    if (it.requestURI.path == "/jual_detail") return@use it.sendResponseHeaders(503, -1)
                    it.sendResponseHeaders(200, body.length.toLong())
                    it.responseBody.write(body.toByteArray())
                }
            }
            start()
        }
        val b = database("INSERT INTO jual (no_trx, total, synced) VALUES ('J1', 5, 1)", "INSERT INTO jual_detail VALUES ('J1', 'B1', 1, 5)")
        // No assertThrows here: the test expects the failure to stay inside downloadAllDeltas.
        device(b, "http://localhost:${flaky.address.port}").downloadAllDeltas()
        flaky.stop(0)

        // J1 keeps total 5 and its B1 detail, so neither the head nor the details from the failed
        // fetch were saved.
        assertEquals(listOf("B1", 5.0), b.column("SELECT kode_barang FROM jual_detail UNION ALL SELECT total FROM jual"))
        assertEquals(emptyMap<String, Int>(), SyncTracker.retrieved)
    }

    @Test
    fun `force download brings master rows that the delta skips`() = runBlocking {
        // The stub stores B1 and B2 with versions 1 and 2.
        device(database("INSERT INTO barang (kode) VALUES ('B1'), ('B2')")).uploadAllUnsynced()
        val b = database()
        val sync = device(b)
        sync.downloadAllDeltas()
        b.execute("DELETE FROM barang WHERE kode = 'B1'")
        // The local highest version is still 2, so the delta asks only for newer rows and B1 does
        // not come back.
        sync.downloadAllDeltas()
        assertEquals(listOf("B2"), b.column("SELECT kode FROM barang"))
        sync.forceDownloadAllMasterData()
        // The force download ignores versions and restores B1.
        assertEquals(listOf("B1", "B2"), b.column("SELECT kode FROM barang ORDER BY kode"))
    }

    @Test
    fun `syncAll on two devices leaves each with the other's rows and nothing pending`() = runBlocking {
        val a = database("INSERT INTO jual (no_trx) VALUES ('JA')", "INSERT INTO barang (kode) VALUES ('BA')")
        val b = database("INSERT INTO beli (no_trx) VALUES ('BB')", "INSERT INTO customer (kode) VALUES ('CB')")
        // The order a, b, a lets b upload its rows and fetch a's, and then lets a fetch b's.
        for (db in listOf(a, b, a)) device(db).syncAll()

        for (db in listOf(a, b)) {
            // The order follows the UNION ALL branches; each table has one row from each device.
            assertEquals(listOf("JA", "BB", "BA", "CB"), db.column("SELECT no_trx FROM jual UNION ALL SELECT no_trx FROM beli UNION ALL SELECT kode FROM barang UNION ALL SELECT kode FROM customer"))
            assertEquals(emptyList<Any>(), SyncRepository(db).getAllUnsyncedTransactions())
            assertEquals(emptyList<Any>(), db.column("SELECT kode FROM barang WHERE synced = 0 UNION ALL SELECT kode FROM customer WHERE synced = 0"))
        }
    }
}
