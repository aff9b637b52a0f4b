package com.minovex.learnings.core.data;

/**
 * Creative types as the render factory maps key them.
 */
public class CreativeType {
    public static final int UNKNOWN = 0;
    public static final int SINGLE_PIC = 1;

    /**
     * "SINGLE_PIC" is 1; any other type is UNKNOWN, which has no render factory.
     */
    public static int converCType(String type) {
        return "SINGLE_PIC".equals(type) ? SINGLE_PIC : UNKNOWN;
    }
}
