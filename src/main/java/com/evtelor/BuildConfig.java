package com.evtelor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
