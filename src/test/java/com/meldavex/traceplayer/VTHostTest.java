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

/** VT traces: the user types a byte at a time. */
class VTHostTest {

  @TempDir
  File dir;

  @Test
  void playsGroomedVTLogin() throws Exception {
    // The VT trace is groomed with -TYPE(VT) and played from its negotiation block.
    File trace = write(new File(dir, "vt.trc"), TraceGroomerTest.groom("PLAY_VT.TRC", TraceGroomerTest.VT, "-TYPE(VT)"));
    TNListener l = listen(TNListener.AUTOMODE_VT, "", "NEGOTIATE_0@" + trace);
    try (Client c = new Client(l)) {
      // Telnet IAC WILL ECHO and IAC WILL SUPPRESS-GO-AHEAD. The client agrees with DO for both.
      assertEquals("FF FB 01 FF FB 03", c.next());
      c.send("FF FD 01 FF FD 03");
      assertEquals("6C 6F 67 69 6E 3A 20", c.next());          // login:
      for (String key : new String[] {"62", "6F", "62"}) {
        c.send(key);
        assertEquals(key, c.next());                          // echoed
      }
      // CR NUL is how telnet sends a bare carriage return.
      c.send("0D 00");
      assertEquals("0D", c.next());                           // the CR echoed, then the reply after its lag
      assertEquals("0A 57 65 6C 63 6F 6D 65 0D 0A 24 20", c.next());
      c.send("65");                                           // exit is not echoed
      assertEquals("", TestSupport.hex(c.read(0, 300, 300)));
      c.send("6C");                                           // el: no rule, the default disconnects
      // The default rule closes the connection, and three seconds are allowed for it.
      assertTrue(c.closedWithin(3000));
    } finally {
      stop(l);
    }
  }

  @Test
  void vtRulesMatchTheTypedBytes() throws Exception {
    // userInputBytes mixes plain characters with 0x bytes, and vtRule in lower case matches too.
    // Every screen continues to V0, so each reply ends with the prompt 3E.
    File trace = write(new File(dir, "rules.trc"), "[V0]\n 3E \t>\n"
        + "[VTRULE:userInputBytes(ab 0x0D 0x00)echoInput(true),V1]\n[vtRule:userInputBytes(abc)echoInput(false),V2]\n"
        + "[VTRULE:userInputBytes(x)echoInput(false),V3]\n[DEFAULT,V4]\n\n"
        + "[V1]\n 31\n[CONTINUE,V0]\n\n[V2]\n 32\n[CONTINUE,V0]\n\n[V3]\n 33\n[CONTINUE,V0]\n\n[V4]\n 34\n[CONTINUE,V0]\n\n");
    TNListener l = listen(TNListener.AUTOMODE_VT, "", "V0@" + trace);
    try (Client c = new Client(l)) {
      assertEquals("3E", c.next());
      String[][] cases = {
          {"61 62 0D 0A", "61 62 0D 31 3E"},    // LF after CR is ignored; echoed while an echoing rule can match
          {"61 62 63", "61 62 32 3E"},          // c ends the echo: only abc can match
          {"78", "33 3E"},
          {"71", "34 3E"}};                     // no rule can match: the default
      c.answers(cases);
    } finally {
      stop(l);
    }
  }
}
