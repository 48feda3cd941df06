package systems.melnonia.mobile.protocol.sensors
