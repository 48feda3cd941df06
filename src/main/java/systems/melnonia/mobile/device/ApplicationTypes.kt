/*
 * maps numeric application codes to display labels and to the codes each device model can run.
 * supportedFor looks a model up in the support table, and label turns any code into display text.
 * The two lookups are independent: label falls back to "Unknown" for a code with no name, and
 * supportedFor falls back to an empty list for a model with no entry.
 */
package systems.melnonia.mobile.device

/**
 * application type codes (000-046): their labels, and which ones each rtu
 * model can run.
 */
object ApplicationTypes {

    /**
     * keyed by code. Several labels repeat under different codes (3 and 13 are both "AquaMaster 3
     * + Loop"), so a label alone does not identify a code.
     */
    val names: Map<Int, String> = mapOf(
        0 to "Basic Cumulus Function",
        1 to "Combo Pulse Meter + Pressure",
        2 to "Fwd/Rev Meter + Pressure",
        3 to "AquaMaster 3 + Loop",
        4 to "GWF ECO Encoder + Loop",
        5 to "AquaMaster 4 + Loop",
        6 to "GWF Sonico + Loop",
        7 to "Pulse Only",
        8 to "Combo Pulse Meter",
        9 to "Fwd/Rev Meter",
        10 to "GWF ECO Encoder",
        11 to "GWF Sonico",
        12 to "Current Loop",
        13 to "AquaMaster 3 + Loop",
        14 to "AquaMaster 4 + Loop",
        15 to "Basic Pulse + Loop",
        16 to "Combo Pulse Meter + Pressure",
        17 to "Fwd/Rev Meter + Pressure",
        18 to "WaterMaster + Loop",
        19 to "WaterMaster + Loop",
        20 to "4-20mA H/S Level Sensor",
        21 to "4-20mA H/S Level Sensor",
        22 to "BGT H/S Level Sensor",
        23 to "BGT Modbus H/S Level Sensor",
        24 to "GPS Location + Loop",
        25 to "Krohne IFC050 Meter + Loop",
        26 to "Krohne IFC050 Meter + Loop",
        27 to "Combo Pulse + Aquas Press. |1|",
        28 to "Rosemount 8750W + Loop",
        29 to "Dual Loop + Pulse",
        30 to "GWF Sonico ECO E2 + Pulse",
        31 to "PRV + Pulse",
        32 to "GWF Namur Interface + Loop",
        33 to "Krohne IFC070 Meter + Loop",
        34 to "Aquamaster 4 w/Alarms + Loop",
        35 to "GWF SCR Interface + Loop",
        36 to "BGT Soil Sensor",
        37 to "Sensecap Soil Sensor",
        38 to "Siemens MAG8000 + Loop",
        39 to "Aquamaster 3 w/Alarms + Loop",
        40 to "Pulse Status + Loop w/Wakeup",
        41 to "Aquas Pressure Sensor |1|",
        42 to "Cathodic Protection |2|",
        43 to "Q&T Instruments W803",
        44 to "MPM426W Fuel Sensor |3|",
        45 to "E&H Proline Promag W800",
        46 to "TSONIC T3-1 Sandwich Meter",
    )

    /** full modbus application set, shared by the CDS545 and CDS551. */
    private val modbusFull = listOf(12, 13, 14, 19, 21, 23, 26, 28, 32, 33, 34, 35, 37, 38, 39, 41, 42, 43, 44, 45, 46)

    /**
     * every DeviceType entry has a list here, and CDS545 and CDS551 point at the same list. Codes
     * keep the order written in each list.
     */
    private val supported: Map<DeviceType, List<Int>> = mapOf(
        DeviceType.CDS543 to listOf(7, 8, 9, 10, 11, 30),
        DeviceType.CDS545 to modbusFull,
        DeviceType.CDS546 to listOf(15, 16, 17, 21, 40, 42),
        DeviceType.CDS547 to listOf(12, 13, 14, 19, 21, 23, 26, 33),
        DeviceType.CDS548 to listOf(15, 16, 17, 21),
        DeviceType.CDS549 to listOf(7, 8, 9, 10, 11),
        DeviceType.CDS551 to modbusFull,
        DeviceType.CDS552 to listOf(15, 16, 17, 21, 40, 42),
        DeviceType.CDS553 to listOf(7, 8, 9, 10, 11, 30),
        DeviceType.CDS554 to listOf(21, 29, 31),
        DeviceType.CDS555 to listOf(21, 29, 31),
    )

    /**
     * gives an empty list rather than null for a type with no entry, so callers can iterate
     * without a null check.
     */
    fun supportedFor(type: DeviceType): List<Int> = supported[type] ?: emptyList()

    /**
     * pads the code to three digits. For example, 7 gives "007 - Pulse Only" and 99 gives "099 -
     * Unknown".
     */
    fun label(code: Int): String =
        names[code]?.let { "${code.toString().padStart(3, '0')} - $it" }
            ?: "${code.toString().padStart(3, '0')} - Unknown"
}
