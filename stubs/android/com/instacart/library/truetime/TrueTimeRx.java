// Stand-in for TrueTimeRx (served by no registry here): only the members this project calls. The
// SNTP exchange is commons-net's; now() is the device clock plus the offset of the last sync.
package com.instacart.library.truetime;

import io.reactivex.Single;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TrueTimeRx {
  private static final String DEFAULT_NTP_HOST = "time.google.com";
  private static volatile Long offsetMs;

  public static TrueTimeRx build() {
    return new TrueTimeRx();
  }

  /** Blocking sync with the default NTP host. */
  public void initialize() throws IOException {
    sync(DEFAULT_NTP_HOST);
  }

  /** Emits {NTP server transmit time, device time at return, offset}, all in ms. */
  public Single<long[]> initializeNtp(String ntpHost) {
    return Single.fromCallable(() -> sync(ntpHost));
  }

  public static boolean isInitialized() {
    return offsetMs != null;
  }

  public static Date now() {
    if (!isInitialized()) {
      throw new IllegalStateException("TrueTime was not initialized successfully yet");
    }
    // Follows any later change to the device clock; TrueTime instead adds the elapsed realtime
    // since the sync to the synced time.
    return new Date(System.currentTimeMillis() + offsetMs);
  }

  private static long[] sync(String ntpHost) throws IOException {
    NTPUDPClient client = new NTPUDPClient();
    client.setDefaultTimeout(Duration.ofSeconds(3));
    try {
      // One request per sync; the library sends several requests per server and picks among the
      // answers.
      TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
      info.computeDetails();
      if (info.getOffset() == null) {
        throw new IOException("no NTP offset from " + ntpHost);
      }
      offsetMs = info.getOffset();
      return new long[]{info.getMessage().getTransmitTimeStamp().getTime(), info.getReturnTime(), offsetMs};
    } finally {
      client.close();
    }
  }
}
