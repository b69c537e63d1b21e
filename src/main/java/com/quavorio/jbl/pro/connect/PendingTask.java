package com.quavorio.jbl.pro.connect;

/**
 * Holds one queued GATT operation: the type names the operation, and the other fields carry its
 * arguments.
 */
public class PendingTask {

    public enum TaskType {
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_DESCRIPTOR,
        REQUEST_MTU,
        READ_RSSI,
        UNKNOWN_TASK};
    public TaskType type = TaskType.UNKNOWN_TASK;

    public GattEntry entry = null;
    public byte[] value = null;
    public int writeType = 0;
    public int mtu = 0;
}
