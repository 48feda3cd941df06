/*
 * lists the device models, each with its code string, family, input kind and description. title
 * joins code and description for display, and fromCode turns a typed or stored code back into an
 * entry.
 */
package systems.melnonia.mobile.device

/** device models, with their family and input kind. */
enum class DeviceType(val code: String, val family: Family, val input: InputKind, val description: String) {
    CDS543("CDS543", Family.NIMBUS, InputKind.PULSE, "Nimbus Pulse"),
    CDS545("CDS545", Family.NIMBUS, InputKind.MODBUS, "Nimbus Modbus"),
    CDS546("CDS546", Family.NIMBUS, InputKind.LOOP, "Nimbus Loop"),
    CDS547("CDS547", Family.STRATUS, InputKind.MODBUS, "Stratus Modbus"),
    CDS548("CDS548", Family.STRATUS, InputKind.LOOP, "Stratus Loop"),
    CDS549("CDS549", Family.STRATUS, InputKind.PULSE, "Stratus Pulse"),
    CDS551("CDS551", Family.CIRRUS, InputKind.MODBUS, "Cirrus Modbus"),
    CDS552("CDS552", Family.CIRRUS, InputKind.LOOP, "Cirrus Loop"),
    CDS553("CDS553", Family.CIRRUS, InputKind.PULSE, "Cirrus Pulse"),
    CDS554("CDS554", Family.CIRRUS, InputKind.DUAL_LOOP, "Cirrus Dual Loop"),
    CDS555("CDS555", Family.NIMBUS, InputKind.DUAL_LOOP, "Nimbus Dual Loop");

    /**
     * for example, CDS543 gives "CDS543 Nimbus Pulse".
     */
    val title: String get() = "$code $description"

    companion object {
        /** codes of obsolete devices. */
        val OBSOLETE = setOf("CDS538", "CDS541")
        /**
         * trims only the argument and ignores case, so " cds546 " matches CDS546. Unknown codes,
         * including the OBSOLETE ones, give null.
         */
        fun fromCode(code: String): DeviceType? =
            entries.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }
    }
}
