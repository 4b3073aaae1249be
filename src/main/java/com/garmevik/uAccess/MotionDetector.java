package com.garmevik.uAccess;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.garmevik.util.Logger;

import java.util.List;

/**
 * Listens to the first accelerometer and wakes one thread waiting on the shared monitor when the
 * acceleration magnitude exceeds the threshold.
 */
public class MotionDetector
    extends Thread
    implements SensorEventListener
{
    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    private double threshold;
    private List sensors  = null;
    private double forceG;
    private Object lock = null;
    private volatile Looper looper = null;
    private volatile boolean quit = false;

    public double getForce()
    {
        return(forceG);
    }

    /**
     * If the sensor list is empty, run() registers nothing and returns at once.
     */
    public MotionDetector(SensorManager manager, Object monitor, double activityThreshold)
    {
        sensorManager = manager;
        sensors  = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        threshold = activityThreshold;
        lock = monitor;
        forceG = 0;
    }

    // Ends the sensor event loop started in run(), or, before it has started, makes run() end it
    // at once.
    public void shutdown()
    {
        quit = true;
        if (looper != null) {
            looper.quit();
        }
    }

    @Override
    public void run() {
        Logger.logThreadId();
        Thread.currentThread().setName("Motion Detection Listener");

        if(sensors.size() > 0)
        {
            // Looper.loop() blocks this thread until shutdown() quits the looper. Only then is the
            // listener unregistered below.
            accelerometer = (Sensor) sensors.get(0);

            // Create a new handler for the current thread
            Looper.prepare();

            // Get and save a reference to the new looper
            looper = Looper.myLooper();
            if (quit)
                looper.quit();

            // register for sensor events
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            // Run the looper...will block until we are done
            Looper.loop();
        }

        // Clean up when we're done
        sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Magnitude in units of g: a device lying still reads about (0, 0, 9.81) m/s², which gives
     * 1.0. Only values above threshold signal the monitor, and nothing is signalled when lock is
     * null.
     */
    public void onSensorChanged(SensorEvent event) {
        // convert to Gs and get magnitude
        forceG  = Math.pow(event.values[0] / SensorManager.GRAVITY_EARTH, 2);
        forceG += Math.pow(event.values[1] / SensorManager.GRAVITY_EARTH, 2);
        forceG += Math.pow(event.values[2] / SensorManager.GRAVITY_EARTH, 2);
        forceG  = Math.sqrt(forceG);

        // Show computed force when it gets reasonably interesting.
        if (forceG >= 1.1)
        {
            Logger.info("Motion", "    Force: ", Double.toString(forceG), " G");
        }

        if (forceG > threshold)
        {
            if (lock != null)
            {
                synchronized(lock)
                {
                    lock.notify();
                }
            }
        }
    }
}
