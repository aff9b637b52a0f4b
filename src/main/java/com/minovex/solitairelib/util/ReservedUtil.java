package com.minovex.solitairelib.util;

/**
 * Final class that declares no fields, constructors or methods.
 */
public final class ReservedUtil {
}
