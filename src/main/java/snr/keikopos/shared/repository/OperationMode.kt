/*
 * The two modes that RepositorySwitcher holds; init picks one.
 */
package snr.keikopos.shared.repository

enum class OperationMode { STAND_ALONE, ONLINE }
