/*
 * Builds the ordered reset scripts that return a logger's settings to defaults, chosen by device
 * family and input kind. scriptsFor picks one or two named scripts, each with a confirmation
 * prompt. build assembles each script's steps in a fixed order: identity and location, then
 * family-specific modem and server settings, then timing and power, then input-specific channel
 * groups, and roaming last. Each step pairs a label with a suspend action that sends commands
 * through LoggerCommands and returns an Outcome, and pulse, generator and loop expand numbered
 * channel groups. Nothing here runs the steps; a caller invokes each run with a LoggerCommands.
 */
package systems.melnonia.mobile.device

import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.protocol.LoggerCommands

object FactoryDefaults {

    /**
     * The label is plain text. All the work is in run, which receives the command interface and
     * returns that command's Outcome.
     */
    class Step(val label: String, val run: suspend (LoggerCommands) -> LoggerCommands.Outcome<*>)
    /**
     * Steps are kept in the order build added them, which is the order they are meant to run.
     */
    class Script(val name: String, val confirm: String, val steps: List<Step>)

    /**
     * STRATUS gets two scripts that differ only in power mode, MAINS versus BATTERY. Every other
     * family gets a single script built with BATTERY. For example, a STRATUS MODBUS device gets
     * two scripts, and only the mains one passes mains = true to generator.
     */
    fun scriptsFor(type: DeviceType): List<Script> {
        return when (type.family) {
            Family.STRATUS -> listOf(
                Script("Basic powered device",
                    "Reset every setting to the basic external-power defaults?",
                    build(type, PowerMode.MAINS)),
                Script("Basic battery device",
                    "Reset every setting to the basic battery defaults?",
                    build(type, PowerMode.BATTERY))
            )
            else -> listOf(Script("Restore factory default",
                "Reset every setting on this logger to the factory defaults? " +
                    "The device code and serial number are kept.",
                build(type, PowerMode.BATTERY)))
        }
    }

    /**
     * power reaches two places: the Power mode step, and the generator canShut flag for MODBUS and
     * LOOP inputs.
     */
    private fun build(type: DeviceType, power: PowerMode): List<Step> {
        val nimbus  = type.family == Family.NIMBUS
        val stratus = type.family == Family.STRATUS
        val mains   = power == PowerMode.MAINS
        // This maps each input kind to the value the Application code step writes. Because the
        // when is an expression, every input kind needs a branch here.
        val appCode = when (type.input) {
            InputKind.PULSE      -> 7
            InputKind.MODBUS     -> 12
            InputKind.LOOP       -> 15
            InputKind.DUAL_LOOP  -> 29
        }
        val s = mutableListOf<Step>()

        s.add(Step("Vendor code")  { c: LoggerCommands -> c.setVendorCode("Default") })
        s.add(Step("Site code", siteCodeRun()))
        s.add(Step("Description", descriptionRun()))
        s.add(Step("Application code", applicationCodeRun(appCode)))
        s.add(Step("Latitude", latitudeRun()))
        s.add(Step("Longitude", longitudeRun()))
        // NIMBUS writes fixed literal server name, port, an empty PIN, bands "0" and scrambling
        // on, and has no DNS or SMS centre steps. The other families use the helper defaults
        // instead.
        if (nimbus) {
            s.add(Step("APN name", apnNameRun(nimbus = true)))
            s.add(Step("APN username", apnUsernameRun()))
            s.add(Step("APN password", apnPasswordRun()))
            s.add(Step("Server name")  { c: LoggerCommands -> c.setServerName("203.0.113.10") })
            s.add(Step("Server port")  { c: LoggerCommands -> c.setServerPort(13000) })
            s.add(Step("PIN code")     { c: LoggerCommands -> c.setPincode("") })
            s.add(Step("NB-IoT bands") { c: LoggerCommands -> c.setNbiotBands("0") })
            s.add(Step("NB-IoT scrambling") { c: LoggerCommands -> c.setNbiotScrambling(true) })
        } else {
            s.add(Step("APN name", apnNameRun()))
            s.add(Step("APN username", apnUsernameRun()))
            s.add(Step("APN password", apnPasswordRun()))
            s.add(Step("Server name", serverNameRun()))
            s.add(Step("Server port", serverPortRun()))
            s.add(Step("PIN code", pincodeRun()))
            // Only the two DNS steps receive the stratus flag.
            s.add(Step("Primary DNS", primaryDnsRun(stratus)))
            s.add(Step("Secondary DNS", secondaryDnsRun(stratus)))
            s.add(Step("SMS service centre", smsServiceCentreRun()))
        }
        s.add(Step("Wakeup period", wakeupPeriodRun()))
        s.add(Step("Datalog period", datalogPeriodRun()))
        s.add(Step("Maximum startup", maximumStartupRun()))
        s.add(Step("Comms timeout", commsTimeoutRun()))
        s.add(Step("Heartbeat time", heartbeatTimeRun()))
        s.add(Step("Power threshold", powerThresholdRun(type)))
        s.add(Step("Power mode", powerModeRun(power)))

        // The input kind decides the channel groups. MODBUS and LOOP add loop alarms only when the
        // family is not STRATUS. DUAL_LOOP always adds alarms on loops "1" and "2" and passes
        // canShut false whatever the power. PULSE alone has the ECO steps, and it runs modem
        // diagnostics before its pulse channels.
        when (type.input) {
            InputKind.PULSE -> {
                s.add(Step("Modem diagnostics", modemDiagnosticsRun()))
                s.addAll(pulse("1")); s.addAll(pulse("2"))
                s.add(Step("Configuration data", configurationDataRun()))
                s.add(Step("ECO timeout", ecoTimeoutRun()))
                s.add(Step("ECO holdoff", ecoHoldoffRun()))
            }
            InputKind.MODBUS -> {
                // mains is true only in the STRATUS powered script, so every other family passes
                // canShut false here.
                s.addAll(generator("", mains))
                s.addAll(loop("", !stratus))
                s.add(Step("Modem diagnostics", modemDiagnosticsRun()))
                s.add(Step("Configuration data", configurationDataRun()))
            }
            InputKind.LOOP -> {
                s.addAll(generator("", mains))
                s.addAll(pulse("1")); s.addAll(pulse("2"))
                s.addAll(loop("", !stratus))
                s.add(Step("Modem diagnostics", modemDiagnosticsRun()))
                s.add(Step("Configuration data", configurationDataRun()))
            }
            InputKind.DUAL_LOOP -> {
                s.addAll(generator("1", false)); s.addAll(generator("2", false))
                // An empty suffix gives unnumbered labels such as "Pulse counter".
                s.addAll(pulse(""))
                s.addAll(loop("1", alarms = true)); s.addAll(loop("2", alarms = true))
                s.add(Step("Modem diagnostics", modemDiagnosticsRun()))
                s.add(Step("Configuration data", configurationDataRun()))
            }
        }
        // Roaming is the final step in every script.
        s.add(Step("Roaming", roamingRun()))
        return s
    }

    /**
     * This gives three steps for one pulse channel, with n used as both the label suffix and the
     * channel argument. For example, n = "2" gives "Pulse2 counter", "Pulse2 weight" and "Pulse2
     * units".
     */
    private fun pulse(n: String) = listOf(
        Step("Pulse$n counter", pulseCounterRun(n)),
        Step("Pulse$n weight",  pulseWeightRun(n)),
        Step("Pulse$n units",   pulseUnitsRun(n))
    )

    /**
     * This gives the delay step, then the mode step. Only the mode step receives canShut.
     */
    private fun generator(n: String, canShut: Boolean) = listOf(
        Step("Generator$n delay", generatorDelayRun(n)),
        Step("Generator$n mode",  generatorModeRun(n, canShut))
    )

    /**
     * The result has three steps, or five when alarms is set, and the high alarm comes before the
     * low alarm.
     */
    private fun loop(n: String, alarms: Boolean): List<Step> {
        val s = mutableListOf<Step>()
        s.add(Step("Loop${n} low", loopLowRun(n)))
        s.add(Step("Loop${n} high", loopHighRun(n)))
        s.add(Step("Loop${n} units", loopUnitsRun(n)))
        if (alarms) {
            s.add(Step("Loop${n} high alarm", loopHighAlarmRun(n)))
            s.add(Step("Loop${n} low alarm", loopLowAlarmRun(n)))
        }
        return s
    }

    // The step bodies; each is one of the Apply*/Set*/Clear* files.
    private fun siteCodeRun(): Run = { it.applySiteCode() }
    /**
     * A function reference like this must match Run exactly: a suspend function taking
     * LoggerCommands and returning an Outcome.
     */
    private fun descriptionRun(): Run = ::applyDescription
    private fun applicationCodeRun(appCode: Int): Run = { it.applyApplicationCode(appCode) }
    private fun latitudeRun(): Run = { it.setLatitudeZero() }
    private fun longitudeRun(): Run = { it.setLongitudeZero() }
    /** NIMBUS clears the APN name; the other families get "internet". */
    private fun apnNameRun(nimbus: Boolean = false): Run =
        { if (nimbus) it.setEmptyApnName() else it.applyApnName() }
    /**
     * This returns an object instance rather than a lambda, so its class must implement the Run
     * function type to be assigned here.
     */
    private fun apnUsernameRun(): Run = ClearApnUsername()
    private fun apnPasswordRun(): Run = ClearApnPassword()
    private fun serverNameRun(): Run = { it.applyServerName() }
    private fun serverPortRun(): Run = { it.applyServerPort() }
    private fun pincodeRun(): Run = { it.applyPincode() }
    private fun primaryDnsRun(stratus: Boolean): Run = { it.applyPrimaryDns(stratus) }
    private fun secondaryDnsRun(stratus: Boolean): Run = { it.applySecondaryDns(stratus) }
    private fun smsServiceCentreRun(): Run = { it.applySmsCentre() }
    private fun wakeupPeriodRun(): Run = { it.applyWakeupPeriod() }
    private fun datalogPeriodRun(): Run = ::applyDatalogPeriod
    private fun maximumStartupRun(): Run = ::applyMaxStartup
    private fun commsTimeoutRun(): Run = ::applyCommsTimeout
    private fun heartbeatTimeRun(): Run = ::applyHeartbeatTime
    /**
     * The lambda captures the DeviceType given to build, so the step uses that type when it runs.
     */
    private fun powerThresholdRun(type: DeviceType): Run = { applyPowerThreshold(it, type) }
    /**
     * This captures the script's power mode. It is the only common step whose value differs
     * between the two STRATUS scripts.
     */
    private fun powerModeRun(power: PowerMode): Run = { applyPowerMode(it, power) }
    private fun modemDiagnosticsRun(): Run = ::applyModemDiagnostics
    private fun configurationDataRun(): Run = ::applyConfigurationData
    private fun ecoTimeoutRun(): Run = ::applyEcoTimeout
    private fun ecoHoldoffRun(): Run = ::applyEcoHoldoff
    /**
     * Each call makes a new instance bound to its channel suffix, so pulse channels "1" and "2"
     * get separate steps.
     */
    private fun pulseCounterRun(n: String): Run = SetPulseCounter(n)
    private fun pulseWeightRun(n: String): Run = SetPulseWeight(n)
    private fun pulseUnitsRun(n: String): Run = { it.setPulseUnitsM3(n) }
    private fun generatorDelayRun(n: String): Run = SetGeneratorDelay(n)
    /**
     * canShut is fixed in the instance when the script is built, not read when the step runs.
     */
    private fun generatorModeRun(n: String, canShut: Boolean): Run = SetGeneratorMode(n, canShut)
    private fun loopLowRun(n: String): Run = SetLoopLow(n)
    private fun loopHighRun(n: String): Run = SetLoopHigh(n)
    private fun loopUnitsRun(n: String): Run = SetLoopUnits(n)
    private fun loopHighAlarmRun(n: String): Run = SetLoopHighAlarm(n)
    private fun loopLowAlarmRun(n: String): Run = SetLoopLowAlarm(n)
    private fun roamingRun(): Run = { it.setRoamingOn() }
}

/**
 * This has the same shape as Step.run, so any Run can be passed straight to the Step constructor.
 * It is private to this file.
 */
private typealias Run = suspend (LoggerCommands) -> LoggerCommands.Outcome<*>
