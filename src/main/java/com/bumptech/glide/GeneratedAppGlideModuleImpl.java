/*
 * Glide's glue for this app, which Glide looks up by this name: it applies AppGlideModuleImpl's
 * options, registers SvgModule's and AppGlideModuleImpl's components, and makes Glide.with(...)
 * hand out GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.caldeza.fihappkolchi.glide.AppGlideModuleImpl;
import com.caldeza.fihappkolchi.glide.GlideRequests;
import com.caldeza.fihappkolchi.glide.SvgModule;

import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * A single instance backs both applyOptions and registerComponents, so the app module's
     * options and its components come from the same object.
     */
    private final AppGlideModuleImpl appGlideModule = new AppGlideModuleImpl();

    /**
     * The context is not used; construction does no work beyond creating the app module field.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // SvgModule runs first, and its bitmap decoder is prepended to the bitmap bucket, so SVG
        // input is tried ahead of the decoders already there; AppGlideModuleImpl's registrations
        // then run after it on the same registry.
        new SvgModule().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false keeps Glide from reading modules declared in the manifest, so only the
        // modules called here take part.
        return false;
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no library module.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference matches the factory's parameters, so each RequestManager Glide
        // builds is created as a GlideRequests.
        return GlideRequests::new;
    }
}
