package systems.melnonia.mobile.session

import systems.melnonia.mobile.firmware.FirmwareCatalog

/** The board's installed firmware, its catalogue entry if any, and how they compare. */
data class FirmwareInfo(
    val installed: String,
    val entry: FirmwareCatalog.Entry?,
    val status: Status,
) {
    /**
     * Only UPGRADE_AVAILABLE, UP_TO_DATE and LOGGER_NEWER come from comparing the installed
     * version with a published one; the other three mean no comparison was made.
     */
    enum class Status {
        /** The firmware version is still being checked. */
        CHECKING,

        /** A newer firmware is published. */
        UPGRADE_AVAILABLE,

        /** The board reports the published firmware. */
        UP_TO_DATE,

        /** The board reports a version newer than the published one. */
        LOGGER_NEWER,

        /** No firmware is published for this board. */
        NOT_PUBLISHED,

        /** The firmware list is unavailable. */
        LIST_UNAVAILABLE,
    }
}
