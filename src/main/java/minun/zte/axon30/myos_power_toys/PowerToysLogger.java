package minun.zte.axon30.myos_power_toys;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide logger: every line goes to Android's log, and once initialized also to a log file
 * in the app's files directory.
 */
public class PowerToysLogger {
    private static final String TAG = "PowerToys";
    private static final String LOG_FILE_NAME = "power_toys.log";

    /**
     * The one instance, the same object that getInstance returns.
     */
    public static final PowerToysLogger L = new PowerToysLogger();

    private File logFile;

    public static PowerToysLogger getInstance() {
        return L;
    }

    /**
     * From now on each line is also appended, with its time and level, to the log file.
     */
    public void initialize(Context context) {
        synchronized (this) {
            logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        }
    }

    public void info(String message) {
        Log.i(TAG, message);
        writeLine("INFO", message);
    }

    public void warn(String message) {
        Log.w(TAG, message);
        writeLine("WARN", message);
    }

    public void error(String message) {
        Log.e(TAG, message);
        writeLine("ERROR", message);
    }

    public void error(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        writeLine("ERROR", stackTrace.toString());
    }

    /**
     * A failure to write the file is only reported to Android's log, never to the caller.
     */
    private synchronized void writeLine(String level, String message) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        String line = time + " " + level + " " + message + "\n";
        try (FileOutputStream outputStream = new FileOutputStream(logFile, true)) {
            outputStream.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Failed to write log file", e);
        }
    }
}
