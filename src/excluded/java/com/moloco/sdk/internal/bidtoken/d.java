/*
 * Creates one k0 instance from e1_2.b() when the class loads and returns that same instance from
 * every a() call.
 */
package com.moloco.sdk.internal.bidtoken;

import kotlinx.coroutines.e1_2;
import kotlinx.coroutines.k0;

import org.jetbrains.annotations.NotNull;

public final class d {
    @NotNull
    public static final k0 a = e1_2.b();

    public static final k0 a() {
        return a;
    }
}
