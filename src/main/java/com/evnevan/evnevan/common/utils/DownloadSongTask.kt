/*
 * Downloads one file over HTTP on a background thread and writes it to a local path while a
 * progress dialog is shown. execute takes the URL first and the destination path second;
 * doInBackground returns null on success or an error text otherwise. onPostExecute reads that
 * value to choose between an error dialog and the success callback. Cancelling the dialog stops
 * the task, deletes the partial file and reports failure, so the listener hears about each
 * outcome.
 */
package com.evnevan.evnevan.common.utils

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.util.Log

import com.evnevan.evnevan.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Controls download song process.
 */
class DownloadSongTask(val context: WeakReference<Context>, private val onSongDownloadListener: OnSongDownloadListener?) : AsyncTask<String, Int, String>() {

    interface OnSongDownloadListener {
        fun onSongDownload()
        fun onSongDownloadFailure()
    }

    /**
     * Kept from the second parameter so the cancel handler, which runs on the UI thread, can
     * delete the partial file.
     */
    private var outputFile: String? = null
    /**
     * Assigned only in onPreExecute, and only when the context is still held.
     */
    private lateinit var progressDialog: ProgressDialog

    override fun doInBackground(vararg params: String): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(params[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.responseCode + " " + connection.responseMessage
            }
            // this will be useful to display download percentage might be -1: server didn't report the length
            val fileLength = connection.contentLength

            // download the file
            outputFile = params[1]
            input = connection.inputStream
            output = FileOutputStream(outputFile)
            // Copies in 4 KB chunks, so memory use stays the same whatever the file size.
            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            do {
                count = input.read(data)


                // read returns -1 at end of stream, which is the loop's only normal exit.
                if (count == -1) break
                // allow canceling with back button
                if (isCancelled) {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this
                    // null is never read as success.
                    return null
                }
                total += count.toLong()
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // Percent of bytes so far: 2048 of 8192 gives 2048*100/8192 = 25. The Long
                    // total keeps the multiply from overflowing on large files.
                    publishProgress((total * 100 / fileLength).toInt())
                }
                output.write(data, 0, count)
            } while (true)
        } catch (e: Exception) {
            // Any failure, such as a bad URL or a network or file error, becomes the result text,
            // which onPostExecute treats as an error.
            return e.toString()
        } finally {
            // The stream closes come first, each in its own try, so one failed close does not skip
            // the other or the disconnect.
            try {
                if (output != null)
                    output.close()
            } catch (ignored: IOException) {
            }

            try {
                if (input != null)
                    input.close()
            } catch (ignored: IOException) {
            }

            connection?.disconnect()
        }
        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()
        if (context.get() != null) {
            progressDialog = ProgressDialog(context.get())
            progressDialog.setMessage(context.get()?.getString(R.string.muxer_download_music_track))
            // Stays indeterminate until the first progress update; when the server sends no
            // length, no update is published and it never changes.
            progressDialog.isIndeterminate = true
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setCancelable(true)
            // Runs when the user backs out of the dialog; cancel(true) also interrupts the worker
            // thread so a blocked read can stop.
            progressDialog.setOnCancelListener {
                // stop the download and remove the partial file
                cancel(true)
                if (outputFile != null && File(outputFile).exists())
                    File(outputFile).delete()
                onSongDownloadListener?.onSongDownloadFailure()
            }
            progressDialog.show()
        }
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)
        // if we get here, length is known, now set indeterminate to false
        progressDialog.isIndeterminate = false
        progressDialog.max = 100
        // A null progress value is shown as 0.
        progressDialog.progress = if (progress[0] != null) progress[0]!! else 0
    }

    override fun onPostExecute(result: String?) {
        progressDialog.dismiss()

        if (context.get() != null) {
            // A non-null result is the error text from doInBackground; null means the whole body
            // was written.
            if (result != null) {
                AlertDialog.Builder(context.get())
                    .setMessage(context.get()?.getString(R.string.muxer_download_music_track_error))
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        dialog.dismiss()
                        // Failure is reported only after the user dismisses the alert, not when it
                        // appears.
                        onSongDownloadListener?.onSongDownloadFailure()
                    }
                    .show()
                Log.d("Download error: ", result)

            } else {
                Log.d("File downloaded", "success download")
                onSongDownloadListener?.onSongDownload()
            }
        }
    }
}
