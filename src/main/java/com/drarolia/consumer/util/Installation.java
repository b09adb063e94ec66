/*
 * Static, synchronized helpers for per-install state and a readable device name. A random UUID is
 * kept in a private file and cached in sID after the first read. The first-open time and an open
 * counter are kept in the "app_state" SharedPreferences.
 */
package com.drarolia.consumer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.joda.time.DateTime;

public class Installation {

  private static final String INSTALLATION = "INSTALLATION";
  private static String sID = null;
  private static DateTime sInitialOpen;
  private static long sAppOpenCount;

  public synchronized static String id(Context context) {
    // A missing file gets a new UUID, and the file is read back in both cases, so the same id is
    // returned on every launch while the file exists.
    if (sID == null) {
      File installation = new File(context.getFilesDir(), INSTALLATION);
      try {
        if (!installation.exists()) {
          writeInstallationFile(installation);
        }
        sID = readInstallationFile(installation);
      } catch (Exception e) {
        // I/O failures are rethrown unchecked, so callers get an exception rather than a null id.
        throw new RuntimeException(e);
      }
    }
    return sID;
  }

  synchronized public static DateTime getInitialAppOpenDate(Context context) {
      if (sInitialOpen == null) {
        final SharedPreferences pSharedPref = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
        long initialAppOpen = pSharedPref.getLong("initialAppOpen", 0);
        // Zero means nothing is stored yet. The first call records the current time, and later
        // calls return that same moment.
        if (initialAppOpen == 0) {
          initialAppOpen = System.currentTimeMillis();
          pSharedPref.edit().putLong("initialAppOpen", initialAppOpen).apply();
        }
        return new DateTime(initialAppOpen);
      } else {
        return sInitialOpen;
      }
  }

  synchronized public static long getAppOpenCount(Context context) {
    // A cached zero is treated as not yet loaded, so the stored count is read instead.
    if (sAppOpenCount == 0) {
      return context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
          .getLong("appOpenCount", 0);
    } else {
      return sAppOpenCount;
    }
  }

  synchronized public static void incrementAppOpenCount(Context context) {
    // The increment reads through getAppOpenCount, so the first increment in a process starts from
    // the stored count; a stored 4 becomes 5.
    sAppOpenCount = getAppOpenCount(context) + 1;
    context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
        .edit().putLong("appOpenCount", sAppOpenCount).apply();
  }

  private static String readInstallationFile(File installation) throws IOException {
    RandomAccessFile f = new RandomAccessFile(installation, "r");
    // The file holds only the UUID, so its whole length is read as the id.
    byte[] bytes = new byte[(int) f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes);
  }

  private static void writeInstallationFile(File installation) throws IOException {
    FileOutputStream out = new FileOutputStream(installation);
    String id = UUID.randomUUID().toString();
    out.write(id.getBytes());
    out.close();
  }

  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // When the model string already starts with the manufacturer, the model is returned alone, so
    // the maker is not repeated.
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    // Only the first character is changed; the rest stays as it is.
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }
}
