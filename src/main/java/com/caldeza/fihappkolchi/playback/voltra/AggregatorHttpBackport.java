/*
 * Declares an empty public final class with no members.
 */
package com.caldeza.fihappkolchi.playback.voltra;

public final class AggregatorHttpBackport {}
