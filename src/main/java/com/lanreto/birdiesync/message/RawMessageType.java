/*
 * Raw message kinds. The subclasses compare type codes with these ordinals, so GET_SOURCE_VERSION
 * is 4, SET_REGISTRATION is 5, and reordering changes them.
 */
package com.lanreto.birdiesync.message;

public enum RawMessageType {
    RAW_MESSAGE_TYPE_READ_DEVICE_INFORMATION,
    RAW_MESSAGE_TYPE_GET_INFORMATION,
    RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION,
    RAW_MESSAGE_TYPE_MANAGE,
    RAW_MESSAGE_TYPE_GET_SOURCE_VERSION,
    RAW_MESSAGE_TYPE_SET_REGISTRATION
}
