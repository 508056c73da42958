// Example: runs one job of the sync layer on a local SQLite file against a sync server (or the
// stand-in), then prints the pending list, the pending count and what downloads saved.
package example

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.shared.repository.SyncTracker

fun main(args: Array<String>) = runBlocking {
    if (args.size != 3 || args[2] !in listOf("pending", "upload", "force", "download", "sync")) {
        println("usage: SyncExample <sqlite-file> <server-url|STAND_ALONE> pending|upload|force|download|sync")
        return@runBlocking
    }
    KeikoDatabase("jdbc:sqlite:${args[0]}").use { db ->
        val mode = if (args[1] == "STAND_ALONE") OperationMode.STAND_ALONE else OperationMode.ONLINE
        RepositoryHelper.init(db, mode, args[1])
        val sync = SyncRepository(db)
        when (args[2]) {
            "upload" -> sync.uploadAllUnsynced()
            "force" -> sync.forceDownloadAllMasterData()
            "download" -> sync.downloadAllDeltas()
            "sync" -> sync.syncAll()
        }
        sync.getAllUnsyncedTransactions().forEach(::println)
        println("pending: ${sync.getUnsyncedCountFlow().first()}")
        println("retrieved: ${SyncTracker.retrieved}")
    }
}
