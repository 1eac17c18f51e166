package com.gallavel.aloneatwar2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
