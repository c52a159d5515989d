package dordarex.desktop.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gate every transcription behind a single mutex so only one runs at a time and
 * extra sources WAIT and then transcribe normally, and expose which source is in
 * flight for the UI. Pure coordination — UI-free, unit-testable.
 */
class TranscriptionQueue {
    private val mutex = Mutex()
    private val _busySource = MutableStateFlow<String?>(null)
    val busySource: StateFlow<String?> = _busySource.asStateFlow()

    /**
     * Mutex is not reentrant, so calling run from inside block suspends forever.
     */
    suspend fun <T> run(sourceID: String, block: suspend () -> T): T = mutex.withLock {
        // Set only after the lock is held, so waiting sources never show as busy.
        _busySource.value = sourceID
        try {
            block()
        } finally {
            // Cleared on failure or cancellation too.
            _busySource.value = null
        }
    }
}
