package systems.melnonia.mobile.session

/** A firmware upgrade in progress; the session holds null when none runs. */
sealed class UpgradeState {
    /** Fetching and checking the image, or starting the bootstrap loader. */
    data class Preparing(val label: String) : UpgradeState()

    /** Writing block [block] of [total] (attempt [attempt]); mirrors FirmwareFlasher.Progress. */
    data class Flashing(val phase: String, val block: Int, val total: Int, val attempt: Int) : UpgradeState()

    /** The upgrade could not start or did not finish. */
    data class Refused(val message: String) : UpgradeState()
}
