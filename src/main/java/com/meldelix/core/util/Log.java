/*
 * Adds a log file in the app's cache directory alongside the system log. Each static level method
 * echoes to android.util.Log only when debug mode is on, then passes a level letter, tag and
 * message to the Logging singleton. The singleton starts one background HandlerThread on first use
 * and posts a LogWriter per entry. LogWriter appends one line to the file and starts a fresh file
 * first when the current one is stale. init must run first: until it does, CONTEXT is null, debug
 * mode is off, and calls write nothing anywhere.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Additional output destinations to the default logging mechanism, including a
 * log file in the application's cache directory.
 */
public class Log {

  /**
   * Right-aligns the tag in a 50-character column, so "Net" gets 47 leading spaces; longer tags
   * are not cut.
   */
  private static final String FORMATTED_TAG = "%50s";
  /**
   * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file last modified more than a day ago is stale.
   */
  private static final long RECYCLE_INTERVAL = 1L * 24L * 60L * 60L * 1000L;
  /**
   * 64 × 1024 = 65,536 bytes; a larger file is replaced before the next write.
   */
  private static final long MAX_LOG_SIZE = 64L * 1024L;
  private static final String CONSOLE_FILE = "zlog.log";
  
  /**
   * Read on each log call and again when each LogWriter runs, so both check for null separately.
   */
  static Context CONTEXT;
  private static boolean DEBUG_MODE = false;
  
  /**
   * Use initialization to hook up the context used for writing log files.
   * @param context
   */
  public static void init(Context context, boolean isDebugMode) {
    CONTEXT = context;
    DEBUG_MODE = isDebugMode;
  }
  
  /**
   * Returns null before init; otherwise it gives the cache-dir path joined to CONSOLE_FILE, which
   * is the same file that fileIsStale opens.
   */
  public static String pathToFile() {
    String path = null;
    if (CONTEXT != null) {
      path = new StringBuilder(CONTEXT.getCacheDir().getAbsolutePath())
              .append("/")
              .append(CONSOLE_FILE)
              .toString();
    }
    return path;
  }
  
  /**
   * The enum gives one shared instance; its synchronized methods all lock on INSTANCE, so callers
   * and the background thread take turns.
   */
  enum Logging {
    INSTANCE; 
    
    private static String LOG_TAG = "Logging";
    private static String LOG_THREAD_NAME = "ZLogHandler";
    
    /**
     * Created on the first fileIsStale call from that call's context and then reused. LogWriter
     * reads it only after calling fileIsStale.
     */
    private File mConsoleFile;
    private SimpleDateFormat mDateFormat;
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;
        
    /**
     * A missing file is never stale. An existing file is stale if it is older than a day or larger
     * than 64 KB: a 70,000-byte file written a minute ago qualifies.
     */
    final synchronized boolean fileIsStale(Context context, String fname) {
      if (mConsoleFile == null) {
        mConsoleFile = new File(context.getCacheDir(), fname);
      }
      return mConsoleFile.exists()
              && (((System.currentTimeMillis() - mConsoleFile.lastModified() > RECYCLE_INTERVAL)
              || mConsoleFile.length() > MAX_LOG_SIZE));
    }

    /**
     * The single SimpleDateFormat is shared, and the lock keeps two threads from formatting with
     * it at once. The pattern has no year.
     */
    final synchronized String formatDate(Date d) {
      if (mDateFormat == null) {
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
      }
      return mDateFormat.format(d);
    }
    
    public synchronized void log(String accum, String tag, String msg) {
      
      if (CONTEXT != null) {
        
        // make sure the background thread is running.
        if (mBackgroundHandler == null && mBackgroundThread == null) {
          try {
            // The thread field is set before start, so if start throws, the null-handler check
            // fails on every later call. No restart is tried, and entries are then dropped.
            mBackgroundThread = new HandlerThread(LOG_THREAD_NAME);
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
          } catch (IllegalThreadStateException e) {
            // the background thread could not be started; report it on the system log only.
            android.util.Log.e(LOG_TAG, e.getMessage());
          }
        }

        // don't try to write if we don't have a handler
        if (mBackgroundHandler != null) {
          // A one-letter level is padded to three characters ("w" becomes "W  "), the width of
          // "WTF", so the tag column lines up.
          String action = accum.length() == 1 ? accum + "  " : accum;
          action = action.toUpperCase();
          // post returns at once, and the one looper thread writes entries in posting order. The
          // timestamp is taken when the writer runs, not when log was called.
          mBackgroundHandler.post(new LogWriter(this, action, tag, msg));
        }
      }
    }

    /**
     * Appends one entry to the log file on the background thread, starting a
     * new file when the current one is stale.
     */
    private static class LogWriter implements Runnable {
      private final Logging mLogging;
      private final String mAction;
      private final String mTag;
      private final String mMessage;

      LogWriter(Logging logging, String action, String tag, String message) {
        mLogging = logging;
        mAction = action;
        mTag = tag;
        mMessage = message;
      }

      @Override
      public void run() {
        // The context is read fresh here.
        Context context = CONTEXT;
        if (context == null) {
          return;
        }
        // Deleting first makes the append below create a new, empty file.
        if (mLogging.fileIsStale(context, CONSOLE_FILE)) {
          mLogging.mConsoleFile.delete();
        }
        FileWriter writer = null;
        try {
          writer = new FileWriter(mLogging.mConsoleFile, true);
          // Produces the date, the level, the padded tag, ": " and the message, ending in a
          // newline.
          writer.write(mLogging.formatDate(new Date()) + " " + mAction + " "
              + String.format(FORMATTED_TAG, mTag) + ": " + mMessage + "\n");
        } catch (IOException e) {
          // String.valueOf turns a null exception message into the text "null".
          android.util.Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        } finally {
          if (writer != null) {
            try {
              writer.close();
            } catch (IOException e) {
              android.util.Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            }
          }
        }
      }
    }
  }
  
  public static void i(String tag, String msg) {
    if (DEBUG_MODE) {
      android.util.Log.i(tag, msg);
    }
    Logging.INSTANCE.log("i", tag, msg);
  }
  
  /**
   * Only the throwable's toString goes into the file after ", "; the stack trace goes only to the
   * system log, and only in debug mode.
   */
  public static void i(String tag, String msg, Throwable item) {
    if (DEBUG_MODE) {
      android.util.Log.i(tag, msg, item);
    }
    Logging.INSTANCE.log("i", tag, msg + ", " + item);
  }

  public static void w(String tag, String msg) {
    if (DEBUG_MODE) {
      android.util.Log.w(tag, msg);
    }
    Logging.INSTANCE.log("w", tag, msg);
  }

  public static void w(String tag, Throwable item) {
    if (DEBUG_MODE) {
      android.util.Log.w(tag, item);
    }
    Logging.INSTANCE.log("w", tag, item.toString());
  }
  
  public static void w(String tag, String msg, Throwable item) {
    if (DEBUG_MODE) {
      android.util.Log.w(tag, msg, item);
    }
    Logging.INSTANCE.log("w", tag, msg + ", " + item);
  }

  public static void d(String tag, String msg) {
    if (DEBUG_MODE) {
      android.util.Log.d(tag, msg);
    }
    Logging.INSTANCE.log("d", tag, msg);
  }

  public static void d(String tag, String msg, Throwable item) {
    if (DEBUG_MODE) {
      android.util.Log.d(tag, msg, item);
    }
    Logging.INSTANCE.log("d", tag, msg + ", " + item);
  }

  public static void e(String tag, String msg) {
    if (DEBUG_MODE) {
      android.util.Log.e(tag, msg);
    }
    Logging.INSTANCE.log("e", tag, msg);
  }
  
  public static void e(String tag, String msg, Throwable item) {
    if (DEBUG_MODE) {
      android.util.Log.e(tag, msg, item);
    }
    Logging.INSTANCE.log("e", tag, msg + ", " + item);
  }

  public static void v(String tag, String msg) {
    if (DEBUG_MODE) {
      android.util.Log.v(tag, msg);
    }
    Logging.INSTANCE.log("v", tag, msg);
  }
  
  public static void v(String tag, String msg, Throwable item) {
    if (DEBUG_MODE) {
      android.util.Log.v(tag, msg, item);
    }
    Logging.INSTANCE.log("v", tag, msg + ", " + item);
  }

  public static void wtf(String tag, String msg, Throwable tr) {
    // Below that API level this falls back to this class's e, so the file shows "E  " instead of
    // "WTF".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      Log.e(tag, msg, tr);
    } else {
      if (DEBUG_MODE) {
        android.util.Log.wtf(tag, msg, tr);
      }
      Logging.INSTANCE.log("wtf", tag, msg + ", "  + tr);
    }
  }
  
  public static void wtf(String tag, String msg) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      Log.e(tag, msg);
    } else {
      if (DEBUG_MODE) {
        android.util.Log.wtf(tag, msg);
      }
      Logging.INSTANCE.log("wtf", tag, msg);
    }
  }
  
  public static void wtf(String tag, Throwable tr) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      // The message passed here comes from tr.getMessage(), which can be null.
      Log.e(tag, tr.getMessage(), tr);
    } else {
      if (DEBUG_MODE) {
        android.util.Log.wtf(tag, tr);
      }
      Logging.INSTANCE.log("wtf", tag, tr.toString());
    }
  }
}
