/*
 * Wraps one JDBC connection to a SQLite file and, on construction, runs each statement of
 * schema.sql from the classpath. query returns each result row as a map from column label to
 * value, and execute returns the update count; both bind their parameters through prepared. The
 * DAO factories hand out an UnsyncedDao for each transaction table, each with the row class that
 * reads that table's date column. close ends the connection, so the class is meant to be used with
 * use.
 */
package snr.keikopos.db

import java.sql.DriverManager
import java.sql.PreparedStatement

/** The local SQLite database: one JDBC connection; the tables of schema.sql are made where missing. */
class KeikoDatabase(url: String) : AutoCloseable {
    private val connection = DriverManager.getConnection(url)

    init {
        // The file is split at every semicolon, so no statement in schema.sql may hold a semicolon
        // of its own; the blank piece after the last one is dropped, and a missing resource fails
        // at the !!.
        javaClass.getResource("/schema.sql")!!.readText().split(";").filter { it.isNotBlank() }.forEach { execute(it) }
    }

    fun query(sql: String, vararg params: Any?): List<Map<String, Any?>> = prepared(sql, params) { statement ->
        statement.executeQuery().use { rows ->
            val columns = (1..rows.metaData.columnCount).map { rows.metaData.getColumnLabel(it) }
            buildList { while (rows.next()) add(columns.associateWith { rows.getObject(it) }) }
        }
    }

    fun execute(sql: String, vararg params: Any?): Int = prepared(sql, params) { it.executeUpdate() }

    private fun <T> prepared(sql: String, params: Array<out Any?>, run: (PreparedStatement) -> T): T =
        connection.prepareStatement(sql).use { statement ->
            params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            // run has to finish with the statement before it returns, because use closes it; query
            // therefore copies the whole result set into a list inside run.
            run(statement)
        }

    fun jualDao() = UnsyncedDao(this, "jual", ::TransaksiRow)
    fun beliDao() = UnsyncedDao(this, "beli", ::TransaksiRow)
    fun returJualDao() = UnsyncedDao(this, "retur_jual", ::TransaksiRow)
    fun returBeliDao() = UnsyncedDao(this, "retur_beli", ::TransaksiRow)
    fun biayaOperasionalDao() = UnsyncedDao(this, "biaya_operasional", ::TransaksiRow)
    fun hutangDao() = UnsyncedDao(this, "hutang", ::TransaksiRow)
    fun piutangDao() = UnsyncedDao(this, "piutang", ::TransaksiRow)
    fun stockOpnameDao() = UnsyncedDao(this, "stock_opname", ::TransaksiRow)
    /**
     * The two mopul tables keep their date in tgl_trx and tgl_bayar, so they need row classes of
     * their own.
     */
    fun mopulPrepaidDao() = UnsyncedDao(this, "mopul_prepaid", ::MopulPrepaidRow)
    fun mopulPostpaidDao() = UnsyncedDao(this, "mopul_postpaid", ::MopulPostpaidRow)

    override fun close() = connection.close()
}

/** The one DAO behind the ten transaction tables: reads the rows still to be sent. */
class UnsyncedDao<T>(private val db: KeikoDatabase, private val table: String, private val toRow: (Map<String, Any?>) -> T) {
    /**
     * The table name is placed into the SQL text, since a name cannot be bound as a parameter;
     * ORDER BY id lists rows in id order.
     */
    fun selectUnsynced(): List<T> = db.query("SELECT * FROM $table WHERE synced = 0 ORDER BY id").map(toRow)
}

data class TransaksiRow(val id: Long, val tanggal: String?) {
    /**
     * Casting to Number and then calling toLong accepts whichever integer type the driver returns;
     * a null or missing id throws.
     */
    constructor(row: Map<String, Any?>) : this((row["id"] as Number).toLong(), row["tanggal"] as String?)
}

data class MopulPrepaidRow(val id: Long, val tgl_trx: String?) {
    constructor(row: Map<String, Any?>) : this((row["id"] as Number).toLong(), row["tgl_trx"] as String?)
}

data class MopulPostpaidRow(val id: Long, val tgl_bayar: String?) {
    constructor(row: Map<String, Any?>) : this((row["id"] as Number).toLong(), row["tgl_bayar"] as String?)
}
