package snr.keikopos.shared.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BeliTransactionDto
import snr.keikopos.models.JualTransactionDto
import snr.keikopos.models.ReturBeliTransactionDto
import snr.keikopos.models.ReturJualTransactionDto
import snr.keikopos.models.STAND_ALONETransaction

/**
 * Sync coordinator for the local database. It reads unsynced rows directly from the `db` DAOs to
 * report pending work. Upload and download are delegated to repositories reached through
 * `RepositoryHelper`, whose state this class never holds. Every sync entry point returns at once
 * in `OperationMode.STAND_ALONE`.
 */
class SyncRepository(
    private val db: KeikoDatabase
) {

    /**
     * Polling flow: it emits the current count and then suspends for 5000 ms, repeating until the
     * collector cancels. Cancellation can take effect at `delay` or at the suspending DAO calls.
     * Each emission reruns all ten DAO queries, so the count is the sum of unsynced rows across
     * every type, for example 3 + 1 + 0 … = 4.
     */
    fun getUnsyncedCountFlow(): Flow<Int> = flow {
        while (true) {
            emit(getAllUnsyncedTransactions().size)
            delay(5000)
        }
    }

    /**
     * Merges the unsynced rows of ten DAOs into one list, queried in a fixed order, so entries
     * come grouped by type in that order. Each row becomes a `STAND_ALONETransaction` whose first
     * argument and `entityId` are the row's own id. The entry also gets a fixed type label, the
     * literal "local", an empty string, "Pending" and 0. If every DAO returns nothing, the result
     * is an empty list.
     */
    suspend fun getAllUnsyncedTransactions(): List<STAND_ALONETransaction> {
        val transactions = mutableListOf<STAND_ALONETransaction>()
        
        // Example: two unsynced jual rows and one beli row produce three entries, the two jual
        // first. A jual row with a null `tanggal` gets `entityCreatedAt` of "".
        db.jualDao().selectUnsynced().forEach { jual ->
            transactions.add(STAND_ALONETransaction(jual.id, null, "local", "Penjualan", "", "Pending", 0, entityId = jual.id, entityCreatedAt = jual.tanggal ?: ""))
        }
        db.beliDao().selectUnsynced().forEach { beli ->
            transactions.add(STAND_ALONETransaction(beli.id, null, "local", "Pembelian", "", "Pending", 0, entityId = beli.id, entityCreatedAt = beli.tanggal ?: ""))
        }
        db.returJualDao().selectUnsynced().forEach { returJual ->
            transactions.add(STAND_ALONETransaction(returJual.id, null, "local", "Retur Jual", "", "Pending", 0, entityId = returJual.id, entityCreatedAt = returJual.tanggal ?: ""))
        }
        db.returBeliDao().selectUnsynced().forEach { returBeli ->
            transactions.add(STAND_ALONETransaction(returBeli.id, null, "local", "Retur Beli", "", "Pending", 0, entityId = returBeli.id, entityCreatedAt = returBeli.tanggal ?: ""))
        }
        // Ids are not deduplicated across types, so the same id can appear twice under different
        // labels, such as "Biaya Operasional" and "Pembayaran Hutang".
        db.biayaOperasionalDao().selectUnsynced().forEach { biaya ->
            transactions.add(STAND_ALONETransaction(biaya.id, null, "local", "Biaya Operasional", "", "Pending", 0, entityId = biaya.id, entityCreatedAt = biaya.tanggal ?: ""))
        }
        db.hutangDao().selectUnsynced().forEach { hutang ->
            transactions.add(STAND_ALONETransaction(hutang.id, null, "local", "Pembayaran Hutang", "", "Pending", 0, entityId = hutang.id, entityCreatedAt = hutang.tanggal ?: ""))
        }
        db.piutangDao().selectUnsynced().forEach { piutang ->
            transactions.add(STAND_ALONETransaction(piutang.id, null, "local", "Penerimaan Piutang", "", "Pending", 0, entityId = piutang.id, entityCreatedAt = piutang.tanggal ?: ""))
        }
        db.stockOpnameDao().selectUnsynced().forEach { opname ->
            transactions.add(STAND_ALONETransaction(opname.id, null, "local", "Stock Opname", "", "Pending", 0, entityId = opname.id, entityCreatedAt = opname.tanggal ?: ""))
        }
        // The two mopul DAOs take their date from `tgl_trx` and `tgl_bayar` instead of `tanggal`.
        // A null date still falls back to "".
        db.mopulPrepaidDao().selectUnsynced().forEach { ppobPre ->
            transactions.add(STAND_ALONETransaction(ppobPre.id, null, "local", "PPOB Prabayar", "", "Pending", 0, entityId = ppobPre.id, entityCreatedAt = ppobPre.tgl_trx ?: ""))
        }
        db.mopulPostpaidDao().selectUnsynced().forEach { ppobPost ->
            transactions.add(STAND_ALONETransaction(ppobPost.id, null, "local", "PPOB Pascabayar", "", "Pending", 0, entityId = ppobPost.id, entityCreatedAt = ppobPost.tgl_bayar ?: ""))
        }

        // A new list is built on every call, so callers can keep or change it without affecting
        // later results.
        return transactions
    }

    /**
     * Same five-second polling as the count flow, but it emits the whole list. Consecutive
     * emissions can be equal, because nothing filters out repeats.
     */
    fun getAllUnsyncedTransactionsFlow(): Flow<List<STAND_ALONETransaction>> = flow {
        while (true) {
            emit(getAllUnsyncedTransactions())
            delay(5000)
        }
    }

    /**
     * Upload finishes before any delta is fetched. Neither call is wrapped in a try, so an
     * exception thrown by upload propagates and the download step never runs.
     */
    suspend fun syncAll() {
        // The same mode check is repeated inside both callees, so they also do nothing when called
        // directly in stand-alone mode.
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return
        
        // Full Sync (Upload + Download Delta)
        uploadAllUnsynced()
        downloadAllDeltas()
    }

    /**
     * Uploads all locally unsynced master data and transactions to the server.
     */
    suspend fun uploadAllUnsynced() {
        // Calls run one after another with no try/catch. An exception from any `uploadUnsynced`
        // stops every later upload and propagates to the caller.
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return
        
        // Master data uploads
        RepositoryHelper.barangRepository.uploadUnsynced()
        RepositoryHelper.customerRepository.uploadUnsynced()
        RepositoryHelper.supplierRepository.uploadUnsynced()
        RepositoryHelper.userRepository.uploadUnsynced()
        RepositoryHelper.EDCRepository.uploadUnsynced()
        RepositoryHelper.lokasiRepository.uploadUnsynced()
        RepositoryHelper.biayaRepository.uploadUnsynced()
        RepositoryHelper.jenisRepository.uploadUnsynced()
        RepositoryHelper.hakAksesRepository.uploadUnsynced()
        RepositoryHelper.perusahaanRepository.uploadUnsynced()
        RepositoryHelper.boundedDeviceRepository.uploadUnsynced()

        // Transaction uploads
        RepositoryHelper.jualRepository.uploadUnsynced()
        RepositoryHelper.beliRepository.uploadUnsynced()
        RepositoryHelper.returJualRepository.uploadUnsynced()
        RepositoryHelper.returBeliRepository.uploadUnsynced()
        RepositoryHelper.biayaOperasionalRepository.uploadUnsynced()
        RepositoryHelper.hutangRepository.uploadUnsynced()
        RepositoryHelper.piutangRepository.uploadUnsynced()
        RepositoryHelper.stockOpnameRepository.uploadUnsynced()
        RepositoryHelper.mopulPrepaidRepository.uploadUnsynced()
        RepositoryHelper.mopulPostpaidRepository.uploadUnsynced()
    }

    /**
     * Resolves every repository through `RepositoryHelper.switcher` via `with`, not through the
     * `RepositoryHelper` properties used elsewhere in this class. Each `forceDownloadAll` runs in
     * sequence, and any exception aborts the remaining downloads.
     */
    suspend fun forceDownloadAllMasterData() {
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return
        with(RepositoryHelper.switcher) {
            userRepository.forceDownloadAll()
            barangRepository.forceDownloadAll()
            stockRepository.forceDownloadAll()
            customerRepository.forceDownloadAll()
            supplierRepository.forceDownloadAll()
            biayaRepository.forceDownloadAll()
            jenisRepository.forceDownloadAll()
            lokasiRepository.forceDownloadAll()
            EDCRepository.forceDownloadAll()
            hakAksesRepository.forceDownloadAll()
            perusahaanRepository.forceDownloadAll()
            boundedDeviceRepository.forceDownloadAll()
            // Memaksa ambil data karyawan terbaru
            usersMasterRepository.downloadDelta()
        }
    }

    /**
     * Downloads delta updates for all master data, then pages through the
     * transaction history of each transaction type and saves it locally.
     */
    suspend fun downloadAllDeltas() {
        // In stand-alone mode nothing is fetched, neither master data nor transaction pages.
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return

        // 1. Delta-sync all master data repositories
        RepositoryHelper.barangRepository.downloadDelta()
        RepositoryHelper.stockRepository.downloadDelta()
        RepositoryHelper.customerRepository.downloadDelta()
        RepositoryHelper.supplierRepository.downloadDelta()
        RepositoryHelper.biayaRepository.downloadDelta()
        RepositoryHelper.jenisRepository.downloadDelta()
        RepositoryHelper.lokasiRepository.downloadDelta()
        RepositoryHelper.EDCRepository.downloadDelta()
        RepositoryHelper.userRepository.downloadDelta()
        RepositoryHelper.usersMasterRepository.downloadDelta()
        RepositoryHelper.hakAksesRepository.downloadDelta()
        RepositoryHelper.boundedDeviceRepository.downloadDelta()
        // `perusahaanRepository` is reached through `switcher`, unlike the other deltas above.
        RepositoryHelper.switcher.perusahaanRepository.downloadDelta()

        // 2. Download transactions page by page; a failed page fetch ends that type's loop
        // Jual
        try {
            // Every transaction type below uses the same paging loop. It starts at page 1 with a
            // page size of 200. It stops when a fetch throws, when `items` is null or empty, or
            // when the page number reaches `totalPages`. Each type sits in its own outer try, so a
            // failure in one type leaves the next type to run.
            val jualRepo = RepositoryHelper.jualRepository
            var fetchedJual = 0
            var pageJual = 1
            val pageSizeJual = 200
            while (true) {
                // A failed page fetch becomes null and ends the loop without logging. Pages
                // already saved stay saved, and the count so far is still reported.
                val pagedJual = try {
                    // The empty string and the two nulls are passed unchanged on every page. Only
                    // the page number varies.
                    jualRepo.getRecentSales(pageJual, pageSizeJual, "", null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedJual == null) break
                val itemsJual = pagedJual.items ?: break
                if (itemsJual.isEmpty()) break
                
                // A new batch is built for each page, pairing every header with its fetched
                // details.
                val batchJual = mutableListOf<JualTransactionDto>()
                for (jualHead in itemsJual) {
                    // If the detail fetch fails, the header is skipped for this run rather than
                    // saved with an empty detail list over the local one.
                    val details = try {
                        jualRepo.getJualDetails(jualHead.noTrx)
                    } catch (e: Exception) {
                        println("[SyncRepository] Skipped Jual ${jualHead.noTrx}, details failed: ${e.message}")
                        continue
                    }
                    batchJual.add(JualTransactionDto(jualHead, details))
                }
                
                // If every detail fetch on a page failed, the batch is empty and saving is
                // skipped, but paging continues to the next page.
                if (batchJual.isNotEmpty()) {
                    try {
                        jualRepo.saveTransactionBatch(batchJual)
                        // The count grows only after a successful save. A failed save is logged
                        // and paging still moves on, so that page's rows are not counted.
                        fetchedJual += batchJual.size
                    } catch (e: Exception) {
                        println("[SyncRepository] Failed saving Jual batch: ${e.message}")
                    }
                }
                
                // A null `totalPages` counts as 1, so only the first page is read. Example: with
                // `totalPages` = 3, pages 1, 2 and 3 are fetched, and the loop breaks after page 3
                // without requesting page 4.
                if (pageJual >= (pagedJual.totalPages ?: 1)) break
                pageJual++
            }
            // `SyncTracker` is told only when at least one row was saved, and is called once per
            // type with the total across all pages.
            if (fetchedJual > 0) SyncTracker.addRetrieved("Jual", fetchedJual)
        } catch (e: Exception) {
            println("[SyncRepository] Jual download failed: ${e.message}")
        }

        // Beli
        try {
            val beliRepo = RepositoryHelper.beliRepository
            var fetchedBeli = 0
            var pageBeli = 1
            val pageSizeBeli = 200
            while (true) {
                val pagedBeli = try {
                    // Same loop as Jual, using `getRecentPurchases` and `getBeliDetails`. A failed
                    // detail fetch skips that header.
                    beliRepo.getRecentPurchases(pageBeli, pageSizeBeli, "", null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedBeli == null) break
                val itemsBeli = pagedBeli.items ?: break
                if (itemsBeli.isEmpty()) break
                
                val batchBeli = mutableListOf<BeliTransactionDto>()
                for (beliHead in itemsBeli) {
                    val details = try {
                        beliRepo.getBeliDetails(beliHead.noTrx)
                    } catch (e: Exception) {
                        println("[SyncRepository] Skipped Beli ${beliHead.noTrx}, details failed: ${e.message}")
                        continue
                    }
                    batchBeli.add(BeliTransactionDto(beliHead, details))
                }
                
                if (batchBeli.isNotEmpty()) {
                    try {
                        beliRepo.saveTransactionBatch(batchBeli)
                        fetchedBeli += batchBeli.size
                    } catch (e: Exception) {
                        println("[SyncRepository] Failed saving Beli batch: ${e.message}")
                    }
                }
                
                if (pageBeli >= (pagedBeli.totalPages ?: 1)) break
                pageBeli++
            }
            // Reports the total only when above zero, matching the Jual step.
            if (fetchedBeli > 0) SyncTracker.addRetrieved("Beli", fetchedBeli)
        } catch (e: Exception) {
            println("[SyncRepository] Beli download failed: ${e.message}")
        }

        // ReturJual
        try {
            val returJualRepo = RepositoryHelper.returJualRepository
            var fetchedReturJual = 0
            var pageRJ = 1
            val pageSizeRJ = 200
            while (true) {
                val pagedRJ = try {
                    // `getPagedHistory` takes the search string first, then the page and size,
                    // which differs from the argument order of `getRecentSales`.
                    returJualRepo.getPagedHistory("", pageRJ, pageSizeRJ, null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedRJ == null) break
                val itemsRJ = pagedRJ.items ?: break
                if (itemsRJ.isEmpty()) break

                val batchRJ = mutableListOf<ReturJualTransactionDto>()
                for (rj in itemsRJ) {
                    val details = try {
                        // This getDetails may return null, so null is mapped to an empty list; a
                        // thrown exception skips the header, as in the Jual loop.
                        returJualRepo.getDetails(rj.noTrx) ?: emptyList()
                    } catch (e: Exception) {
                        println("[SyncRepository] Skipped ReturJual ${rj.noTrx}, details failed: ${e.message}")
                        continue
                    }
                    batchRJ.add(ReturJualTransactionDto(rj, details))
                }

                if (batchRJ.isNotEmpty()) {
                    try {
                        returJualRepo.saveTransactionBatch(batchRJ)
                        fetchedReturJual += batchRJ.size
                    } catch (e: Exception) {
                        println("[SyncRepository] Failed saving ReturJual batch: ${e.message}")
                    }
                }

                // The same stopping rule applies, so an empty or missing `items` list ends this
                // type before the `totalPages` check is reached.
                if (pageRJ >= (pagedRJ.totalPages ?: 1)) break
                pageRJ++
            }
            if (fetchedReturJual > 0) SyncTracker.addRetrieved("ReturJual", fetchedReturJual)
        } catch (e: Exception) {
            println("[SyncRepository] ReturJual download failed: ${e.message}")
        }

        // ReturBeli
        try {
            val returBeliRepo = RepositoryHelper.returBeliRepository
            var fetchedReturBeli = 0
            var pageRB = 1
            val pageSizeRB = 200
            while (true) {
                val pagedRB = try {
                    returBeliRepo.getPagedHistory("", pageRB, pageSizeRB, null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedRB == null) break
                val itemsRB = pagedRB.items ?: break
                if (itemsRB.isEmpty()) break

                val batchRB = mutableListOf<ReturBeliTransactionDto>()
                for (rb in itemsRB) {
                    val details = try {
                        // A null detail result is saved as an empty list. A thrown exception skips
                        // the header.
                        returBeliRepo.getDetails(rb.noTrx) ?: emptyList()
                    } catch (e: Exception) {
                        println("[SyncRepository] Skipped ReturBeli ${rb.noTrx}, details failed: ${e.message}")
                        continue
                    }
                    batchRB.add(ReturBeliTransactionDto(rb, details))
                }

                if (batchRB.isNotEmpty()) {
                    try {
                        returBeliRepo.saveTransactionBatch(batchRB)
                        fetchedReturBeli += batchRB.size
                    } catch (e: Exception) {
                        println("[SyncRepository] Failed saving ReturBeli batch: ${e.message}")
                    }
                }

                if (pageRB >= (pagedRB.totalPages ?: 1)) break
                pageRB++
            }
            // Reports the total only when above zero.
            if (fetchedReturBeli > 0) SyncTracker.addRetrieved("ReturBeli", fetchedReturBeli)
        } catch (e: Exception) {
            println("[SyncRepository] ReturBeli download failed: ${e.message}")
        }

        // Hutang
        try {
            val hutangRepo = RepositoryHelper.hutangRepository
            var fetchedHutang = 0
            var pageHT = 1
            val pageSizeHT = 200
            while (true) {
                val pagedHT = try {
                    // Argument order here matches the Jual and Beli fetches (page, size, "", null,
                    // null).
                    hutangRepo.getRecentHutang(pageHT, pageSizeHT, "", null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedHT == null) break
                val itemsHT = pagedHT.items ?: break
                if (itemsHT.isEmpty()) break

                // Hutang items are saved as received, with no per-item detail fetch. A save
                // failure therefore drops the whole page at once.
                try {
                    hutangRepo.saveTransactionBatch(itemsHT)
                    fetchedHutang += itemsHT.size
                } catch (e: Exception) {
                    println("[SyncRepository] Failed saving Hutang batch: ${e.message}")
                }

                if (pageHT >= (pagedHT.totalPages ?: 1)) break
                pageHT++
            }
            // The total covers only pages whose save succeeded.
            if (fetchedHutang > 0) SyncTracker.addRetrieved("Hutang", fetchedHutang)
        } catch (e: Exception) {
            println("[SyncRepository] Hutang download failed: ${e.message}")
        }

        // Piutang
        try {
            val piutangRepo = RepositoryHelper.piutangRepository
            var fetchedPiutang = 0
            var pagePT = 1
            val pageSizePT = 200
            while (true) {
                val pagedPT = try {
                    // Piutang follows the Hutang pattern: one call per page, and items are saved
                    // directly.
                    piutangRepo.getRecentPiutang(pagePT, pageSizePT, "", null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedPT == null) break
                val itemsPT = pagedPT.items ?: break
                if (itemsPT.isEmpty()) break

                // A failed save is logged and the loop still advances to the next page.
                try {
                    piutangRepo.saveTransactionBatch(itemsPT)
                    fetchedPiutang += itemsPT.size
                } catch (e: Exception) {
                    println("[SyncRepository] Failed saving Piutang batch: ${e.message}")
                }

                if (pagePT >= (pagedPT.totalPages ?: 1)) break
                pagePT++
            }
            if (fetchedPiutang > 0) SyncTracker.addRetrieved("Piutang", fetchedPiutang)
        } catch (e: Exception) {
            println("[SyncRepository] Piutang download failed: ${e.message}")
        }

        // BiayaOperasional
        try {
            val biayaRepo = RepositoryHelper.biayaOperasionalRepository
            var fetchedBiaya = 0
            var pageBI = 1
            val pageSizeBI = 200
            while (true) {
                val pagedBI = try {
                    // Uses `getPagedHistory` with the search string first, as in the retur loops.
                    biayaRepo.getPagedHistory("", pageBI, pageSizeBI, null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedBI == null) break
                val itemsBI = pagedBI.items ?: break
                if (itemsBI.isEmpty()) break

                // The page's items are saved in one batch without a detail fetch.
                try {
                    biayaRepo.saveTransactionBatch(itemsBI)
                    fetchedBiaya += itemsBI.size
                } catch (e: Exception) {
                    println("[SyncRepository] Failed saving BiayaOperasional batch: ${e.message}")
                }

                if (pageBI >= (pagedBI.totalPages ?: 1)) break
                pageBI++
            }
            if (fetchedBiaya > 0) SyncTracker.addRetrieved("BiayaOperasional", fetchedBiaya)
        } catch (e: Exception) {
            println("[SyncRepository] BiayaOperasional download failed: ${e.message}")
        }

        // StockOpname
        try {
            val opnameRepo = RepositoryHelper.stockOpnameRepository
            var fetchedOpname = 0
            var pageSO = 1
            val pageSizeSO = 200
            while (true) {
                val pagedSO = try {
                    // StockOpname is the last type downloaded. Its failures are caught here, so
                    // they never reach the caller.
                    opnameRepo.getPagedHistory("", pageSO, pageSizeSO, null, null)
                } catch (e: Exception) {
                    null
                }
                if (pagedSO == null) break
                val itemsSO = pagedSO.items ?: break
                if (itemsSO.isEmpty()) break

                // As in the other loops, the count grows only after `saveTransactionBatch` returns
                // normally.
                try {
                    opnameRepo.saveTransactionBatch(itemsSO)
                    fetchedOpname += itemsSO.size
                } catch (e: Exception) {
                    println("[SyncRepository] Failed saving StockOpname batch: ${e.message}")
                }

                if (pageSO >= (pagedSO.totalPages ?: 1)) break
                pageSO++
            }
            // `SyncTracker` is told only when at least one StockOpname row was saved.
            if (fetchedOpname > 0) SyncTracker.addRetrieved("StockOpname", fetchedOpname)
        } catch (e: Exception) {
            println("[SyncRepository] StockOpname download failed: ${e.message}")
        }
    }

}
