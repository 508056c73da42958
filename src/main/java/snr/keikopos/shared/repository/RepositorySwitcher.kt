/*
 * Builds one MasterRepository per master table, all sharing the database and the client. mode is a
 * var that can change later, but the repositories are fixed at construction. Each name must be a
 * table with kode, nama and version columns, because MasterRepository's SQL names those columns
 * and upserts on kode.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/** Holds the operation mode and the one instance of each master repository. */
class RepositorySwitcher(var mode: OperationMode, db: KeikoDatabase, api: ApiClient) {
    val barangRepository = MasterRepository(db, api, "barang")
    val stockRepository = MasterRepository(db, api, "stock")
    val customerRepository = MasterRepository(db, api, "customer")
    val supplierRepository = MasterRepository(db, api, "supplier")
    val userRepository = MasterRepository(db, api, "user")
    val usersMasterRepository = MasterRepository(db, api, "users_master")
    val EDCRepository = MasterRepository(db, api, "edc")
    val lokasiRepository = MasterRepository(db, api, "lokasi")
    val biayaRepository = MasterRepository(db, api, "biaya")
    val jenisRepository = MasterRepository(db, api, "jenis")
    val hakAksesRepository = MasterRepository(db, api, "hak_akses")
    val perusahaanRepository = MasterRepository(db, api, "perusahaan")
    val boundedDeviceRepository = MasterRepository(db, api, "bounded_device")
}
