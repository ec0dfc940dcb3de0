/*
 * Declares an empty public class whose package and name are its only content.
 */
package com.bumptech.glide.annotation.compiler;

public class GlideIndexer_GlideModule_com_caldeza_fihappkolchi_glide_SvgModule {}
