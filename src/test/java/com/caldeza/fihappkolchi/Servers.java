package com.caldeza.fihappkolchi;

import com.caldeza.fihappkolchi.config.ServerConfig;

import java.lang.reflect.Field;

/** Test helper: makes a server list current, as a successful startup load does. */
public final class Servers {
    public static void load(String json) throws Exception {
        Field current = ServerConfig.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, ServerConfig.parse(json));
    }
}
