/*
 * Plays MAINFRAME traces that begin with the shared NEGOTIATION screen and checks each annotation
 * by what the host sends back. Each test builds its screens as text, and play writes them to a
 * file and starts a listener at the given first screen. A Client then sends hex responses and
 * compares the hex replies, and the listener is stopped in a finally block so that a failed
 * assertion still ends it.
 */
package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.HostHandlerTest.NEGOTIATION;
import static com.meldavex.traceplayer.TestSupport.listen;
import static com.meldavex.traceplayer.TestSupport.stop;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The annotations of -?ANNOTATIONS beyond the plain rules, on a MAINFRAME host. */
class AnnotationsTest {

  @TempDir
  File dir;

  TNListener play(String trace, String first) throws Exception {
    File file = write(new File(dir, "annotations.trc"), NEGOTIATION + trace.replace("@FILE", "@" + dir + "/annotations.trc"));
    return listen(TNListener.AUTOMODE_MAINFRAME, "NEG@" + file, first + "@" + file);
  }

  @Test
  void includedRulesAnchorsAndVariableSpecs() throws Exception {
    // P's PF6 rule names T8, yet the expected 00 shows that WEIGHANCHOR returns to where the
    // anchor was dropped, not to the spec.
    TNListener l = play(HostHandlerTest.hub("[INCLUDERULES,Y]\n[RULE:KEY(PF5)DROPANCHOR(),P]\n"
        + "[RULE:KEY(PF4),freq(0)T1,freq(3)T2@FILE]\n[DEFAULT,T8]")
        + "[Y]\n> FF\n[RULE:KEY(PF1),T1]\n[INCLUDERULES,Z]\n\n[Z]\n> FF\n[RULE:KEY(PF2),T2]\n\n"
        + "[P]\n> 09\n[RULE:KEY(PF6)WEIGHANCHOR(),T8]\n\n", "HUB");
    try (Client c = new Client(l)) {
      assertEquals("00", c.next());
      // Each T screen sends its number and then continues to HUB, hence the trailing 00; P has no
      // CONTINUE, so PF5 gives 09 alone.
      String[][] cases = {
          {"F1 40 40 FF EF", "01 00"},      // a rule of the included screen
          {"F2 40 40 FF EF", "08 00"},      // its own INCLUDERULES is not followed: the default
          {"F4 40 40 FF EF", "02 00"},      // freq(0) is never picked
          {"F5 40 40 FF EF", "09"},         // drop the anchor here and go on
          {"F6 40 40 FF EF", "00"}};        // weigh it: back to the hub
      c.answers(cases);
    } finally {
      stop(l);
    }
  }

  @Test
  void lagAndTimers() throws Exception {
    // L has no rule, only a 700 ms cycle to TIMER; L2 has a random lag of 1100 to 1200 ms and L3 a
    // fixed lag of 900 ms; RELOC and Q answer inactivity after 500 and 400 ms.
    TNListener l = play("[L]\n> 10\n[HOSTINITIATED:CYCLE(700),TIMER]\n\n"
        + "[TIMER]\n> 15\n[RULE:KEY(PF1),L2]\n\n"
        + "[L2,LAG(*low(1100)high(1200))]\n> 11\n[RULE:KEY(PF1),L3]\n\n"
        + "[L3,lag(900)]\n> 12\n[INACTIVITYRELOCATE:DELAY(500),RELOC]\n\n"
        + "[RELOC]\n> 13\n[RULE:KEY(PF1),Q]\n\n"
        + "[Q]\n> 14\n[INACTIVITYRELOCATE:DELAY(400)DISCONNECT]\n\n", "L");
    // With a threshold of 1000, L2's lag is waited but L3's 900 ms is not.
    l.setLagThreshold(1000);
    try (Client c = new Client(l)) {
      assertEquals("10", c.next());
      assertEquals("15", c.next());                  // no response within the cycle: the host speaks
      long start = System.currentTimeMillis();
      c.send("F1 40 40 FF EF");
      assertEquals("11", TestSupport.hex(c.read(1, 50, 5000)));
      // 1050 leaves 50 ms of slack under the 1100 ms low bound.
      assertTrue(System.currentTimeMillis() - start >= 1050, "random lag of 1100 to 1200 ms");
      start = System.currentTimeMillis();
      c.send("F1 40 40 FF EF");
      assertEquals("12", TestSupport.hex(c.read(1, 50, 5000)));
      // 600 ms is well under L3's 900 ms lag, so this holds only if that lag is skipped.
      assertTrue(System.currentTimeMillis() - start < 600, "a lag under the threshold is not waited");
      assertEquals("13", c.next());                  // inactivity, again and again
      assertEquals("13", c.next());
      c.send("F1 40 40 FF EF");
      assertEquals("14", c.next());
      assertTrue(c.closedWithin(3000));              // inactivity: disconnect
    } finally {
      stop(l);
    }
  }

  @Test
  void modeSwitchesWithoutAHandshake() throws Exception {
    // WRONG lies between S1 and S2 in the file, so getting 32 shows that S1's rule, not file
    // order, chose the screen; the leading * switches mode with no handshake.
    TNListener l = play("[S0]\n[RENEGOTIATE(*TN3270E)]\n> 30\n[RULE:KEY(ENTER),S1]\n\n"
        + "[S1]\n[RENEGOTIATE(*TN3270)]\n> 31\n[RULE:KEY(ENTER),S2]\n\n[WRONG]\n> EE\n\n[S2]\n> 32\n\n", "S0");
    try (Client c = new Client(l)) {
      assertEquals("30", c.next());
      // In TN3270E mode the response carries a five-byte header before the ENTER byte.
      String[][] cases = {
          {"00 00 00 00 00 7D 00 05 FF EF", "31"},  // TN3270E: ENTER after the header
          {"7D 00 05 FF EF", "32"}};                // TN3270: ENTER first
      c.answers(cases);
    } finally {
      stop(l);
    }
  }

  @Test
  void renegotiationAutomaticRepliesAndBroadcasts() throws Exception {
    String enter = "7D C1 5D 11 C1 5A C1 C2 C3 FF EF";
    // Each screen appends its target and ']' to this shared rule, which the enter response above
    // meets.
    String rule = "[RULE:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),";
    // S2 renegotiates with a handshake and turns ALWAYSREPLY on; S3 starts broadcasting BC with
    // FREQ(2), and S5 stops it.
    TNListener l = play("[S]\n> 20\n" + rule + "S2]\n\n"
        + "[S2]\n[RENEGOTIATE(TN3270E)]\n[ALWAYSREPLY(ON)]\n> 21\n" + rule + "S3]\n\n"
        + "[WRONG]\n> EE\n\n"
        + "[S3]\n> 22\n[HOSTBROADCAST:FREQ(2),BC]\n" + rule + "S4]\n\n"
        + "[S4]\n> 23\n" + rule + "S5]\n\n"
        + "[S5]\n[HOSTBROADCAST:OFF]\n> 25\n" + rule + "S6]\n\n"
        + "[S6]\n> 26\n" + rule + "S6]\n\n"
        + "[BC]\n> 24\n\n", "S");
    try (Client c = new Client(l)) {
      assertEquals("20", c.next());
      c.send(enter);
      // the TN3270E handshake
      assertEquals("FF FD 28", c.next());
      c.send("FF FB 28");
      assertEquals("FF FA 28 08 02 FF F0", c.next());
      c.send(TracePlayerTest.fill("FF FA 28 02 07 49 42 4D", 18));
      assertTrue(c.next().startsWith("FF FA 28 02 04 49 42 4D"));
      c.send("FF FA 28 03 07 02 00 04 FF F0");
      assertEquals("FF FA 28 03 04 00 02 04 FF F0 21", c.next());
      // S4's reply carries BC's 24 after its own 23 while the broadcast is on; S6 rules back to
      // itself, so it repeats.
      String[] expected = {"22", "23 24", "25", "26"};
      for (String screen : expected) {
        c.send("02 00 00 00 01 00 FF EF");           // the emulator's automatic reply is dropped
        assertEquals("", TestSupport.hex(c.read(0, 400, 400)));
        c.send("00 00 00 00 02 " + enter);           // a TN3270E response: its header is passed over
        assertEquals(screen, c.next());
      }
      // When both arrive in one read, the reply is still dropped and the response still gets S6's
      // 26.
      c.send("02 00 00 00 01 00 FF EF 00 00 00 00 03 " + enter);   // reply and response in one read
      assertEquals("26", c.next());
    } finally {
      stop(l);
    }
  }
}
