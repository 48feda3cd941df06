// Stands in for the phone's Bluetooth link to the logger: a Robolectric shadow of BluetoothDevice that
// hands the app's RFCOMM socket to the StandInLogger at that address, pairs it and names it.
package systems.melnonia.mobile.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class ShadowLoggerDevice : ShadowBluetoothDevice() {
    @RealObject private lateinit var real: BluetoothDevice
    private val logger: StandInLogger? get() = loggers[real.address]

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        logger?.let { l -> Shadow.newInstanceOf(BluetoothSocket::class.java).also { l.serve(it) } }
            ?: super.createRfcommSocketToServiceRecord(uuid)

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = createRfcommSocketToServiceRecord(uuid)

    @Implementation
    override fun getName(): String? = logger?.name ?: super.getName()

    @Implementation
    override fun getBondState(): Int =
        logger?.let { if (it.bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE } ?: super.getBondState()

    @Implementation
    override fun createBond(): Boolean = logger?.let { bond(real, true); true } ?: super.createBond()

    @Implementation
    override fun removeBond(): Boolean = logger?.let { bond(real, false); true } ?: super.removeBond()

    companion object {
        /** The stand-in loggers in range, by address. */
        val loggers = ConcurrentHashMap<String, StandInLogger>()

        /** Pairs (or unpairs) [device]: the adapter's bonded set, its bond state and, with [broadcast], ACTION_BOND_STATE_CHANGED. */
        fun bond(device: BluetoothDevice, on: Boolean, broadcast: Boolean = true) {
            loggers[device.address]?.bonded = on
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            val others = BluetoothAdapter.getDefaultAdapter().bondedDevices.filter { it.address != device.address }
            adapter.setBondedDevices((if (on) others + device else others).toSet())
            if (broadcast) RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, if (on) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, if (on) BluetoothDevice.BOND_BONDING else BluetoothDevice.BOND_BONDED))
        }

        /** The logger answers a discovery scan (ACTION_FOUND with its device and name), then the scan ends. */
        fun found(logger: StandInLogger) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val app = RuntimeEnvironment.getApplication()
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(logger.address)).putExtra(BluetoothDevice.EXTRA_NAME, logger.name))
            adapter.cancelDiscovery()
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        }
    }
}
