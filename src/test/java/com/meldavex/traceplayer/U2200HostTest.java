package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.listen;
import static com.meldavex.traceplayer.TestSupport.stop;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Unisys 2200: key, cursor and fields in the layout of the README. */
class U2200HostTest {

  @TempDir
  File dir;

  @Test
  void playsU2200Trace() throws Exception {
    // Every screen but U4 continues to U0, so a matched rule answers with its screen and then 01,
    // as in "02 01".
    File trace = write(new File(dir, "u2200.trc"), "[U0]\n> 01\n[RULE:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),U1]\n"
        + "[RULE:KEY(PF3),U2]\n[RULE:KEY(MSGW)ROW(1)COL(5),U3]\n[RULE:KEY(PF22),U4]\n\n"
        + "[U1]\n> 02\n[CONTINUE,U0]\n\n[U2]\n> 03\n[CONTINUE,U0]\n\n[U3]\n> 04\n[CONTINUE,U0]\n\n[U4]\n> 05\n\n");
    TNListener l = listen(TNListener.AUTOMODE_U2200, "", "U0@" + trace);
    try (Client c = new Client(l)) {
      assertEquals("01", c.next());                      // no negotiation: the init screen at once
      String[][] cases = {
          {"0D 01 05 11 01 01 58 11 02 0B 41 42 43", "02 01"},   // ENTER, ABC at row 2 column 11
          {"83 01 01", "03 01"},                                 // PF3
          {"07 01 01", "02 01"},                                 // MSGW elsewhere: no rule, the next screen
          {"07 01 05", "04 01"}};                                // MSGW with the cursor at row 1 column 5
      // Each case sends its input and expects its reply, and every case starts at U0.
      c.answers(cases);
      c.send("83");                                              // PF3 in two reads: the second one appends
      // The pause makes the two sends arrive as separate reads.
      Thread.sleep(100);
      c.send("01 01");
      assertEquals("03 01", c.next());
      c.send("96 01 01");                                        // PF22
      // U4 does not continue to U0, so no 01 follows.
      assertEquals("05", c.next());
    } finally {
      stop(l);
    }
  }
}
