/*
 * Measures download throughput for one URL on its own thread. run resets the shared byte count,
 * starts four DownloadWorker jobs on a fixed pool, and polls every 100 ms until the pool ends,
 * then turns bytes and time into kilobits per second. getCurrentSpeed can be polled during the
 * test, and isFinished tells when getFinalSpeed holds the result.
 */
package com.synolix.tvstreamingpro.SpeedTest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTester extends Thread {
    public String url = "";
    /**
     * Static, so every SpeedTester shares one count; run sets it to zero at the start of each
     * test.
     */
    static int bytesReceived;
    long startTime;
    double totalSeconds = 0;
    volatile boolean finished = false;
    double elapsedSeconds = 0;
    double finalSpeed = 0;

    /**
     * Rounds half up through BigDecimal; NaN or infinite input, which BigDecimal rejects, returns
     * 0. Example: 3.125 to 2 places gives 3.13.
     */
    private double roundTo(double input, int places) {

        // validate number of places
        if (places < 0) {
            throw new IllegalArgumentException();
        } else {

            BigDecimal bd;
            try {
                bd = new BigDecimal(input);
            } catch (Exception e) {
                return 0;
            }
            //use our places here
            bd = bd.setScale(places, RoundingMode.HALF_UP);

            return bd.doubleValue();
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public double getCurrentSpeed() {
        BigDecimal speed;
        try {
            speed = new BigDecimal(bytesReceived);
        } catch (Exception e) {
            return 0;
        }
        double currentSpeed = 0;
        if (speed.intValue() >= 0) {
            // Example: 500000 bytes after 2.0 s gives 500000 / 1000 * 8 / 2 = 2000. At the very
            // start elapsed is 0, and the NaN or infinity becomes 0 in roundTo.
            elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000.0;
            currentSpeed = bytesReceived / 1000.0 * 8 / elapsedSeconds;
            currentSpeed = roundTo(currentSpeed, 2);
        }
        return currentSpeed;
    }

    public double getFinalSpeed() {
        return roundTo(this.finalSpeed, 2);
    }

    /**
     * Constructor.
     */
    public SpeedTester(String url) {
        this.url = url;
    }

    @Override
    public void run() {

        try {
            URL url = new URL(this.url);
            bytesReceived = 0;

            startTime = System.currentTimeMillis();

            int threadCount = 4;
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);

            // spawn threads to download resource
            for (int i = 0; i < threadCount; i++) {
                executor.execute(new DownloadWorker(url));
            }

            // wait until all threads are finish
            executor.shutdown();
            while (!executor.isTerminated()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            totalSeconds = (System.currentTimeMillis() - startTime) / 1000.0;

            this.finalSpeed = bytesReceived / 1000.0 * 8 / totalSeconds;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so isFinished turns true even when an exception ends the test early;
        // finalSpeed then keeps its earlier value.
        finished = true;
    }
}
