/*
 * Wall-clock time computed from one wall-clock reading plus time elapsed since boot, so later
 * changes to the device clock do not shift returned values until reload captures both bases again.
 */
package ims.mobile.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemClock {
    private static long baseElapsed=android.os.SystemClock.elapsedRealtime();
    private static long baseWallClock=System.currentTimeMillis();
    
    public static long currentTimeMillis() {
        long diff=android.os.SystemClock.elapsedRealtime()-baseElapsed;
        return baseWallClock+diff;
    }

    public static void reload() {
      SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      // Logs both times before rebasing, so the drift being discarded stays visible.
      DebugMessage.println("Reload systemClock system:"+sdf.format(new Date(System.currentTimeMillis()))+" clock:"+sdf.format(new Date(currentTimeMillis())));
      baseElapsed=android.os.SystemClock.elapsedRealtime();
      baseWallClock=System.currentTimeMillis();
  }
}
