/*
 * Holds the app's repositories as global state, which init builds from one database, one operation
 * mode and one server URL. Every lateinit field throws until init has run. Calling init again
 * replaces all of them; the tests do this for each simulated device. The master repositories are
 * not stored here: each getter reads them from the current switcher, so they always follow the
 * switcher made by the latest init. Only the switcher receives the mode. The transaction
 * repositories are built without it.
 */
package snr.keikopos.db

import snr.keikopos.shared.repository.ApiClient
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.HutangRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.PiutangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.TransaksiRepository

/** The app's repositories, made once by init; the master ones are the switcher's own instances. */
object RepositoryHelper {
    lateinit var switcher: RepositorySwitcher
    lateinit var jualRepository: JualRepository
    lateinit var beliRepository: BeliRepository
    lateinit var returJualRepository: TransaksiRepository
    lateinit var returBeliRepository: TransaksiRepository
    lateinit var biayaOperasionalRepository: TransaksiRepository
    lateinit var hutangRepository: HutangRepository
    lateinit var piutangRepository: PiutangRepository
    lateinit var stockOpnameRepository: TransaksiRepository
    lateinit var mopulPrepaidRepository: TransaksiRepository
    lateinit var mopulPostpaidRepository: TransaksiRepository

    /**
     * This is a getter and not a stored copy, so a later init is seen at once.
     */
    val barangRepository get() = switcher.barangRepository
    val stockRepository get() = switcher.stockRepository
    val customerRepository get() = switcher.customerRepository
    val supplierRepository get() = switcher.supplierRepository
    val userRepository get() = switcher.userRepository
    val usersMasterRepository get() = switcher.usersMasterRepository
    val EDCRepository get() = switcher.EDCRepository
    val lokasiRepository get() = switcher.lokasiRepository
    val biayaRepository get() = switcher.biayaRepository
    val jenisRepository get() = switcher.jenisRepository
    val hakAksesRepository get() = switcher.hakAksesRepository
    val perusahaanRepository get() = switcher.perusahaanRepository
    val boundedDeviceRepository get() = switcher.boundedDeviceRepository

    fun init(db: KeikoDatabase, mode: OperationMode, serverUrl: String) {
        // One client, and so one HttpClient and base URL, is shared by the switcher and every
        // transaction repository.
        val api = ApiClient(serverUrl)
        switcher = RepositorySwitcher(mode, db, api)
        jualRepository = JualRepository(db, api)
        beliRepository = BeliRepository(db, api)
        // Both retur tables have a detail table, so their uploads also send detail rows and their
        // saves replace details.
        returJualRepository = TransaksiRepository(db, api, "retur_jual", "retur_jual_detail")
        returBeliRepository = TransaksiRepository(db, api, "retur_beli", "retur_beli_detail")
        // No detail table is given, so uploads and saves for this table touch only the head rows.
        biayaOperasionalRepository = TransaksiRepository(db, api, "biaya_operasional")
        hutangRepository = HutangRepository(db, api)
        piutangRepository = PiutangRepository(db, api)
        stockOpnameRepository = TransaksiRepository(db, api, "stock_opname")
        mopulPrepaidRepository = TransaksiRepository(db, api, "mopul_prepaid")
        mopulPostpaidRepository = TransaksiRepository(db, api, "mopul_postpaid")
    }
}
