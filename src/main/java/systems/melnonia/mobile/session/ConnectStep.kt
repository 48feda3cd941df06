package systems.melnonia.mobile.session

/** One of the steps the app works through when connecting to a station's logger. */
enum class ConnectStep(val label: String) {
    /**
     * Each label names its step as an action still in progress.
     */
    PAIRING("Pairing with the logger"),
    OPENING("Opening the Bluetooth link"),
    IDENTIFYING("Identifying the logger"),
    SECURITY("Checking Bluetooth security"),
    UNLOCKING("Unlocking Bluetooth security"),
}
