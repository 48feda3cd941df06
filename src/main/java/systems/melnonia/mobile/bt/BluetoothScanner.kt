package systems.melnonia.mobile.bt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Discovers and identifies logger Bluetooth devices. This class **never connects** — it only
 * scans and reads already-paired (bonded) devices.
 */
class BluetoothScanner(private val context: Context) {

    /**
     * Null on hardware without Bluetooth; every method then returns early or false.
     */
    val adapter: BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    fun isEnabled(): Boolean = adapter?.isEnabled == true

    /** The system request that asks the user to turn Bluetooth on. */
    fun enableRequest(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

    /** Devices found by the current scan, one entry per address. */
    private val _discovered = MutableStateFlow<List<DeviceInfo>>(emptyList())
    val discovered: StateFlow<List<DeviceInfo>> = _discovered

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    /** Already-paired devices, refreshed on demand. */
    private val _bonded = MutableStateFlow<List<DeviceInfo>>(emptyList())
    val bonded: StateFlow<List<DeviceInfo>> = _bonded

    private var registered = false

    /**
     * API 31+ uses the runtime Bluetooth permissions; older versions need fine location for
     * discovery results.
     */
    fun requiredPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermissions(): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Reload the list of paired devices. */
    fun refreshBonded() {
        if (!hasPermissions()) return
        // The receiver is registered lazily, on the first call that has permissions, and only once
        // per instance.
        register()
        // Unreadable names become "", so they sort under the "Unnamed device" placeholder.
        _bonded.value = (adapter?.bondedDevices ?: emptySet())
            .map { DeviceInfo(safeName(it) ?: "", it.address, bonded = true) }
            .sortedBy { it.displayName }
    }

    /** Start a discovery scan, clearing the previous results. */
    fun startScan() {
        val a = adapter ?: return
        if (!hasPermissions() || !a.isEnabled) return
        register()
        // Also calls register(); the registered flag makes the repeat a no-op.
        refreshBonded()
        _discovered.value = emptyList()
        // Cancels a discovery already running so startDiscovery begins a fresh one.
        if (a.isDiscovering) a.cancelDiscovery()
        // startDiscovery returns false if discovery could not start; the DISCOVERY_STARTED and
        // DISCOVERY_FINISHED broadcasts then keep this flag in step.
        _scanning.value = a.startDiscovery()
    }

    fun stopScan() {
        val a = adapter ?: return
        // cancelDiscovery needs the scan permission; the flag is cleared either way.
        if (hasPermissions() && a.isDiscovering) a.cancelDiscovery()
        _scanning.value = false
    }

    /**
     * Tear down an existing Bluetooth pairing by address (`BluetoothDevice.removeBond()`, a
     * hidden API reached via reflection). On success the entry is dropped from the bonded list
     * and marked unbonded in the discovered list so the UI updates immediately. Returns false
     * if there is no adapter, permissions are missing, or the reflective call fails.
     */
    fun forget(address: String): Boolean {
        val device = adapter?.getRemoteDevice(address) ?: return false
        if (!hasPermissions()) return false
        register()
        val removed = runCatching {
            // A missing method or a failed invocation both count as not removed, and so does a
            // non-Boolean result.
            BluetoothDevice::class.java.getMethod("removeBond").invoke(device) as? Boolean ?: false
        }.getOrDefault(false)
        if (removed) {
            // Drop it from both lists now; the bond-state broadcast refreshes the bonded list.
            _bonded.update { list -> list.filter { it.address != address } }
            _discovered.update { list -> list.map { if (it.address == address) it.copy(bonded = false) else it } }
        }
        return removed
    }

    private fun upsert(info: DeviceInfo) {
        val list = _discovered.value
        val i = list.indexOfFirst { it.address == info.address }
        _discovered.value = if (i >= 0) {
            // A blank incoming name keeps the existing entry, including its bonded flag. A later
            // nameless broadcast for "AA:BB" then leaves a known "DVC123" entry untouched.
            list.toMutableList().also { it[i] = if (info.name.isBlank()) list[i] else info }
        } else {
            list + info
        }
    }

    private fun register() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_NAME_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // ContextCompat requires an explicit export flag.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        registered = true
    }

    /**
     * Without BLUETOOTH_CONNECT on API 31+, reading the name throws SecurityException; null is
     * returned instead.
     */
    private fun safeName(device: BluetoothDevice): String? = try {
        device.name
    } catch (e: SecurityException) {
        null
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND,
                BluetoothDevice.ACTION_NAME_CHANGED -> {
                    val device = IntentCompat.getParcelableExtra(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    ) ?: return
                    // Name precedence: the broadcast extra, then the device's own name, then "".
                    val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: safeName(device) ?: ""
                    upsert(DeviceInfo(name, device.address, device.bondState == BluetoothDevice.BOND_BONDED))
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = IntentCompat.getParcelableExtra(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    )
                    // -1 marks a missing extra. Only the final states BONDED and NONE are acted
                    // on, and BONDING is ignored.
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    if (device != null && (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE)) {
                        refreshBonded()
                        _discovered.update { list ->
                            list.map { if (it.address == device.address) it.copy(bonded = state == BluetoothDevice.BOND_BONDED) else it }
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> _scanning.value = true
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> _scanning.value = false
            }
        }
    }
}
