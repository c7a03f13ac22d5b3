package com.zenlavex.kepler;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
