// Stand-in for the VK SDK's error (stubs/).
package com.vk.sdk.api;

public class VKError {
    public String errorMessage;
}
