package com.garlerio.android.weatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the app's background threads and the main looper run, as the phone does. */
public final class Host {
  public static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
