package com.garlerio.android.weatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Lets the app's background threads and the main looper run, as the phone does, and finds its dialogs. */
public final class Host {
  /** The open dialog that is not a progress dialog, if any. */
  public static AlertDialog openDialog() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // ProgressDialog extends AlertDialog, so it is excluded to find the dialog that waits for an
      // answer.
      if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  /** Runs the main looper while the background threads work, for at most 20 s. */
  public static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    // Polls every 20 ms. On timeout it returns without failing, so the caller's assertion reports
    // what went wrong.
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early, also without failing.
        return;
      }
    }
    // One last idle runs work posted after the condition became true.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
