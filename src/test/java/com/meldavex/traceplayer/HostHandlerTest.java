package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.listen;
import static com.meldavex.traceplayer.TestSupport.stop;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, the way on from a screen and the end of a connection, on a MAINFRAME host. */
class HostHandlerTest {

  /**
   * A negotiation that sends nothing and ends at once, so a client's first read is the initial
   * screen.
   */
  static final String NEGOTIATION = "[NEG]\n[ENDNEGOTIATION]\n\n";

  @TempDir
  File dir;

  /** A hub screen whose rules lead to screens that send their number and go back to the hub. */
  static String hub(String rules) {
    StringBuilder sb = new StringBuilder(NEGOTIATION + "[HUB]\n> 00\n" + rules + "\n\n");
    // Each Ti sends 0i and continues to HUB, which sends 00, so a rule leading to Ti is answered
    // "0i 00". The " \t." is the text column the trace lines carry after the hex.
    for (int i = 1; i <= 8; i++) sb.append("[T").append(i).append("]\n> 0").append(i).append(" \t.\n[CONTINUE,HUB]\n\n");
    return sb.toString();
  }

  @Test
  void rulesPickTheNextScreen() throws Exception {
    File trace = write(new File(dir, "rules.trc"), hub(
        "[RULE:KEY(PF1),T1]\n[RULE:KEY(ENTER)ROW(3)COL(5),T2]\n[rule:key(enter)row(2)col(3)scr(132),t3]\n"
        + "[RULE:TEXT(AB)ROW(2)COL(11),T4]\n[RULE:TEXTX(HELLO),T5]\n[RULE:TEXTS(MID),T6]\n"
        + "[RULE:KEY(PF2)&TEXT(Q),T7]\n[xrule:KEY(PF2),T1]\n[DEFAULT,T8]"));
    TNListener l = listen(TNListener.AUTOMODE_MAINFRAME, "NEG@" + trace, "HUB@" + trace);
    try (Client c = new Client(l)) {
      assertEquals("00", c.next());
      // Passing over the reply leaves the hub current, so no bytes come within 600 ms.
      c.send("88 00 0E 81 80 FF EF");                                     // a structured field reply is passed over
      assertEquals("", TestSupport.hex(c.read(0, 600, 600)));
      // Every case returns to the hub, so each request is matched against the hub's rules afresh,
      // in the order they are listed.
      String[][] cases = {
          {"F1 40 40 FF EF", "01 00"},                                     // KEY
          {"7D C2 E4 FF EF", "02 00"},                                     // KEY with the cursor at row 3 column 5
          {"7D C2 C6 FF EF", "03 00"},                                     // the same address in rows of 132
          {"7D 40 40 11 C1 5A 81 82 C3 FF EF", "04 00"},                   // TEXT starts with, case ignored, at its place
          {"7D 40 40 11 C1 5A E7 81 82 11 40 50 88 85 93 93 96 FF EF", "05 00"},  // TEXTX: a field is hello
          {"7D 40 40 11 40 50 88 85 93 93 96 A7 11 40 60 81 94 89 84 FF EF", "06 00"},  // TEXTS: not exactly hello, holds mid
          {"F2 40 40 11 40 50 D8 FF EF", "07 00"},                         // KEY & TEXT
          {"F2 40 40 11 C1 5A E7 C1 C2 FF EF", "08 00"}};                  // none holds (xrule is no rule): the default
      c.answers(cases);
    } finally {
      stop(l);
    }
  }

  @Test
  void nextScreenInFileThenDisconnect() throws Exception {
    File trace = write(new File(dir, "end.trc"), NEGOTIATION
        + "[A]\n> 0A\n[RULE:KEY(PF3),*disconnect]\n\n<sending 1 bytes>\n> 7D\n\n[B]\n> 0B\n");
    TNListener l = listen(TNListener.AUTOMODE_MAINFRAME, "NEG@" + trace, "A@" + trace);
    // Two clients at once: listen gives the listener two threads.
    try (Client c = new Client(l); Client c2 = new Client(l)) {
      assertEquals("0A", c.next());
      c.send("7D 40 40 FF EF");                  // no rule, no default: the next screen in the file
      assertEquals("0B", c.next());
      // B is the last screen in the file, so nothing is left to go on to.
      c.send("7D 40 40 FF EF");                  // no screen follows: dropped
      assertTrue(c.closedWithin(3000));

      assertEquals("0A", c2.next());
      c2.send("F3 40 40 FF EF");                 // *DISCONNECT
      assertTrue(c2.closedWithin(3000));

      // Only connections made after this get the timeout of 0. c3 is dropped right after its first
      // screen.
      l.setTimeoutMinutes(0);                    // no response within the timeout: dropped
      try (Client c3 = new Client(l)) {
        assertEquals("0A", c3.next());
        assertTrue(c3.closedWithin(3000));
      }
    } finally {
      stop(l);
    }
  }
}
