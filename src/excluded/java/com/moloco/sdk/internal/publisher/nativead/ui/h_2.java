/*
 * Holds a single Function5 over a BoxScope, a Boolean, a Function0 callback, a Composer and an
 * Integer, taken once from c_2.a_6.a() when the class loads; a() returns that same instance each
 * time.
 */
package com.moloco.sdk.internal.publisher.nativead.ui;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function5;

import org.jetbrains.annotations.NotNull;

public final class h_2 {
    @NotNull
    public static final Function5<BoxScope, Boolean, Function0<Unit>, Composer, Integer, Unit> a = c_2.a_6.a();

    @NotNull
    public static final Function5<BoxScope, Boolean, Function0<Unit>, Composer, Integer, Unit> a() {
        return a;
    }
}
