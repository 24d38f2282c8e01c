package com.belrator.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A serial queue: the head is the active file and only one downloads at a time. Each file is
 * fetched, unpacked as a zip under the writable path plus its base path, then the next one starts.
 */
public class FileManager {
    private ArrayList<FileInterface> _downloadQueue = null;

    private FileInterface _fileDownloading;
    private AsyncTask<Void, Integer, Void> _asyncTask = null;

    public FileManager() {
        _downloadQueue = new ArrayList<>();
    }

    /**
     * Starts only when idle. Otherwise the file waits behind the current head.
     */
    public void addDownload(FileInterface file) {
        _downloadQueue.add(file);

        // start if not downloading yet
        if (_fileDownloading == null) {
            download(_downloadQueue.get(0));
        }
    }

    public void removeDownload(FileInterface file) {
        _downloadQueue.remove(file);
        // Removing the active file makes stop() send it onFileDownloadCancel before the next head
        // starts.
        if (file == _fileDownloading) {
            stop();

            // there is still more downloads
            if (_downloadQueue.size() > 0) {
                download(_downloadQueue.get(0));
            }
        }
    }

    public void removeAllDownloads() {
        // clear queue
        _downloadQueue.clear();

        // stop whatever its downloading
        stop();
    }

    /**
     * stop() first, so any running task is cancelled and its file gets onFileDownloadCancel.
     */
    private void download(final FileInterface file) {
        // stop just in case
        stop();

        // reference current file
        _fileDownloading = file;

        // create async task
        _asyncTask = new AsyncTask<Void, Integer, Void>() {

            private boolean _success = false;
            private Handler _handler = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // handler for posting callbacks to the main thread, whichever thread started this
                _handler = new Handler(Looper.getMainLooper());
            }

            protected Void doInBackground(Void... params){

                // download file
                try {
                    Log.d("GM", "source url " + file.getSourceURL());

                    URL url = new URL(file.getSourceURL());
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int lengthOfFile = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // the path to which your file will be downloaded
                    File outputFile = new File(file.getDestinationPath());
                    OutputStream output = new FileOutputStream(outputFile);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while (!isCancelled() && (count=input.read(data)) != -1) {
                        total +=count;

                        // publishing the progress.... (unknown when the server sends no length)
                        // Calculate progress
                        if (lengthOfFile > 0) {
                            long progress = total * 100L / lengthOfFile;
                            publishProgress((int)progress);
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();

                    // a stopped download is neither unpacked nor reported
                    if (isCancelled()) {
                        return null;
                    }

                    // extract the downloaded zip
                    if (unpackZip(outputFile.toString(), file)) {
                        // delete zip file
                        outputFile.delete();
                    } else {
                        throw new IOException("Unable to extract " + outputFile);
                    }

                    // download complete
                    _success = true;

                } catch (final Exception ex) {
                    Log.e("GM", "downloadFile Error: " + ex.getMessage());
                    // Posted through the handler before complete(), unless the download was
                    // stopped. _success stays false, so complete() dequeues the file without
                    // onFileDownloadComplete.
                    if (!isCancelled()) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                file.onFileDownloadError(ex);
                            }
                        });
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {

                if (progress.length > 0) {

                    final Integer p = progress[0];

                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            file.onFileDownloadProgress(p/100.0f);
                        }
                    });
                }
            }

            // Not called for a cancelled task, so a stopped download never reaches complete().
            protected void onPostExecute(Void result){

                Log.d("GM", "downloadFile AsyncTask complete");

                // complete
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        complete(_success);
                    }
                });
            }
        };

        // start async task
        _asyncTask.execute();
    }

    /**
     * Returns false on any IOException. Entries already written are left in place.
     */
    private boolean unpackZip(String zipPath, final FileInterface file) {
        InputStream is;
        ZipInputStream zis;

        try {
            String filename;
            is = new FileInputStream(zipPath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // get destination path
            File destPath = new File(FileUtil.getWriteablePath(), file.getBasePath());
            // make sure output exists
            destPath.mkdirs();
            // get path as string
            String path = destPath.toString();

            Log.d("GM", "unpackZip output " + path);

            // extract each file from the zip
            while ((ze = zis.getNextEntry()) != null) {
                // entry name
                filename = ze.getName();

                // skip entries that would end up outside the destination folder
                if (!new File(path, filename).getCanonicalPath().startsWith(destPath.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + "/" + filename);
                    fmd.mkdirs();
                    continue;
                }

                // A zip need not list a file's folders as entries of their own
                new File(path, filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(path + "/" + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch(IOException ex) {
            // error extracting file
            ex.printStackTrace();
            Log.e("GM", ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Runs on the handler's thread. The file is dequeued whether it succeeded or not, and
     * onFileDownloadComplete fires only on success.
     */
    private void complete(boolean success) {

        if (_asyncTask != null) {
            _asyncTask = null;
        }

        if (_fileDownloading != null) {
            if (success) {
                _fileDownloading.onFileDownloadComplete();
            }

            // Removed before the next start, so the queue head is always the next file.
            _downloadQueue.remove(_fileDownloading);
            // clear current file
            _fileDownloading = null;
        }

        // there is still more downloads
        if (_downloadQueue.size() > 0) {
            download(_downloadQueue.get(0));
        }
    }

    private void stop() {

        if (_asyncTask != null) {
            // abort
            _asyncTask.cancel(true);
            _asyncTask = null;
        }

        if (_fileDownloading != null) {
            _fileDownloading.onFileDownloadCancel();
            _fileDownloading = null;
        }
    }
}
