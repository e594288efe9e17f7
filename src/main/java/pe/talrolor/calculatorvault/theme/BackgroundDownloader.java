/*
 * Downloads one file from a URL into the BackGround folder under the app's private files directory
 * while a non-cancelable progress dialog shows the percentage, then tells a listener whether it
 * worked. startDownload runs a raw-typed AsyncTask whose typed helper methods are reached through
 * the generic overrides: doInBackground calls download, onProgressUpdate calls updateProgress, and
 * onPostExecute calls handleResult. The dialog is created in onPreExecute on the UI thread and
 * dismissed before the listener is called.
 */
package pe.talrolor.calculatorvault.theme;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import pe.talrolor.calculatorvault.R;

public class BackgroundDownloader {
    public interface DownloadListener{
        void onSuccess();
        void onFailure();
    }

    Activity activity;
    DownloadListener listener;

    public BackgroundDownloader(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startDownload(String url) {
        // Each call starts a new task with its own dialog; the activity and listener are shared by
        // all of them.
        new DownloadTask(url).execute(new Void[0]);
    }

    class DownloadTask extends AsyncTask {
        Dialog progressDialog;
        TextView progressText;

        private final String url;

        DownloadTask(String url) {
            this.url = url;
        }

        protected Boolean download(Void... params) {
            int count;
            long total = 0;
            // The BackGround folder is not created here, so it must already exist for the output
            // stream to open.
            String targetPath = activity.getFilesDir() + "/BackGround";
            InputStream input = null;
            OutputStream output = null;
            try {
                URL downloadUrl = new URL(url);
                // This connection is used to read the length; the data itself is read through a
                // second stream from openStream().
                URLConnection connection = downloadUrl.openConnection();
                connection.connect();
                // This is -1 when the server sends no length; then no percentage is shown.
                int fileLength = connection.getContentLength();

                input = new BufferedInputStream(downloadUrl.openStream(), 8192);
                // The file name is the last path segment of the URL, taken through File.getName();
                // for example ".../img/sky.jpg" is saved as BackGround/sky.jpg.
                output = new FileOutputStream(new File(targetPath + "/" + new File(url).getName()));

                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    // The percentage is total*100/fileLength in long arithmetic, so 51200 of
                    // 204800 bytes gives 25.
                    total += count;
                    // progress is passed as a String[] so onProgressUpdate can cast it back
                    if (fileLength > 0)
                        publishProgress(new String[]{"" + (int) ((total * 100) / fileLength)});
                    output.write(data, 0, count);
                }
                output.flush();
                // On an exception both streams are closed, the partial file is deleted and false
                // is returned.
                output.close();
                input.close();

                return true;

            } catch (Exception e) {
                try {
                    if (input != null) input.close();
                    if (output != null) {
                        output.close();
                        new File(targetPath + "/" + new File(url).getName()).delete();
                    }
                } catch (Exception ignore) {
                }
            }

            return false;
        }


        protected void handleResult(Boolean result) {
            try {
                // Any exception here, including one thrown by the listener, is swallowed.
                progressDialog.dismiss();
                if(result){
                    listener.onSuccess();
                }else {
                    listener.onFailure();
                }
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }

        protected void updateProgress(String... progress) {
            Log.d("mm", progress[0]);
            // Runs on the UI thread, so the dialog text can be set directly.
            progressText.setText(progress[0] + "%");
            super.onProgressUpdate(progress);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The task is raw-typed, so the Void[] from startDownload arrives as Object[] and is
            // cast back.
            return download((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(activity, R.style.MyAlertDialogStyle);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.download_progress_dialog, null);
            progressText = (TextView) dialogView.findViewById(R.id.tvDownloading);
            progressDialog.setContentView(dialogView);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }
}
