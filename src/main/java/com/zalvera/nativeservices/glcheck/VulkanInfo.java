package com.zalvera.nativeservices.glcheck;

/**
 * The properties of the first Vulkan physical device; built by the native library.
 */
public class VulkanInfo {
    public final long deviceId;
    public final long vendorId;
    public final long driverVersion;
    public final String deviceName;

    public VulkanInfo(long deviceId, long vendorId, long driverVersion, String deviceName) {
        this.deviceId = deviceId;
        this.vendorId = vendorId;
        this.driverVersion = driverVersion;
        this.deviceName = deviceName;
    }
}
