/*
 * Performs one blocking HTTP GET with a 40-second connect timeout and a 35-second read timeout,
 * and returns the body with a "\n" after every line. It returns "error" on any IOException, which
 * HttpURLConnection also throws for 4xx and 5xx status codes, and null if no input stream is
 * returned. The connection and reader are released in finally, so the caller must not run this on
 * the main thread.
 */
package com.synolix.tvstreamingpro.Util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
        public String fetchText(String theUrl) {
            String response = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(theUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(35000);
                urlConnection.setConnectTimeout(40000);
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                while ((inputLine = reader.readLine()) != null) buffer.append(inputLine + "\n");
                if (buffer.length() == 0) {
                    Log.d("------", "buffer.length() == 0");
                }
                response = buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("------", "IOException e");
                response = "error";
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.d("------", "final IOException e");
                    }
                }
            }
            return response;
        }


}
