/*
 * Hands the newest stored preview frame to a consumer. pollFrame blocks on the frameAvailable
 * semaphore, then takes latestFrame under lock and clears it, so each stored frame is returned at
 * most once. Setting released makes a waiting consumer get null once a permit arrives.
 */
package app.camera.camera2;

import android.graphics.Point;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class FrameQueue {
    public static FrameQueue instance = null;
    public final ConcurrentLinkedQueue<byte[]> frameQueue = new ConcurrentLinkedQueue();
    public final ReentrantLock lock = new ReentrantLock();
    public final Semaphore frameAvailable = new Semaphore(0);
    public boolean released = false;
    public byte[] latestFrame = null;
    public final Point previewSize = new Point();

    public static FrameQueue getInstance() {
        if (instance == null) {
            instance = new FrameQueue();
        }

        return instance;
    }


    /**
     * Returns null when interrupted, once released is set, or when a permit arrives but
     * latestFrame has already been taken.
     */
    public byte[] pollFrame() {
        try {
            this.frameAvailable.acquire();
        } catch (InterruptedException e) {
            Log.v("FrameQueue", "FQ: frame aquire interrupted");
            return null;
        }

        if (this.released) {
            return null;
        } else {
            this.lock.lock();

            byte[] frame;
            try {
                frame = this.latestFrame;
                this.latestFrame = null;
            } finally {
                this.lock.unlock();
            }

            return frame;

        }
    }
}
