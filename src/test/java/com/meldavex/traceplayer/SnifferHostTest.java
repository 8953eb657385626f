/*
 * Runs a SnifferHost between a Client and a TracePlayer listener that plays the host, and checks
 * the raw trace text it records. That trace is then groomed with TraceProcessor and replayed to
 * produce the same screens. A second test gives the sniffer a trace folder that does not exist and
 * expects both connections to end.
 */
package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.listen;
import static com.meldavex.traceplayer.TestSupport.read;
import static com.meldavex.traceplayer.TestSupport.stop;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sniffer between a client and a TracePlayer playing the host. */
class SnifferHostTest {

  /**
   * HELLO is 20 bytes, so it is recorded as one row of 16 bytes and one row of 4.
   */
  static final String HELLO = "F5 C3 11 40 40 1D F0 C8 C5 D3 D3 D6 11 C1 D9 1D 40 13 FF EF";
  static final String BYE = "F5 C3 11 40 40 C2 E8 C5 FF EF";

  @TempDir
  File dir;

  @Test
  void recordsWhatPassesAndTheTraceGrooms() throws Exception {
    File hostTrace = write(new File(dir, "host.trc"), "[NEG]\n> FF FD 28\n[MINRESPONSE(3)]\n[ENDNEGOTIATION]\n\n"
        + "[S0]\n> " + HELLO + "\n[RULE:KEY(ENTER),S1]\n\n[S1]\n> " + BYE + "\n\n");
    File traces = new File(dir, "traces");
    traces.mkdir();
    TNListener host = listen(TNListener.AUTOMODE_MAINFRAME, "NEG@" + hostTrace, "S0@" + hostTrace);
    // With no negotiation and no screen, the sniffer only forwards, to the host port set below.
    TNListener sniffer = listen(TNListener.AUTOMODE_SNIFFERHOST, "", "");
    sniffer.setHostIP("127.0.0.1");
    sniffer.setHostPort(host.getListeningSocketNumber());
    sniffer.setTraceOutputDirectory(traces.getPath());
    File trace;
    try {
      try (Client c = new Client(sniffer)) {
        assertEquals("FF FD 28", c.next());
        c.send("FF FB 28");
        // Set after the IAC-only negotiation; closeBlock uses etoa37 only once a host block not
        // starting with IAC has been seen, so the negotiation blocks keep ASCII text.
        sniffer.m_WorkerPool.snifferOperation("EBCDIC");
        assertEquals(HELLO, c.next());
        c.send("7D C1 5D 11 C1 5A C1 C2 C3 FF EF");
        assertEquals(BYE, c.next());

        sniffer.m_WorkerPool.snifferOperation("FLUSH");
        trace = traces.listFiles()[0];
        assertTrue(trace.getName().matches("SNIFF\\d+_\\d+\\.TRC"), trace.getName());
        String flushed = read(trace);
        // Negotiation blocks carry no BLOCK header, and the text column shows '.' for each byte
        // outside 0x20 to 0x7e.
        assertTrue(flushed.startsWith("<receiving 3 bytes>\n> FF FD 28 \t..(\n\n<sending 3 bytes>\n> FF FB 28 \t..(\n\n"), flushed);
        assertTrue(flushed.contains("[BLOCK0,lag("), flushed);
        assertTrue(flushed.contains(" 1D \t5C.  .0HELLO.AR.\n"), flushed);        // EBCDIC after the negotiation
        // Client bytes also get EBCDIC text, because closeBlock checks m_Negotiated and not the
        // direction.
        assertTrue(flushed.contains("<sending 11 bytes>\n> 7D C1 5D 11 C1 5A C1 C2 C3 FF EF \t'A).A!ABC..\n"), flushed);

        // Back to ASCII text, so the last block shows 7D as '}' and 5A as 'Z'.
        sniffer.m_WorkerPool.snifferOperation("ANSII");
        c.send("7D C1 5A FF EF");
        Thread.sleep(500);
      }
      // This last block is written at disconnect, so the file is read again after the client has
      // closed.
      Thread.sleep(500);
      String recorded = read(trace);
      assertTrue(recorded.endsWith("<sending 5 bytes>\n> 7D C1 5A FF EF \t}.Z..\n\n"), recorded);
    } finally {
      stop(sniffer);
      stop(host);
    }

    // the trace grooms, and the groomed trace plays the same screens
    File groomed = new File(dir, "groomed.trc");
    new TraceProcessor().processTrace(trace.getPath(), groomed.getPath(), "", "", false);
    String text = read(groomed);
    assertTrue(text.contains(":: Type(MAINFRAME)Negotiate(NEGOTIATE_0)Initial(BLOCK0)"), text);
    assertTrue(text.contains("[xrule:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),BLOCK1]"), text);
    // The groomed trace names its negotiation NEGOTIATE_0 and its first screen BLOCK0, as the
    // header line checked above shows.
    TNListener replay = listen(TNListener.AUTOMODE_MAINFRAME, "NEGOTIATE_0@" + groomed, "BLOCK0@" + groomed);
    try (Client c = new Client(replay)) {
      assertEquals("FF FD 28", c.next());
      c.send("FF FB 28");
      assertEquals(HELLO, c.next());
      c.send("7D C1 5D 11 C1 5A C1 C2 C3 FF EF");
      assertEquals(BYE, c.next());
    } finally {
      stop(replay);
    }
  }

  @Test
  void aMissingTraceFolderEndsTheConnection() throws Exception {
    try (ServerSocket host = new ServerSocket(0)) {
      TNListener sniffer = listen(TNListener.AUTOMODE_SNIFFERHOST, "", "");
      sniffer.setHostIP("127.0.0.1");
      sniffer.setHostPort(host.getLocalPort());
      // A missing folder makes openFile fail in Initialize, which closes the host socket and
      // leaves startModeAction false; the client is dropped and the host side reads end of stream.
      sniffer.setTraceOutputDirectory(new File(dir, "missing").getPath());
      try (Client c = new Client(sniffer); Socket h = host.accept()) {
        assertTrue(c.closedWithin(3000));
        h.setSoTimeout(3000);
        assertEquals(-1, h.getInputStream().read());
      } finally {
        stop(sniffer);
      }
    }
  }
}
