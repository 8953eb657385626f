/*
 * Plays groomed traces to scripted clients: groomed runs the groomer and turns its xrule
 * suggestions into RULE lines, listen starts a TNListener on that trace, and a Client negotiates,
 * sends inputs and checks which block comes back. Two tests drive TracePlayer.main itself, one
 * through a piped System.in console and captured System.out, the other with a traceplayer.params
 * file beside the class. negotiateByScreens and the MF_BLOCK constants are also reused by
 * TraceReplayerTest.
 */
package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.listen;
import static com.meldavex.traceplayer.TestSupport.stop;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TracePlayer serving MAINFRAME and AS400 traces groomed by TraceGroomer, and its console. */
class TracePlayerTest {

  /**
   * The three host screens of TraceGroomerTest.MAINFRAME, each with its trailing FF EF, as the
   * player is expected to send BLOCK0, BLOCK1 and BLOCK2.
   */
  static final String MF_BLOCK0 = "F5 C3 11 40 40 1D F0 C8 C5 D3 D3 D6 11 C1 D9 1D 40 13 11 C1 E4 1D F0 FF EF";
  static final String MF_BLOCK1 = "F5 C3 11 40 40 1D F0 D4 C5 D5 E4 11 C1 D9 1D 40 13 FF EF";
  static final String MF_BLOCK2 = "F5 C3 11 40 40 1D F0 C2 E8 C5 FF EF";

  /**
   * A fresh folder per test for the traces handed to the listener; the groomer's own files still
   * go in the working folder.
   */
  @TempDir
  File dir;

  /** A groomed trace with the groomer's suggestions enabled. */
  static File groomed(File file, String name, String[] raw) throws Exception {
    // groom writes name and name_OUT in the working folder; its output is then copied to file with
    // each xrule made a RULE.
    return write(file, TraceGroomerTest.groom(name, raw).replace("[xrule:", "[RULE:"));
  }

  static String fill(String hex, int size) {
    StringBuilder sb = new StringBuilder(hex);
    // Appends 00 until the hex holds size bytes: fill("FF FA 18 00 49 42 4D", 18) has 7 pairs and
    // gets 11 more, while hex already at or above size is returned as it is.
    for (int n = hex.split(" ").length; n < size; n++) sb.append(" 00");
    return sb.toString();
  }

  /** The client's side of MainframeHost's own TN3270 negotiation. */
  static void negotiateTN3270(Client c) throws Exception {
    // Each next() waits for the host's reply before the following send, so these steps must stay
    // in this order.
    assertEquals("FF FD 28", c.next());
    c.send("FF FB 28");
    assertEquals("FF FA 28 08 02 FF F0", c.next());
    c.send(fill("FF FA 28 02 07 49 42 4D", 19));
    assertEquals("FF FE 28 FF FD 18", c.next());
    c.send("FF FC 28 FF FB 18");
    assertEquals("FF FA 18 01 FF F0", c.next());
    c.send(fill("FF FA 18 00 49 42 4D", 18));
    assertEquals("FF FD 19 FF FB 19 FF FD 00 FF FB 00", c.next());
    c.send("FF FB 19 FF FD 19 FF FB 00 FF FD 00");
    // Only the start of this reply is compared; the client then answers with 100 bytes built by
    // fill.
    assertTrue(c.next().startsWith("FF FD 00 FF FB 00 11"));
    c.send(fill("88 00 0E 81 80", 100));
  }

  /** The negotiation screens of the groomed MAINFRAME trace, each answered with the bytes it waits for. */
  static void negotiateByScreens(Client c) throws Exception {
    // Unlike negotiateTN3270, the client answers the subnegotiation with FF FC 28 as in the raw
    // trace, each send being the reply that a NEGOTIATE screen waits for; the last reply brings
    // BLOCK0.
    assertEquals("FF FD 28", c.next());
    c.send("FF FB 28");
    assertEquals("FF FA 28 08 02 FF F0", c.next());
    c.send("FF FC 28");
    assertEquals("FF FD 19 FF FB 19 FF FD 00 FF FB 00", c.next());
    c.send("FF FB 19 FF FD 19 FF FB 00 FF FD 00");
    assertEquals(MF_BLOCK0, c.next());
  }

  @Test
  void playsMainframeTrace() throws Exception {
    File trace = groomed(new File(dir, "mf.trc"), "PLAY_MF.TRC", TraceGroomerTest.MAINFRAME);
    // The negotiation spec is empty, so the host's own TN3270 negotiation runs before BLOCK0.
    TNListener l = listen(TNListener.AUTOMODE_MAINFRAME, "", "BLOCK0@" + trace);
    try (Client c = new Client(l)) {
      negotiateTN3270(c);
      assertEquals(MF_BLOCK0, c.next());
      c.send("7D C1 5D 11 C1 5A C1 C2 C3 FF EF");   // ENTER, ABC at row 2 column 11: the rule
      assertEquals(MF_BLOCK1, c.next());
      c.send("7D C1 5A FF EF");                     // no rule holds, no default: the next screen
      assertEquals(MF_BLOCK2, c.next());
      c.send("7D C1 5A FF EF");                     // the default
      assertEquals(MF_BLOCK0, c.next());
      c.send("7D C1 5D 11 C1 5A E7 E8 E9 FF EF");   // XYZ: no rule
      assertEquals(MF_BLOCK1, c.next());
    } finally {
      stop(l);
    }
  }

  @Test
  void playsAS400Trace() throws Exception {
    File trace = groomed(new File(dir, "as.trc"), "PLAY_AS.TRC", TraceGroomerTest.AS400);
    TNListener l = listen(TNListener.AUTOMODE_AS400, "", "BLOCK0@" + trace);
    try (Client c = new Client(l)) {
      String[][] negotiation = {
          {"FF FD 27 FF FD 18", "FF FB 27 FF FB 18"}, {null, fill("FF FA 27 00", 55)},
          {"FF FA 18 01 FF F0", fill("FF FA 18 00", 16)}, {"FF FD 19", "FF FB 19"}, {"FF FB 19", "FF FD 19"},
          {"FF FD 00", "FF FB 00"}, {"FF FB 00", "FF FD 00"}};
      // Each step waits for the host's next bytes, checks them against step[0] unless that is
      // null, and sends step[1]; the null step still waits, so that request is answered without
      // being compared.
      for (String[] step : negotiation) {
        String got = c.next();
        if (null != step[0]) assertEquals(step[0], got);
        c.send(step[1]);
      }
      // After negotiation comes the trace's BLOCK0; the input that follows matches the RULE for
      // ENTER with ABC at row 5 column 10, which leads to BLOCK1.
      assertEquals("00 0A 12 A0 00 00 04 00 00 03 04 40 FF EF", c.next());
      c.send("00 15 12 A0 00 00 04 00 00 03 05 0D F1 11 05 0A C1 C2 C3 FF EF");
      assertEquals("00 0A 12 A0 00 00 04 00 00 03 04 41 FF EF", c.next());
    } finally {
      stop(l);
    }
  }

  @Test
  void picksTheHostClassFromTheClient() throws Exception {
    File mf = groomed(new File(dir, "mf.trc"), "PLAY_MF.TRC", TraceGroomerTest.MAINFRAME);
    // With AUTOMODE_NONE the host class is chosen from the client's answer to FF FD 28.
    TNListener l = listen(TNListener.AUTOMODE_NONE, "", "BLOCK0@" + mf);
    // none.trc is never written in this test; c2 is checked only as far as the AS400 negotiation.
    l.setAS400InitSpec("BLOCK0@" + new File(dir, "none.trc"));
    try (Client c = new Client(l); Client c2 = new Client(l)) {
      assertEquals("FF FD 28", c.next());
      c.send("FF FB 28");                           // WILL TN3270E: mainframe
      // After WILL, the mainframe host starts its own negotiation with FF FD 28 again, which
      // negotiateTN3270 expects first.
      negotiateTN3270(c);
      assertEquals(MF_BLOCK0, c.next());
      assertEquals("FF FD 28", c2.next());
      c2.send("FF FC 28");                          // WONT TN3270E: AS400
      assertEquals("FF FD 27 FF FD 18", c2.next());
    }
    // A third connection, opened after c and c2 are closed.
    try (Client c3 = new Client(l)) {
      assertEquals("FF FD 28", c3.next());
      c3.socket.shutdownOutput();                   // gone before it answers: its connection is closed
      assertTrue(c3.closedWithin(3000));
    } finally {
      stop(l);
    }
  }

  @Test
  void consoleListsKillsAndLimitsConnections() throws Exception {
    // Written in the working folder, since TracePlayer is given the trace as the relative name
    // console.trc.
    groomed(new File("console.trc"), "PLAY_MF.TRC", TraceGroomerTest.MAINFRAME);
    int port = TestSupport.freePort();
    PipedOutputStream console = new PipedOutputStream();
    InputStream oldIn = System.in;
    PrintStream oldOut = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // Commands written to console reach main as System.in lines; output goes to shown with
    // auto-flush, so waitFor sees each line once it is printed; both streams are restored in
    // finally.
    System.setIn(new PipedInputStream(console));
    System.setOut(new PrintStream(shown, true));
    Thread player = new Thread(() -> TracePlayer.main(new String[] {"-P(" + port + ")", "-AUTOMODE(MAINFRAME)",
        "-MFNEGOTIATE(NEGOTIATE_0@console.trc)", "-MFINIT(BLOCK0@console.trc)"}));
    try {
      player.start();
      // The client connects only after the prompt shows.
      waitFor(shown, "Ready >");
      try (Client c = new Client(port)) {
        negotiateByScreens(c);

        type(console, "LIST");
        String line = waitFor(shown, "BLOCK0@console.trc  5");
        // A LIST line holds the connection number, the client's local port, its address, the host
        // class, the init spec and 5; the first field is reused by KILL below.
        assertTrue(line.matches("\\d+ +" + c.socket.getLocalPort() + " +127\\.0\\.0\\.1 +MainframeHost +BLOCK0@console\\.trc  5"), line);

        type(console, "SNIFFERDIRECTORY(Traces)");
        type(console, "PARAM");
        // PARAM is expected to show the directory set by the command before it.
        waitFor(shown, "SnifferDirectory       Traces");

        type(console, "MAXCLIENTS(1)");
        // The player reads the pipe on its own thread, so the pause lets MAXCLIENTS(1) be read
        // before the next connection; with c still open, that connection is expected to be closed.
        Thread.sleep(300);
        try (Client refused = new Client(port)) {
          assertTrue(refused.closedWithin(3000), shown.toString());
        }
        // KILL O(n) with the number taken from LIST is expected to close c.
        type(console, "KILL O(" + line.split(" ")[0] + ")");
        assertTrue(c.closedWithin(3000));
      }
      type(console, "BYE");
      // BYE is expected to make main return within 10 s.
      player.join(10000);
      assertFalse(player.isAlive());
    } finally {
      System.setOut(oldOut);
      System.setIn(oldIn);
    }
  }

  @Test
  void readsDefaultParametersBesideTheClass() throws Exception {
    // getResource gives the folder of TracePlayer.class; new File(URI) needs a file: URI, so this
    // works when classes load from a folder, not from a jar.
    File params = new File(new File(TracePlayer.class.getResource("TracePlayer.class").toURI()).getParentFile(),
        "traceplayer.params");
    write(params, "[default]\n-AUTOMODE(VT)\n-MAXCLIENTS(7)\n");
    PrintStream oldOut = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    System.setOut(new PrintStream(shown, true));
    try {
      // -? makes main print its settings and return, so it runs on this thread.
      TracePlayer.main(new String[] {"-?"});
    } finally {
      System.setOut(oldOut);
      // Deleted in finally so later TracePlayer.main runs do not pick up these defaults.
      params.delete();
    }
    assertTrue(shown.toString().contains("INFO: found [default] parameters in " + params.getPath()), shown.toString());
    // MaxClients 7 can come only from the file, since the command line gives nothing but -?.
    assertTrue(shown.toString().contains("\tMaxClients             7"), shown.toString());
  }

  static void type(PipedOutputStream console, String command) throws Exception {
    // Each command is one line; the pipe holds it until main reads System.in.
    console.write((command + "\n").getBytes());
    console.flush();
  }

  /** Waits for a line of the output that contains text and returns it. */
  static String waitFor(ByteArrayOutputStream shown, String text) throws Exception {
    // Polls up to 100 times at 100 ms, about 10 s; each pass scans all output so far, so the
    // earliest line containing text is returned, trimmed.
    for (int i = 0; i < 100; i++) {
      for (String line : shown.toString().split("\n")) {
        if (line.contains(text)) return line.trim();
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no \"" + text + "\" in:\n" + shown);
  }
}
