package com.zalvera.nativeservices.glcheck;

/**
 * Reads the GPU's Vulkan properties through the project's native library (src/main/c).
 */
public final class VulkanCheck {
    static {
        System.loadLibrary("vulkancheck");
    }

    private VulkanCheck() {
    }

    /**
     * Throws when there is no Vulkan loader, instance or device.
     */
    public static native VulkanInfo getInfo();
}
