package jp.valnofen.HashiriyaMeter2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
