/*
 * A started service that reports a widget's size as one pixel event on a background thread. The
 * static lock and flag are shared by all instances, so only one worker thread runs at a time.
 * Starts that arrive while it runs only update lastStartId, and their extras are ignored. The
 * worker waits ten seconds, resolves a per-widget unique id, sends the size event, then clears the
 * flag and calls stopSelf with the latest start id.
 */
package com.garlerio.android.weatherwidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garlerio.access.apps.brain.pixel.BrainPixelService;
import com.garlerio.android.weatherwidget.pixel.BrainPixelServiceFactory;
import com.garlerio.android.weatherwidget.pixel.PixelEventHelper;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;

import java.util.UUID;

public class BrainPixelResizeEventService extends Service implements Runnable {

    private static final String TAG = "BrainPixelResizeEventService";

    private static final boolean DEBUG = true;

    private static final Object sLock = new Object();
    /**
     * Guarded by sLock; it is true from thread start until the worker finishes.
     */
    private static boolean sBrainPixelResizeThreadRunning = false;

    private int widgetId;
    private String widgetSize = null;
    /**
     * Holds the latest start id, so stopSelf(lastStartId) stops the service only if no newer start
     * came in after it.
     */
    private int lastStartId;
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        synchronized (sLock) {
            lastStartId = startId;
            if (sBrainPixelResizeThreadRunning == false) {
                if (intent != null && intent.getExtras() != null) {
                    this.widgetSize = intent.getExtras().getString("widgetSize");
                    this.widgetId = intent.getExtras().getInt("widgetID");
                } else {
                    // Missing extras give an empty size and widget id -1, which later selects the
                    // "unknownId" path.
                    this.widgetSize = "";
                    this.widgetId = -1;
                }
                sBrainPixelResizeThreadRunning = true;
                new Thread(this).start();
            }
        }

        // START_NOT_STICKY: if the process is killed, the platform does not restart the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void run() {

        if (DEBUG)
            Log.d(TAG, "Processing thread started");
        sendBrainPixelForResizingAction(this);
        // Cleared under sLock together with stopSelf(lastStartId), as in UpdateForcastService.
        synchronized (sLock) {
            sBrainPixelResizeThreadRunning = false;
            stopSelf(lastStartId);
        }
    }

    public void sendBrainPixelForResizingAction(final Context context) {

        if (DEBUG)
            Log.d(TAG, "sendBrainPixelForResizingAction started");
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ie) {
            // An interruption ends the wait early, restores the interrupt flag, and the event is
            // still sent.
            Thread.currentThread().interrupt();
        }
        String brainpixelUniqueId;
        if (this.widgetId == -1) {
            brainpixelUniqueId = "unknownId";
        } else {
            brainpixelUniqueId = SharedPrefUtil.getBrainPixelUniqueId(this, widgetId);
        }

        // Reached only for a real widget id with no stored id. The new UUID is saved so later
        // events for that widget reuse it.
        if (brainpixelUniqueId == null) {
            brainpixelUniqueId = UUID.randomUUID().toString();

            SharedPrefUtil.putBrainPixelUniqueId(this, widgetId, brainpixelUniqueId);
        }
        BrainPixelService pixelService = BrainPixelServiceFactory.createPixelServiceWithUniqueId(context, brainpixelUniqueId);
        pixelService.addAndPushEvent(PixelEventHelper.createWidgetSizeEvent(widgetSize));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
