/*
 * Reads and writes text files in the app's folder in external storage, named after the app ID, and
 * fetches text over HTTP. The write, read and fetch methods catch their own exceptions, log them
 * and report failure as false or null instead of throwing. FileManager unpacks downloaded zips
 * under getWriteablePath.
 */
package com.belrator.utils;

import android.util.Log;

import com.belrator.AppController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {

    public static String getWriteablePath() {
        // The folder is created on every call if it is missing, so callers can write into the
        // returned path straight away.
        AppController app = AppController.getInstance();
        File dir = new File(app.getExternalFilesDir(null), String.valueOf(app.getAppID()));
        dir.mkdirs(); // make sure dir exists
        return dir.toString();
    }

    public static boolean writeLocalFile(String path, String data) {

        boolean res = false;

        try {
            // Passing false truncates any existing file rather than appending, so afterwards it
            // holds exactly data.
            FileWriter writer = new FileWriter(path, false);
            writer.append(data);
            writer.close();
            res = true;
        } catch(Exception e) {
            Log.e("GM", "Exception: " + e.getMessage());
        }

        return res;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a folder must be empty before it can be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }

    public static String getLocalFile(String path) {

        String res = null;

        try {
            StringBuilder text = new StringBuilder();
            File fl = new File(path);

            BufferedReader br = new BufferedReader(new FileReader(fl));

            String line = null;
            // readLine drops line endings, so each line gets '\n' back: "a\r\nb" becomes "a\nb\n".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            br.close();

            res = text.toString();
        } catch (IOException ex) {
            Log.e("GM", "Exception: " + ex.getMessage());
        }

        return res;
    }

    public static String getRemoteFile(String url) {

        String res = null;

        HttpURLConnection c = null;

        try {
            URL u = new URL(url);

            int timeout = 30000; // 30 seconds

            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            int status = c.getResponseCode();

            // Only 200 and 201 bodies are read; any other status, or a 30-second connect or read
            // timeout, leaves res null.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    res = sb.toString();
                    break;
            }

        } catch (Exception ex) {
            Log.e("GM", "Exception: " + ex.getMessage());
        } finally {
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ex) {
                    Log.e("GM", "Exception: " + ex.getMessage());
                }
            }
        }

        return res;
    }
}
