package net.solvolin.sweet_baked_pie.AVR_programmer;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
