package systems.melnonia.mobile.session

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import systems.melnonia.mobile.bt.BluetoothScanner
import systems.melnonia.mobile.bt.DeviceInfo
import systems.melnonia.mobile.bt.SppTransport
import systems.melnonia.mobile.device.ApplicationTypes
import systems.melnonia.mobile.device.DeviceType
import systems.melnonia.mobile.device.FactoryDefaults
import systems.melnonia.mobile.device.Family
import systems.melnonia.mobile.device.FieldKind
import systems.melnonia.mobile.device.InputKind
import systems.melnonia.mobile.device.Recommendations
import systems.melnonia.mobile.device.SaveContext
import systems.melnonia.mobile.device.Section
import systems.melnonia.mobile.device.SetupFields
import systems.melnonia.mobile.device.applyPrimaryDns
import systems.melnonia.mobile.device.applySecondaryDns
import systems.melnonia.mobile.firmware.FirmwareCatalog
import systems.melnonia.mobile.firmware.FirmwareFlasher
import systems.melnonia.mobile.firmware.IntelHex
import systems.melnonia.mobile.model.IoStatus
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.model.LoopStatus
import systems.melnonia.mobile.model.PulseSetup
import systems.melnonia.mobile.protocol.LogEntry
import systems.melnonia.mobile.protocol.LoggerCommands
import systems.melnonia.mobile.protocol.LoggerCommands.Outcome
import systems.melnonia.mobile.protocol.PacketLink
import systems.melnonia.mobile.protocol.sensors.SensorTest

/**
 * The process-wide logger session: finds loggers through [scanner], connects to one, reads and
 * saves its setup, runs the tools and the terminal. The screens collect its StateFlows.
 *
 * Each connection gets its own child scope, [SppTransport], [PacketLink] and [LoggerCommands];
 * ending the connection cancels all of its work. The last setup and the draft stay after a
 * disconnect so the scan screen can show them.
 */
class LoggerSession(app: Application) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Paired and discovered loggers. */
    val scanner = BluetoothScanner(app)
    private val catalog = FirmwareCatalog(app)

    internal val _state = MutableStateFlow<SessionState>(SessionState.Idle)
    val state: StateFlow<SessionState> = _state

    private val _setup = MutableStateFlow<LoggerSetup?>(null)
    /** The last setup read; null until the first read of a connection ends. */
    val setup: StateFlow<LoggerSetup?> = _setup

    private val _reading = MutableStateFlow<ReadProgress?>(null)
    /** Progress of a running setup read. */
    val reading: StateFlow<ReadProgress?> = _reading

    private val _readErrors = MutableStateFlow<List<String>>(emptyList())
    /** Labels of the reads that failed in the last read. */
    val readErrors: StateFlow<List<String>> = _readErrors

    private val _busy = MutableStateFlow(false)
    /** True while a read, save or tool runs on the logger. */
    val busy: StateFlow<Boolean> = _busy

    private val _draft = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Unsaved field values by field key. */
    val draft: StateFlow<Map<String, String>> = _draft

    private val _results = MutableStateFlow<Map<String, FieldResult>>(emptyMap())
    /** The outcome of the last save, by field key. */
    val results: StateFlow<Map<String, FieldResult>> = _results

    private val _saving = MutableStateFlow<Section?>(null)
    /** The section being saved. */
    val saving: StateFlow<Section?> = _saving

    private val _recommendation = MutableStateFlow<Recommendations.Recommendation?>(null)
    /** Settings suggested for a newly saved application type. */
    val recommendation: StateFlow<Recommendations.Recommendation?> = _recommendation

    private val _dnsPrompt = MutableStateFlow(false)
    /** True when the setup read found the DNS server IP 0.0.0.0. */
    val dnsPrompt: StateFlow<Boolean> = _dnsPrompt

    private val _passwordPrompt = MutableStateFlow(false)
    /** True while the logger's Bluetooth password is asked for; answer with [providePassword]. */
    val passwordPrompt: StateFlow<Boolean> = _passwordPrompt

    private val _notice = MutableStateFlow<String?>(null)
    /** A message for the scan screen (link closed, disconnected, unsaved fields). */
    val notice: StateFlow<String?> = _notice

    private val _toolResult = MutableStateFlow<ToolResult?>(null)
    /** What the last tool reported. */
    val toolResult: StateFlow<ToolResult?> = _toolResult

    private val _firmware = MutableStateFlow<FirmwareInfo?>(null)
    /** The installed firmware against the published one. */
    val firmware: StateFlow<FirmwareInfo?> = _firmware

    private val _firmwareAlert = MutableStateFlow<FirmwareInfo?>(null)
    /** Set when the check after connecting finds newer firmware. */
    val firmwareAlert: StateFlow<FirmwareInfo?> = _firmwareAlert

    private val _upgrade = MutableStateFlow<UpgradeState?>(null)
    /** The firmware upgrade in progress, or its refusal. */
    val upgrade: StateFlow<UpgradeState?> = _upgrade

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    /** The session log (the last [LOG_CAP] entries). */
    val entries: StateFlow<List<LogEntry>> = _entries

    // Per connection.
    private var device: DeviceInfo? = null
    private var conn: CoroutineScope? = null
    private var transport: SppTransport? = null
    private var passwordReply: CompletableDeferred<String?>? = null
    private var unlockJob: Job? = null
    internal lateinit var link: PacketLink
    internal lateinit var commands: LoggerCommands
    internal val lineBuffer = StringBuilder()
    @Volatile internal var muteIncoming = false
    internal var sessionPassword: String? = null

    /** True when no logger is connected or connecting. */
    val connectable: Boolean get() = _state.value.let { it is SessionState.Idle || it is SessionState.Failed }

    // ---------------------------------------------------------------- connect

    /** Connects to the logger at [address], as listed by the scanner. */
    fun connect(address: String, forcePair: Boolean = false) {
        val known = (scanner.bonded.value + scanner.discovered.value).firstOrNull { it.address == address }
        connect(known ?: DeviceInfo("", address, bonded = false), forcePair)
    }

    /**
     * Connects to [info]: pairs when needed (always with [forcePair]), opens the link, identifies
     * the logger, checks and unlocks its Bluetooth security, then reads the setup and checks the
     * firmware.
     */
    fun connect(info: DeviceInfo, forcePair: Boolean = false) {
        if (!connectable) return
        scanner.stopScan()
        val c = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        conn = c
        device = info
        // A new connection starts clean.
        _setup.value = null; _draft.value = emptyMap(); _results.value = emptyMap(); _readErrors.value = emptyList()
        _toolResult.value = null; _firmware.value = null; _firmwareAlert.value = null; _notice.value = null
        _state.value = SessionState.Connecting(info, ConnectStep.PAIRING)
        c.launch { runConnect(c, info, forcePair) }
    }

    @SuppressLint("MissingPermission")
    private suspend fun runConnect(c: CoroutineScope, info: DeviceInfo, forcePair: Boolean) {
        fun step(s: ConnectStep) { _state.value = SessionState.Connecting(info, s) }
        try {
            val bt = scanner.adapter?.getRemoteDevice(info.address)
                ?: return fail(info, "This phone has no Bluetooth.")
            if ((forcePair || bt.bondState != BluetoothDevice.BOND_BONDED) && !bond(bt)) {
                return fail(info, "Pairing did not complete. Press the logger button and enter PIN 1234 when asked.")
            }

            step(ConnectStep.OPENING)
            val t = SppTransport(c)
            transport = t
            lineBuffer.setLength(0)
            link = PacketLink(t, c, LogForwarder(this))
            commands = LoggerCommands(link, LogForwarder(this))
            c.launch { t.incoming.collect(LineCollector(this@LoggerSession)) }
            t.onLinkLost = { scope.launch { if (transport === t) linkLost(info) } }
            t.open(bt)

            step(ConnectStep.IDENTIFYING)
            val code = when (val r = commands.getDeviceType()) {
                is Outcome.Ok -> r.value.trim()
                is Outcome.Failed -> return fail(info, "The logger did not tell its type: ${r.message}")
            }
            val type = DeviceType.fromCode(code) ?: return fail(
                info,
                if (code.uppercase() in DeviceType.OBSOLETE) "The $code is an obsolete logger; this app cannot configure it."
                else "Unknown logger type \"$code\"; this app cannot configure it.",
            )

            step(ConnectStep.SECURITY)
            val secure = when (val r = commands.getBluetoothSecurity()) {
                is Outcome.Ok -> r.value
                is Outcome.Failed -> return fail(info, "Could not check Bluetooth security: ${r.message}")
            }
            if (secure) {
                step(ConnectStep.UNLOCKING)
                if (!unlock()) return endSession("Stopped connecting to ${info.displayName}.")
            }

            _state.value = SessionState.Ready(type, secure)
            busyWhile { readAll(type) }
            _dnsPrompt.value = type.family != Family.NIMBUS && _setup.value?.primaryDns?.trim() == "0.0.0.0"
            checkFirmware(type, alert = true)
        } catch (e: IOException) {
            fail(info, "Could not open the Bluetooth link (${e.message ?: "no answer"}). Wake the logger with its button and try again.")
        } catch (e: SecurityException) {
            fail(info, "The app is not allowed to use Bluetooth.")
        }
    }

    /** Bonds with [bt] and waits, bounded, until the bond shows on the device or in the scanner. */
    @SuppressLint("MissingPermission")
    private suspend fun bond(bt: BluetoothDevice): Boolean {
        if (bt.bondState == BluetoothDevice.BOND_NONE && !bt.createBond()) return false
        val bonded = withTimeoutOrNull(PAIR_TIMEOUT_MS) {
            while (bt.bondState != BluetoothDevice.BOND_BONDED &&
                scanner.bonded.value.none { it.address == bt.address }
            ) delay(250)
            true
        } ?: false
        if (bonded) scanner.refreshBonded()
        return bonded
    }

    /** Sends the password until the logger accepts one; false when the prompt is cancelled. */
    private suspend fun unlock(): Boolean {
        var password = sessionPassword
        while (true) {
            val p = password ?: askPassword() ?: return false
            if (commands.accessBluetooth(p).isOk) {
                sessionPassword = p
                return true
            }
            // A wrong password asks again.
            password = null
        }
    }

    private suspend fun askPassword(): String? {
        val reply = CompletableDeferred<String?>()
        passwordReply = reply
        _passwordPrompt.value = true
        try {
            return reply.await()
        } finally {
            _passwordPrompt.value = false
            passwordReply = null
        }
    }

    /** The password typed at the prompt; null cancels. */
    fun providePassword(p: String?) {
        passwordReply?.complete(p)
    }

    /** The logger locked itself again: unlock with the remembered password, or ask for it. */
    internal fun onSecureLine() {
        val c = conn ?: return
        if (unlockJob?.isActive == true) return
        unlockJob = c.launch {
            if (!unlock()) endSession("The logger locked its Bluetooth security again.")
        }
    }

    /** Stops a connect attempt. */
    fun cancelConnect() {
        endSession(device?.let { "Stopped connecting to ${it.displayName}." })
    }

    /** Ends the session; ignored while an upgrade runs. */
    fun disconnect() {
        if (isUpgrading()) return
        endSession(device?.let { "Disconnected from ${it.displayName}." })
    }

    private fun linkLost(info: DeviceInfo) {
        if (_state.value is SessionState.Connecting) fail(info, "The logger closed the Bluetooth link.")
        else endSession("Lost the Bluetooth link to ${info.displayName}.")
    }

    private fun fail(info: DeviceInfo, message: String) {
        endSession(null)
        _state.value = SessionState.Failed(info, message)
    }

    /** Closes the link, cancels the connection's work and goes back to Idle with [message] as the notice. */
    private fun endSession(message: String?) {
        val c = conn
        conn = null
        transport?.close()
        transport = null
        passwordReply = null
        sessionPassword = null
        muteIncoming = false
        lineBuffer.setLength(0)
        _passwordPrompt.value = false; _reading.value = null; _busy.value = false; _saving.value = null
        _upgrade.value = null; _dnsPrompt.value = false; _recommendation.value = null; _firmwareAlert.value = null
        _state.value = SessionState.Idle
        _notice.value = message
        c?.cancel()
    }

    fun dismissNotice() {
        _notice.value = null
    }

    /** Clears a failed attempt back to Idle. */
    fun dismissTerminalState() {
        if (_state.value is SessionState.Failed) _state.value = SessionState.Idle
        _notice.value = null
    }

    /** True while a logger is connected. */
    fun isConnected(): Boolean = _state.value is SessionState.Ready

    /** True while a firmware upgrade downloads or flashes. */
    fun isUpgrading(): Boolean = _upgrade.value.let { it != null && it !is UpgradeState.Refused }

    // ---------------------------------------------------------------- read

    /** Reads the whole setup again. */
    fun readSetup() {
        val type = readyType() ?: return
        work { readAll(type) }
    }

    /** Tools "Refresh current settings": the whole setup again. */
    fun refreshSettings() = readSetup()

    /** Reads the status and the IO status only. */
    fun refreshStatus() {
        if (readyType() == null) return
        work {
            val ref = Ref.ObjectRef<LoggerSetup>().apply { element = _setup.value ?: LoggerSetup() }
            runReads(
                ref,
                listOf(
                    "Status" to { readStatus(commands, { ref.element }, { ref.element = it }) },
                    "IO status" to { readIoStatusStep(this, commands, ref) },
                ),
            )
        }
    }

    /** Every read step that applies to [type], in order, into the setup. */
    private suspend fun readAll(type: DeviceType) {
        val ref = Ref.ObjectRef<LoggerSetup>().apply { element = _setup.value ?: LoggerSetup() }
        val c = commands
        val steps = mutableListOf<Pair<String, suspend () -> Boolean>>()
        fun step(label: String, run: suspend () -> Boolean) { steps += label to run }

        step("Status") { readStatus(c, { ref.element }, { ref.element = it }) }
        step("Description") { readDescriptionStep(this, c, ref) }
        step("Serial number") { readSerialNumberStep(c, ref) }
        step("Latitude") { readLatitudeStep(c, ref) }
        step("Longitude") { readLongitudeStep(c, ref) }
        step("Datalog size") { readDatalogSizeStep(c, ref) }
        step("Wakeup period") { readWakeupPeriodStep(this, c, ref) }
        step("Datalog period") { readDatalogPeriodStep(this, c, ref) }
        step("Power mode") { readPowerModeStep(this, c, ref) }
        step("Configuration data") { readConfigurationDataStep(this, c, ref) }
        step("APN username") { readApnUsernameStep(this, c, ref) }
        step("APN password") { readApnPassword(c, ref) }
        step("PIN code") { readPincode(c, ref) }
        step("Server name") { readServerNameStep(this, c, ref) }
        step("Server port") { readServerPortStep(this, c, ref) }
        // The gates are SetupFields': NB-IoT on NIMBUS, DNS and SMS elsewhere, ECO on pulse inputs.
        if (type.family == Family.NIMBUS) {
            step("NB-IoT bands") { readNbiotBands(c, ref) }
            step("NB-IoT scrambling") { readNbiotScrambling(c, ref) }
        } else {
            step("Primary DNS") { readPrimaryDns(c, ref) }
            step("Secondary DNS") { readSecondaryDns(c, ref) }
            step("SMS service centre") { readSmsCentre(c, ref) }
        }
        step("Roaming") { readRoamingStep(this, c, ref) }
        step("Modem diagnostics") { readModemDiagnosticsStep(this, c, ref) }
        if (type.input == InputKind.PULSE) {
            step("ECO timeout") { readEcoTimeoutStep(c, ref) }
            step("ECO holdoff") { readEcoHoldoffStep(c, ref) }
        }
        val wires = when (type.input) {
            InputKind.LOOP, InputKind.MODBUS -> listOf("")
            InputKind.DUAL_LOOP -> listOf("1", "2")
            InputKind.PULSE -> emptyList()
        }
        // No loop alarms on a STRATUS single loop.
        val alarms = type.input == InputKind.DUAL_LOOP || type.family != Family.STRATUS
        for (wire in wires) {
            val name = if (wire.isEmpty()) "Loop" else "Loop $wire"
            val get = {
                when (wire) { "1" -> ref.element.loop1; "2" -> ref.element.loop2; else -> ref.element.loop }
            }
            val set = { l: LoopSetup ->
                ref.element = when (wire) {
                    "1" -> ref.element.copy(loop1 = l)
                    "2" -> ref.element.copy(loop2 = l)
                    else -> ref.element.copy(loop = l)
                }
            }
            if (alarms) {
                step("$name high alarm") { readHighAlarm(c, wire, get, set) }
                step("$name low alarm") { readLowAlarm(c, wire, get, set) }
            }
            step("$name generator mode") { readGeneratorMode(c, wire, get, set) }
            step("$name generator delay") { readGeneratorDelay(c, wire, get, set) }
        }
        // Last, so the live pulse and loop values land on the read setup.
        step("IO status") { readIoStatusStep(this, c, ref) }
        runReads(ref, steps)
    }

    /** Runs [steps] with progress, then publishes the setup and the failed labels. */
    private suspend fun runReads(ref: Ref.ObjectRef<LoggerSetup>, steps: List<Pair<String, suspend () -> Boolean>>) {
        val failed = mutableListOf<String>()
        try {
            steps.forEachIndexed { i, (label, run) ->
                _reading.value = ReadProgress(i, steps.size, label)
                if (!run()) failed += label
            }
            _setup.value = ref.element
            _readErrors.value = failed
        } finally {
            _reading.value = null
        }
    }

    /** [setup] with the IO readings: pulse count/weight/units and loop range/units, where given. */
    internal fun mergeIo(setup: LoggerSetup, io: IoStatus): LoggerSetup {
        fun pulse(p: PulseSetup, count: Long?, weight: Double?, units: String?) =
            PulseSetup(count ?: p.count, weight ?: p.weight, units ?: p.units)
        fun loop(l: LoopSetup, s: LoopStatus?) = if (s == null) l else l.copy(low = s.low, high = s.high, units = s.units)
        return setup.copy(
            io = io,
            pulse1 = pulse(setup.pulse1, io.pulse1Count, io.pulse1Weight, io.pulse1Units),
            pulse2 = pulse(setup.pulse2, io.pulse2Count, io.pulse2Weight, io.pulse2Units),
            pulse = pulse(setup.pulse, io.pulseCount, io.pulseWeight, io.pulseUnits),
            loop = loop(setup.loop, io.loop),
            loop1 = loop(setup.loop1, io.loop1),
            loop2 = loop(setup.loop2, io.loop2),
        )
    }

    // ---------------------------------------------------------------- setup edits

    /** Puts [value] for [key] in the draft; a switch also takes its onToggle values. */
    fun updateDraft(key: String, value: String) {
        val spec = SetupFields.byKey(key) ?: return
        val setup = _setup.value
        val type = readyType()
        var changes = mapOf(key to value)
        if (spec.kind == FieldKind.SWITCH && setup != null && type != null) {
            spec.onToggle?.let { changes = changes + it(value == "ON", SaveContext(setup, _draft.value + changes, type)) }
        }
        // A value back at the stored one is no longer a change.
        _draft.update { d ->
            (d + changes).filter { (k, v) -> setup == null || SetupFields.byKey(k)?.format?.invoke(setup) != v }
        }
        _results.update { it - changes.keys }
    }

    /**
     * Writes the changed (or forced) fields of [section]: all are validated first, each send
     * group is written once, and each field gets a result; saved fields leave the draft.
     */
    fun saveSection(section: Section) {
        val type = readyType() ?: return
        val start = _setup.value ?: return
        work {
            _saving.value = section
            try {
                val draft = _draft.value
                val ctx = SaveContext(start, draft, type)
                val fields = SetupFields.forSection(section, type)
                    .filter { it.isDirty(start, draft[it.key]) || it.forceWhen(ctx) }
                val problems = fields.mapNotNull { f ->
                    f.validate(ctx.value(f.key), ctx)?.let { f.key to FieldResult.Failed(it) }
                }
                if (problems.isNotEmpty()) {
                    _results.update { it + problems }
                    return@work
                }
                var setup = start
                val results = mutableMapOf<String, FieldResult>()
                for (group in fields.groupBy { it.sendGroup ?: it.key }.values) {
                    val first = group.first()
                    val outcome = first.write(commands, ctx.value(first.key), ctx)
                    for (f in group) {
                        results[f.key] = when (outcome) {
                            is Outcome.Ok -> FieldResult.Saved.also { setup = f.apply(setup, ctx.value(f.key), ctx) }
                            is Outcome.Failed -> FieldResult.Failed(outcome.message)
                        }
                    }
                }
                _setup.value = setup
                val saved = results.filterValues { it == FieldResult.Saved }.keys
                _draft.update { it - saved }
                _results.update { it + results }
                if ("applicationCode" in saved) {
                    _recommendation.value = Recommendations.forApplication(type, setup.applicationCode, setup)
                }
            } finally {
                _saving.value = null
            }
        }
    }

    /** Drops the draft and results of [section]. */
    fun discardDraft(section: Section) {
        val keys = SetupFields.all.filter { it.section == section }.map { it.key }.toSet()
        _draft.update { it - keys }
        _results.update { it - keys }
    }

    /** Drops every unsaved change. */
    fun clearDraft() {
        _draft.value = emptyMap()
        _results.value = emptyMap()
    }

    /** Posts a notice listing the unsaved fields. */
    fun showDraft() {
        val labels = _draft.value.keys.map { SetupFields.byKey(it)?.label ?: it }
        _notice.value = if (labels.isEmpty()) "No unsaved changes." else "Unsaved changes: ${labels.joinToString(", ")}."
    }

    /** Runs the recommendation's writes, applies them to the setup and restarts the logger. */
    fun applyRecommendation() {
        val rec = _recommendation.value ?: return
        _recommendation.value = null
        tool("Hardware autoconfig") { title ->
            var setup = _setup.value ?: LoggerSetup()
            val rows = rec.writes.map { w ->
                w.label to when (val o = w.run(commands)) {
                    is Outcome.Ok -> "OK".also { setup = w.apply(setup) }
                    is Outcome.Failed -> o.message
                }
            }
            _setup.value = setup
            ToolResult(title, rows + restart())
        }
    }

    fun dismissRecommendation() {
        _recommendation.value = null
    }

    /** Writes the DNS defaults and restarts the logger. */
    fun acceptDnsDefaults() {
        val type = readyType() ?: return
        _dnsPrompt.value = false
        tool("DNS defaults") { title ->
            val stratus = type.family == Family.STRATUS
            val rows = listOf(
                "Primary DNS" to commands.applyPrimaryDns(stratus),
                "Secondary DNS" to commands.applySecondaryDns(stratus),
            ).map { (label, o) -> label to if (o is Outcome.Failed) o.message else "OK" }
            // Read back what the logger now holds.
            val ref = Ref.ObjectRef<LoggerSetup>().apply { element = _setup.value ?: LoggerSetup() }
            readPrimaryDns(commands, ref)
            readSecondaryDns(commands, ref)
            _setup.value = ref.element
            ToolResult(title, rows + restart())
        }
    }

    fun declineDnsDefaults() {
        _dnsPrompt.value = false
    }

    private suspend fun restart(): Pair<String, String> =
        "Restart" to when (val o = commands.reset()) {
            is Outcome.Ok -> "The logger restarts"
            is Outcome.Failed -> o.message
        }

    // ---------------------------------------------------------------- tools

    /** Erases the datalog. */
    fun clearDatalog() = tool("Clear all logs") { title ->
        val o = commands.resetDatalog()
        if (o.isOk) refreshDatalogSize()
        outcome(title, o) { listOf("Records stored" to "${_setup.value?.datalogSize ?: 0}") }
    }

    /** Runs every step of [script], a row per step, then reads the setup again. */
    fun runScript(script: FactoryDefaults.Script) {
        val type = readyType() ?: return
        tool(script.name) { title ->
            val rows = script.steps.map { s ->
                s.label to when (val o = s.run(commands)) {
                    is Outcome.Ok -> "OK"
                    is Outcome.Failed -> o.message
                }
            }
            ToolResult(title, rows).also {
                _toolResult.value = it
                readAll(type)
            }
        }
    }

    /** Turns Bluetooth security on with [password], or off. */
    fun setBluetoothSecurity(on: Boolean, password: String) =
        tool("Bluetooth security") { applyBluetoothSecurity(on, password) }

    /** Checks the firmware list; without [force] a known answer stands. */
    fun refreshFirmware(force: Boolean = false) {
        val type = readyType() ?: return
        val known = _firmware.value?.status
        if (known == FirmwareInfo.Status.CHECKING) return
        if (!force && known != null && known != FirmwareInfo.Status.LIST_UNAVAILABLE) return
        conn?.launch { checkFirmware(type, alert = false) }
    }

    fun recheckFirmware() = refreshFirmware(force = true)

    private suspend fun checkFirmware(type: DeviceType, alert: Boolean) {
        val installed = _setup.value?.firmwareVersion.orEmpty()
        _firmware.value = FirmwareInfo(installed, null, FirmwareInfo.Status.CHECKING)
        val info = try {
            val entry = catalog.entryFor(type.code)
            val have = installed.trim().toDoubleOrNull() ?: 0.0
            FirmwareInfo(
                installed, entry,
                when {
                    entry == null -> FirmwareInfo.Status.NOT_PUBLISHED
                    entry.versionNumber > have -> FirmwareInfo.Status.UPGRADE_AVAILABLE
                    entry.versionNumber < have -> FirmwareInfo.Status.LOGGER_NEWER
                    else -> FirmwareInfo.Status.UP_TO_DATE
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // entryFor throws when neither the website nor the cache has a list.
            FirmwareInfo(installed, null, FirmwareInfo.Status.LIST_UNAVAILABLE)
        }
        _firmware.value = info
        if (alert && info.status == FirmwareInfo.Status.UPGRADE_AVAILABLE) _firmwareAlert.value = info
    }

    /**
     * Downloads and checks the published image, starts the bootstrap loader and flashes it. When
     * done the logger restarts, so the session ends.
     */
    fun upgradeFirmware() {
        val type = readyType() ?: return
        work {
            _upgrade.value = UpgradeState.Preparing("Checking the firmware list")
            val entry = try {
                catalog.entryFor(type.code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (entry == null) {
                _upgrade.value = UpgradeState.Refused("No firmware for the ${type.code} could be found. Check the phone's internet connection.")
                return@work
            }
            _upgrade.value = UpgradeState.Preparing("Downloading and checking ${entry.fileName}")
            val image = try {
                IntelHex.parse(catalog.load(entry))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _upgrade.value = UpgradeState.Refused(e.message ?: "${entry.fileName} could not be read.")
                return@work
            }
            _upgrade.value = UpgradeState.Preparing("Starting the bootstrap loader")
            val start = commands.enterBootloader()
            if (start is Outcome.Failed) {
                _upgrade.value = UpgradeState.Refused("The logger did not start its bootstrap loader: ${start.message}")
                return@work
            }
            muteIncoming = true
            val result = FirmwareFlasher(link).flash(image) { p ->
                _upgrade.value = UpgradeState.Flashing(p.phase, p.block, p.total, p.attempt)
            }
            muteIncoming = false
            when (result) {
                is FirmwareFlasher.Result.Failed -> _upgrade.value = UpgradeState.Refused(result.message)
                is FirmwareFlasher.Result.Done -> {
                    _toolResult.value = ToolResult(
                        "Firmware upgrade",
                        listOf("Version" to entry.version, "Loader" to "${result.loaderVersion}", "Retries" to "${result.retries}"),
                    )
                    endSession("Firmware ${entry.version} is written. The logger restarts now; connect again when it is back.")
                }
            }
        }
    }

    fun dismissUpgrade() {
        if (!isUpgrading()) _upgrade.value = null
    }

    fun dismissFirmwareAlert() {
        _firmwareAlert.value = null
    }

    /** Runs a sensor test; its rows are the result. */
    fun runSensorTest(test: SensorTest) = tool(test.name) { title -> outcome(title, test.run(commands)) { it } }

    fun toolGetStatus() = tool("Status") { title ->
        outcome(title, commands.getStatus()) { s ->
            listOf(
                "Device code" to s.deviceCode, "Site code" to s.siteCode, "Firmware" to s.version,
                "Local IP" to s.localIp, "Port" to "${s.port}", "Signal" to "${s.signalPercent}%",
                "Clock" to s.clock, "Power" to s.power, "Records" to "${s.records}",
                "Vendor code" to s.vendorCode, "Application" to ApplicationTypes.label(s.applicationCode), "APN" to s.apn,
            )
        }
    }

    fun toolGetIoStatus() = tool("IO status") { title ->
        outcome(title, commands.getIoStatus()) { io ->
            commands.renderIo(io).lines().filter { it.isNotBlank() }
                .map { it.substringBefore(": ") to it.substringAfter(": ", "") }
        }
    }

    fun toolGetAdc() = tool("ADC readings") { title -> outcome(title, commands.getAdcReadings()) { it } }

    fun wakeup() = tool("Wakeup logger") { title -> outcome(title, commands.wakeup()) { listOf("Wakeup" to "OK") } }

    /** The logger adds test records to its datalog. */
    fun generateTestMeasurements() = tool("Generate test measurements") { title ->
        val o = commands.generateTestMeasurements()
        if (o.isOk) refreshDatalogSize()
        outcome(title, o) { listOf("Records stored" to "${_setup.value?.datalogSize ?: 0}") }
    }

    fun generateTestEvents() = tool("Generate test events") { title ->
        outcome(title, commands.generateTestEvents()) { listOf("Test events" to "OK") }
    }

    fun calculateSampleRates() = tool("Sample rates") { title -> outcome(title, commands.calculateSampleRates()) { it } }

    fun clearToolResult() {
        _toolResult.value = null
    }

    private suspend fun refreshDatalogSize() {
        val ref = Ref.ObjectRef<LoggerSetup>().apply { element = _setup.value ?: LoggerSetup() }
        if (readDatalogSizeStep(commands, ref)) _setup.value = ref.element
    }

    /** Runs a tool: "working" under [title] first, then the result [block] gives. */
    private fun tool(title: String, block: suspend (String) -> ToolResult) = work {
        _toolResult.value = ToolResult(title)
        _toolResult.value = block(title)
    }

    private fun <T> outcome(title: String, o: Outcome<T>, rows: (T) -> List<Pair<String, String>>): ToolResult =
        when (o) {
            is Outcome.Ok -> ToolResult(title, rows(o.value).ifEmpty { listOf(title to "No values") })
            is Outcome.Failed -> ToolResult(title, error = o.message)
        }

    // ---------------------------------------------------------------- terminal and log

    /** Sends a terminal line: `*…` raw, `[…]` a bracket command, anything else direct. */
    fun send(line: String) {
        val type = readyType() ?: return
        if (line.isBlank()) return
        conn?.launch { sendTerminal(line, type) }
    }

    /** Switches the logger between command and streaming mode. */
    fun toggleMode() {
        if (readyType() == null) return
        conn?.launch {
            try {
                link.sendRaw("[TOGGLE MODE]")
            } catch (e: IOException) {
                log(LogEntry(LogEntry.Kind.ERROR, "Write failed: ${e.message}"))
            }
        }
    }

    internal fun log(entry: LogEntry) = _entries.update { (it + entry).takeLast(LOG_CAP) }

    /** A packet reply (`*NNNNN>…`); LoggerCommands logs those itself. */
    internal fun isIndexedReply(line: String): Boolean = INDEXED.containsMatchIn(line)

    // ---------------------------------------------------------------- helpers

    private fun readyType(): DeviceType? = (_state.value as? SessionState.Ready)?.type

    /** Runs [block] on the connection with busy set; ignored while something else runs. */
    private fun work(block: suspend () -> Unit) {
        val c = conn ?: return
        if (_busy.value) return
        _busy.value = true
        c.launch { busyWhile(block) }
    }

    private suspend fun busyWhile(block: suspend () -> Unit) {
        _busy.value = true
        try {
            block()
        } finally {
            _busy.value = false
        }
    }

    private companion object {
        const val LOG_CAP = 500
        const val PAIR_TIMEOUT_MS = 30_000L
        val INDEXED = Regex("^\\s*\\*\\d{5}>")
    }
}
