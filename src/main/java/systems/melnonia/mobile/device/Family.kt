package systems.melnonia.mobile.device

/** Hardware family with its display label and cellular technology. */
enum class Family(val label: String, val cellular: String) {
    /**
     * Cellular values repeat across families, so they cannot identify one.
     */
    NIMBUS("Nimbus", "NB-IoT"),
    STRATUS("Stratus", "GSM"),
    CIRRUS("Cirrus", "GSM")
}
