/*
 * Enumerates six device platform values, from DEVICE_NONE through DEVICE_UNKNOWN.
 */
package app.sync.core;

public enum DevicePlatform
{
   DEVICE_NONE,
   DEVICE_WINDOWS_MOBILE,
   DEVICE_IPHONE,
   DEVICE_ANDROID,
   DEVICE_WINDOWS,
   DEVICE_UNKNOWN
}
