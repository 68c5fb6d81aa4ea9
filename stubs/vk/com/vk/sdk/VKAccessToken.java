// Stand-in for the VK SDK's access token (stubs/): the scope that a sign-in granted.
package com.vk.sdk;

import java.util.Arrays;
import java.util.List;

public class VKAccessToken {
    public final List<String> scope;

    VKAccessToken(String... scope) {
        this.scope = Arrays.asList(scope);
    }
}
