// Stand-in for an NTP server (a server): answers SNTP requests on UDP port 123 of this machine from
// its own clock plus the offset the run sets, so NTP time can be told from the device clock. When
// silent, it counts requests and answers none.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpResponder {
  public volatile long offsetMs;
  public volatile int requests;
  public volatile boolean silent;
  private final DatagramSocket socket;

  public NtpResponder(long offsetMs) throws IOException {
    this.offsetMs = offsetMs;
    socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(this::serve, "ntp-responder");
    thread.setDaemon(true);
    thread.start();
  }

  private void serve() {
    byte[] buffer = new byte[48];
    while (!socket.isClosed()) {
      try {
        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
        socket.receive(request);
        requests++;
        if (silent) {
          continue;
        }
        NtpV3Impl in = new NtpV3Impl();
        in.setDatagramPacket(request);
        NtpV3Impl out = new NtpV3Impl();
        out.setMode(NtpV3Packet.MODE_SERVER);
        // Always answers as version 3, where an SNTP server copies the version of the request.
        out.setVersion(NtpV3Packet.VERSION_3);
        // Claims stratum 1 but leaves the reference timestamp and reference identifier unset,
        // unlike a real server.
        out.setStratum(1);
        out.setOriginateTimeStamp(in.getTransmitTimeStamp());
        out.setReceiveTimeStamp(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs));
        out.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs));
        DatagramPacket reply = out.getDatagramPacket();
        reply.setSocketAddress(request.getSocketAddress());
        socket.send(reply);
      } catch (IOException e) {
        // closed
      }
    }
  }

  public void stop() {
    socket.close();
  }
}
