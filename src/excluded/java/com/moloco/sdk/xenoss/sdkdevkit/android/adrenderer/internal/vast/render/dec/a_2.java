/*
 * Declares a type extending both e_2 and k_2 that exposes a(), which returns an h_2 of b_2 values,
 * and a no-argument s().
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import aj.h_2;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.k_2;

import org.jetbrains.annotations.NotNull;

public interface a_2 extends e_2, k_2 {
    @NotNull
    h_2<com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.b_2> a();

    void s();
}
