/*
 * Reads a URL to its end in 8 KB chunks and adds each chunk's byte count to the static
 * SpeedTester.bytesReceived. It locks on SpeedTester.class, so several workers running on their
 * own threads add to one total without losing updates.
 */
package com.synolix.tvstreamingpro.SpeedTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the URL to its end once, adding every byte read to SpeedTester.bytesReceived. A failed
 * download only stops early, so the bytes read until then still count.
 */
public class DownloadWorker implements Runnable {

    private final URL url;

    public DownloadWorker(URL url) {
        this.url = url;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = url.openStream();
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Four workers add to the one shared count.
                    synchronized (SpeedTester.class) {
                        SpeedTester.bytesReceived += read;
                    }
                }
            } finally {
                // Closing in finally releases the stream even when a read throws.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
