/*
 * Helpers shared by the trace tests: rawTrace and bytes build raw sniffer-format trace text from
 * short block strings, and write and read move that text to and from files byte for byte. listen
 * starts a TNListener thread on a free port, and Client plays a terminal against it. A test
 * normally writes a trace, calls listen, connects a Client, alternates send and next, and calls
 * stop in a finally block.
 */
package com.meldavex.traceplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

/** Raw traces, a listener as TracePlayer starts it, and a scripted telnet client. */
class TestSupport {

  /** A raw trace in the sniffer's format from blocks "H lag hex" (host) or "C lag hex" (client). */
  static String rawTrace(String... blocks) {
    // Each block becomes a "<receiving n bytes>" or "<sending n bytes>" line, then dump lines of
    // up to 16 bytes each as "> XX XX ... \t" plus a text column, then a blank line; "C 10 FF FB
    // 28" gives "<sending 3 bytes>", "> FF FB 28 \t..(" and a blank line.
    StringBuilder sb = new StringBuilder();
    // Turns true at the first host block whose first byte is not FF and stays true, so host blocks
    // before it get no [BLOCKn] header and every host block from it on gets one, numbered from 0;
    // client blocks never get one and their lag is not written.
    boolean negotiated = false;
    int blockNumber = 0;
    for (String block : blocks) {
      String[] part = block.split(" ", 3);
      // Every block needs at least one hex pair, since data[0] is read below for host blocks.
      byte[] data = bytes(part[2]);
      boolean host = part[0].equals("H");
      sb.append(host ? "<receiving " : "<sending ").append(data.length).append(" bytes>\n");
      negotiated |= host && (data[0] & 0xff) != 0xff;
      if (host && negotiated) {
        sb.append("[BLOCK").append(blockNumber++).append(",lag(").append(part[1]).append(")]\n");
      }
      for (int i = 0; i < data.length; i += 16) {
        StringBuilder hex = new StringBuilder(">");
        StringBuilder text = new StringBuilder();
        for (int j = i; j < Math.min(i + 16, data.length); j++) {
          hex.append(String.format(" %02X", data[j] & 0xff));
          // Bytes are signed, so 0x80 to 0xFF are negative and show as '.' along with the control
          // bytes.
          text.append(data[j] >= 0x20 && data[j] < 0x7f ? (char) data[j] : '.');
        }
        sb.append(hex).append(" \t").append(text).append('\n');
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  static byte[] bytes(String hex) {
    String[] pairs = hex.trim().split("\\s+");
    byte[] b = new byte[pairs.length];
    // Each whitespace-separated token is read as hex and narrowed to its low 8 bits, so "FF"
    // becomes the byte -1.
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(pairs[i], 16);
    return b;
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format(" %02X", x & 0xff));
    // Uppercase pairs with single spaces, the form bytes() reads and the tests compare against; an
    // empty array gives "".
    return sb.toString().trim();
  }

  static File write(File file, String text) throws IOException {
    // ISO-8859-1 maps each char from 0 to 255 to one byte and back, so trace text and its bytes
    // match one to one.
    Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    return file;
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
  }

  /** A listener on a free port, set up the way TracePlayer.main sets it up. */
  static TNListener listen(int autoMode, String negotiationSpec, String initSpec) throws IOException {
    TNListener l = new TNListener();
    // Port 0 lets the system pick a free port; Client(TNListener) reads it back with
    // getListeningSocketNumber.
    l.setSocket(new ServerSocket(0));
    l.setThreadCount(2);
    // VT, CICS and IMS take only an init spec, so negotiationSpec is dropped for them; any mode
    // not listed falls to the mainframe setters.
    switch (autoMode) {
      case TNListener.AUTOMODE_AS400: l.setAS400NegotiationSpec(negotiationSpec); l.setAS400InitSpec(initSpec); break;
      case TNListener.AUTOMODE_ASERIES: l.setASeriesNegotiationSpec(negotiationSpec); l.setASeriesInitSpec(initSpec); break;
      case TNListener.AUTOMODE_U2200: l.setU2200NegotiationSpec(negotiationSpec); l.setU2200InitSpec(initSpec); break;
      case TNListener.AUTOMODE_VT: l.setVTInitSpec(initSpec); break;
      case TNListener.AUTOMODE_CICS: l.setCICSInitSpec(initSpec); break;
      case TNListener.AUTOMODE_IMS: l.setIMSInitSpec(initSpec); break;
      case TNListener.AUTOMODE_MAINFRAMEPRINTER: l.setMFPrinterNegotiationSpec(negotiationSpec); l.setMFPrinterInitSpec(initSpec); break;
      default: l.setMFNegotiationSpec(negotiationSpec); l.setMFInitSpec(initSpec); break;
    }
    l.setTimeoutMinutes(10);
    l.setTraceParameters("");
    l.setAutoMode(autoMode);
    l.setLagThreshold(250);
    // The listener runs on its own thread, so listen returns at once and the caller can connect a
    // Client.
    new Thread(l).start();
    return l;
  }

  static void stop(TNListener l) throws Exception {
    l.stopRunning();
    // Gives the listener thread 1.2 s after stopRunning before the test goes on.
    Thread.sleep(1200);
  }

  static int freePort() throws IOException {
    // The socket is closed on return, so the port is free for the caller to bind, as with -P for
    // TracePlayer.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** A scripted client: sends bytes, reads what comes within a time. */
  static class Client implements AutoCloseable {
    final Socket socket;
    final InputStream in;
    final OutputStream out;

    Client(int port) throws IOException {
      socket = new Socket("127.0.0.1", port);
      // Each read blocks at most 100 ms and then throws SocketTimeoutException, which lets the
      // loops in read and closedWithin check their deadlines.
      socket.setSoTimeout(100);
      in = socket.getInputStream();
      out = socket.getOutputStream();
    }

    Client(TNListener l) throws IOException {
      this(l.getListeningSocketNumber());
    }

    void send(String hex) throws IOException {
      out.write(bytes(hex));
      out.flush();
    }

    /** Reads until at least min bytes came, no more came for quietMs, or timeoutMs passed. */
    byte[] read(int min, long quietMs, long timeoutMs) throws IOException {
      ByteArrayOutputStream got = new ByteArrayOutputStream();
      long end = System.currentTimeMillis() + timeoutMs;
      long quiet = System.currentTimeMillis() + quietMs;
      byte[] buf = new byte[8192];
      // Runs until timeoutMs passes, or until min bytes have come and quietMs has passed since the
      // last data; with next()'s 1, 300, 8000 it waits up to 8 s for a first byte, then returns
      // 300 ms after the last one.
      while (System.currentTimeMillis() < end && (got.size() < min || System.currentTimeMillis() < quiet)) {
        try {
          int n = in.read(buf);
          // End of stream: the bytes so far are returned.
          if (n < 0) break;
          got.write(buf, 0, n);
          // Each arrival restarts the quiet period, so a reply sent in several writes comes back
          // as one.
          quiet = System.currentTimeMillis() + quietMs;
        } catch (SocketTimeoutException e) {
          // nothing yet
        }
      }
      return got.toByteArray();
    }

    /** What the host sends next, as hex. */
    String next() throws IOException {
      return hex(read(1, 300, 8000));
    }

    /** Sends each request [0] and checks that the host answers [1]. */
    void answers(String[][] cases) throws IOException {
      for (String[] step : cases) {
        send(step[0]);
        // The request hex is the failure message, so a failing step names itself.
        org.junit.jupiter.api.Assertions.assertEquals(step[1], next(), step[0]);
      }
    }

    /** True when the host closes the connection within timeoutMs. */
    boolean closedWithin(long timeoutMs) throws IOException {
      long end = System.currentTimeMillis() + timeoutMs;
      while (System.currentTimeMillis() < end) {
        try {
          // Any byte read here is dropped; only end of stream or an IOException such as a reset
          // counts as closed.
          if (in.read() < 0) return true;
        } catch (SocketTimeoutException e) {
          // nothing yet
        } catch (IOException e) {
          return true;
        }
      }
      return false;
    }

    public void close() throws IOException {
      socket.close();
    }
  }
}
