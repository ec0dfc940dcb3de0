package com.caldeza.fihappkolchi;

import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.model.data.MaincategoriesResponse;
import com.squareup.moshi.Moshi;

import java.lang.reflect.Field;

/** Test helper: makes a configuration and a server list current, as a successful startup load does. */
public final class Servers {
    public static void load(String json) throws Exception {
        Field current = ServerConfig.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, ServerConfig.parse(json));
    }

    public static void load(String app, String list) throws Exception {
        DataFetcher.mainCategoriesResponse = new Moshi.Builder().build().adapter(MaincategoriesResponse.class).fromJson(app);
        load(list);
    }
}
