package com.zenraria.sholawatmohamedtarek;

import android.os.AsyncTask;

import java.io.File;

/**
 * DeleteFileTask deletes files off the main thread and reports the outcome on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * DeleteCallback receives the outcome of a DeleteFileTask.
     */
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // The result is true only when every file was deleted here
        boolean result = true;
        for (String path : paths) {
            result = new File(path).delete() && result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        this.callback.onDeleteFinished(result);
    }
}
