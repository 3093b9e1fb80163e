/*
 * Saves and loads one text string in a private file in the app's internal storage, logging any
 * exception instead of throwing it.
 */
package me.draridor.chopsticks.logger;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Loggerio {

    private String filename;
    private Context context;

    public Loggerio(Context context, String filename) {
        this.filename = filename;
        this.context = context;
    }

    public void writeData(String input) {
        try {
            // MODE_PRIVATE without append replaces the file, so each write discards the earlier
            // content.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            try {
                writer.write(input);
            } finally {
                // Closing in finally flushes the buffered text and releases the stream even if the
                // write fails.
                writer.close();
            }
        } catch (Exception ex) {
            Log.e(Loggerio.class.getSimpleName(), ex.toString());
        }
    }

    public String readData() {
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = input.readLine()) != null) {
                // Every line gets a newline, so the result ends with one even if the file did not.
                buffer.append(line + "\n");
            }
            return buffer.toString();
        } catch (Exception ex) {
            Log.e(Loggerio.class.getSimpleName(), ex.toString());
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception ex) {
                Log.e(Loggerio.class.getSimpleName(), ex.toString());
            }
        }

        // This is reached only after an exception, such as a missing file, so callers must handle
        // null.
        return null;
    }
}
