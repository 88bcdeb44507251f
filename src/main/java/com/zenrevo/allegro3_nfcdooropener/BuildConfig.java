package com.zenrevo.allegro3_nfcdooropener;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
