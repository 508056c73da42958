package snr.keikopos.models

/** One pending local row as the sync screen lists it. */
data class STAND_ALONETransaction(
    val id: Long,
    val serverId: Long?,
    val source: String,
    val type: String,
    val description: String,
    val status: String,
    val retryCount: Int,
    val entityId: Long,
    val entityCreatedAt: String
)

/** One page of a server listing. */
data class PagedResponse<T>(val items: List<T>?, val totalPages: Int?)

/** The head row of every transaction type. */
data class TransaksiDto(val noTrx: String, val tanggal: String?, val total: Double?)

data class DetailDto(val noTrx: String, val kodeBarang: String, val qty: Double, val harga: Double)

/** A transaction head with its detail rows. */
open class TransactionDto(val head: TransaksiDto, val details: List<DetailDto>)

class JualTransactionDto(head: TransaksiDto, details: List<DetailDto>) : TransactionDto(head, details)
class BeliTransactionDto(head: TransaksiDto, details: List<DetailDto>) : TransactionDto(head, details)
class ReturJualTransactionDto(head: TransaksiDto, details: List<DetailDto>) : TransactionDto(head, details)
class ReturBeliTransactionDto(head: TransaksiDto, details: List<DetailDto>) : TransactionDto(head, details)
