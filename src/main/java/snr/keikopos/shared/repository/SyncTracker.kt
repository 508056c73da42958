package snr.keikopos.shared.repository

/** Counts the transactions that downloads saved locally, by type. */
object SyncTracker {
    val retrieved = mutableMapOf<String, Int>()

    fun addRetrieved(type: String, count: Int) {
        retrieved.merge(type, count, Int::plus)
    }
}
