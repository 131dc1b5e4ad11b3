/* Native side of com.zalvera.nativeservices.glcheck.VulkanCheck. */
#include <jni.h>
#include <vulkan/vulkan.h>

static jobject fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_com_zalvera_nativeservices_glcheck_VulkanCheck_getInfo(JNIEnv *env, jclass clazz) {
    VkApplicationInfo app = {VK_STRUCTURE_TYPE_APPLICATION_INFO};
    app.apiVersion = VK_API_VERSION_1_0;
    VkInstanceCreateInfo createInfo = {VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO};
    createInfo.pApplicationInfo = &app;
    VkInstance instance;
    if (vkCreateInstance(&createInfo, NULL, &instance) != VK_SUCCESS) {
        return fail(env, "Vulkan instance can't be created");
    }

    uint32_t count = 1;
    VkPhysicalDevice device;
    VkResult result = vkEnumeratePhysicalDevices(instance, &count, &device);
    if ((result != VK_SUCCESS && result != VK_INCOMPLETE) || count == 0) {
        vkDestroyInstance(instance, NULL);
        return fail(env, "No Vulkan device");
    }
    VkPhysicalDeviceProperties properties;
    vkGetPhysicalDeviceProperties(device, &properties);
    vkDestroyInstance(instance, NULL);

    jclass infoClass = (*env)->FindClass(env, "com/zalvera/nativeservices/glcheck/VulkanInfo");
    jmethodID constructor = (*env)->GetMethodID(env, infoClass, "<init>", "(JJJLjava/lang/String;)V");
    return (*env)->NewObject(env, infoClass, constructor, (jlong) properties.deviceID,
                             (jlong) properties.vendorID, (jlong) properties.driverVersion,
                             (*env)->NewStringUTF(env, properties.deviceName));
}
