package app.render;

/** Receives a driver's frames and events; MainActivity implements it, and the drivers cast it to MainActivity. */
public interface DeviceListener {
}
