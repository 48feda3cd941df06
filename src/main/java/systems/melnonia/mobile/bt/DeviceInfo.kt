package systems.melnonia.mobile.bt

/** A Bluetooth device as surfaced to the UI. Pure value type. */
data class DeviceInfo(
    val name: String,
    val address: String,
    val bonded: Boolean,
) {
    /** The device name, or a placeholder when the name is blank. */
    val displayName: String get() = name.ifBlank { "Unnamed device" }

    /** Best-effort logger device code: up to 10 characters after a "DVC" name prefix. */
    val deviceCode: String? get() =
        if (name.startsWith("DVC", ignoreCase = true) && name.length > 3) name.substring(3).take(10) else null

    /**
     * Only the "DVC" prefix ignores case; the other markers must match case exactly, anywhere in
     * the name. So "my spp" is false, while "dvc01" and "Cumulus-2" are true. Null or blank is
     * false.
     */
    companion object {
        /** Heuristic match on names used by logger devices and their serial modules. */
        fun looksLikeLogger(name: String?): Boolean =
            !name.isNullOrBlank() && (
                name.contains("Cumulus") ||
                name.contains("RNBT") ||
                name.contains("RN4678") ||
                name.contains("SPP") ||
                name.startsWith("DVC", ignoreCase = true)
            )
    }
}
