package com.pellaro.aoaoa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
