package com.minovex.adsdk.common;

/**
 * The ad networks: the name the config uses and the adapter class that serves it.
 */
public enum Platform {
    LEARNINGS("learnings", "com.minovex.adsdk.mediation.learnings.LearningsAdapter");

    public final String name;
    public final String adapterClassName;

    Platform(String name, String adapterClassName) {
        this.name = name;
        this.adapterClassName = adapterClassName;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for a name no Platform has.
     */
    public static Platform of(String name) {
        for (Platform platform : values()) {
            if (platform.name.equals(name)) {
                return platform;
            }
        }
        return null;
    }
}
