/*
 * Checks the CICS, IMS, A-Series and 3270 printer host types, each with a trace written to
 * host.trc in the temporary directory and a Client that sends the bytes that host decodes. CICS
 * requests come from cicsRequest, which maps characters through ebcdic; the other tests step
 * through each host's telnet negotiation before the first screen.
 */
package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.listen;
import static com.meldavex.traceplayer.TestSupport.stop;
import static com.meldavex.traceplayer.TestSupport.write;
import static com.meldavex.traceplayer.TracePlayerTest.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CICS, IMS, A-Series and 3270 printer hosts, each with a client speaking the bytes it decodes. */
class HostTypesTest {

  @TempDir
  File dir;

  /**
   * Returns the path, because listen takes its screens as screen@path strings.
   */
  String trace(String text) throws Exception {
    return write(new File(dir, "host.trc"), text).getPath();
  }

  /** A CICS request: a byte, DPLS, the header fields, the program name and the payload, in EBCDIC. */
  static String cicsRequest(String program, String payload) {
    // fill gives the leading byte, the DPLS marker and the header fields as one hex string; each
    // later character is appended as a space and two hex digits.
    StringBuilder sb = new StringBuilder(fill("00 C4 D7 D3 E2", 53));
    // The program is padded on the right to eight characters and twelve dots follow, so "PROG1"
    // becomes "PROG1" plus three spaces plus the dots; each dot becomes a zero byte, so a '.' in
    // the payload is also sent as 00.
    for (char ch : String.format("%-8s", program).concat("............").concat(payload).toCharArray()) {
      sb.append(String.format(" %02X", (int) (ch == '.' ? 0 : ebcdic(ch))));
    }
    return sb.toString();
  }

  /**
   * Linear search of etoa37 for the lowest index whose character is ch; a character with no entry
   * throws.
   */
  static int ebcdic(char ch) {
    for (int i = 0; i < 256; i++) if (HostHandler.etoa37[i] == ch) return i;
    throw new IllegalArgumentException("" + ch);
  }

  @Test
  void cicsAnswersRequestsByProgramAndPayload() throws Exception {
    // PROGRAM matches the program name, PAYLOAD and PAYLOADX match the payload at OFFSET where one
    // is given, and any other request falls to C4.
    String file = trace("[RULESET]\n[RULE:PROGRAM(PROG1),C1]\n[RULE:PAYLOAD(HELLO)OFFSET(2)&PAYLOADX(C8 XX D3),C2]\n"
        + "[RULE:PAYLOADX(E6 D6)OFFSET(1),C3]\n[DEFAULT,C4]\n\n"
        + "[C1]\n> 01\n[CONTINUE,RULESET]\n\n[C2]\n> 02\n[CONTINUE,RULESET]\n\n"
        + "[C3]\n> 03\n[CONTINUE,RULESET]\n\n[C4]\n> 04\n[CONTINUE,RULESET]\n\n");
    TNListener l = listen(TNListener.AUTOMODE_CICS, "", "RULESET@" + file);
    try (Client c = new Client(l)) {
      String[][] cases = {
          {cicsRequest("PROG1", "ANY"), "01"},
          {cicsRequest("OTHER", "XXHELLO"), "02"},
          {cicsRequest("OTHER", "HELLO"), "04"},     // HELLO not at offset 2, WO not at offset 1
          {cicsRequest("OTHER", "XWORLD"), "03"}};
      // Without the marker nothing comes back within 300 ms, and the cases that follow are still
      // answered.
      c.send("01 02");                             // no DPLS marker: passed over
      assertEquals("", TestSupport.hex(c.read(0, 300, 300)));
      c.answers(cases);
    } finally {
      stop(l);
    }
  }

  @Test
  void imsNegotiatesAndWaitsForTheLogon() throws Exception {
    // Only ENTER with ABC at row 5, column 10 leads to I1's 01.
    String file = trace("[RULESET]\n[RULE:KEY(ENTER)&TEXT(ABC)ROW(5)COL(10),I1]\n\n[I1]\n> 01\n\n");
    TNListener l = listen(TNListener.AUTOMODE_IMS, "", "RULESET@" + file);
    try (Client c = new Client(l)) {
      assertEquals("FF FD 27 FF FD 18", c.next());
      c.send("FF FB 27 FF FB 18");
      // The host's reply to the client's WILL answers is read but not checked.
      c.next();
      c.send(fill("FF FA 27 00", 55));
      assertEquals("FF FA 18 01 FF F0", c.next());
      c.send(fill("FF FA 18 00", 16));
      // Each pair holds the host's next command and the client's answer to it.
      for (String[] step : new String[][] {{"FF FD 19", "FF FB 19"}, {"FF FB 19", "FF FD 19"}, {"FF FD 00", "FF FB 00"}, {"FF FB 00", "FF FD 00"}}) {
        assertEquals(step[0], c.next());
        c.send(step[1]);
      }
      Thread.sleep(500);
      // The logon has to meet the RULESET rule to get I1's 01.
      c.send("00 15 12 A0 00 00 04 00 00 03 05 0D F1 11 05 0A C1 C2 C3 FF EF");
      assertEquals("01", c.next());
    } finally {
      stop(l);
    }
  }

  @Test
  void aSeriesNegotiatesT27AndAnswersEnter() throws Exception {
    // A1 returns to A0 only on SPECIFY, so the 27 key byte sent later, answered with 00, is taken
    // as SPECIFY.
    String file = trace("[A0]\n> 00\n[RULE:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),A1]\n[RULE:TEXTX(XYZ),A2]\n\n"
        + "[A1]\n> 01\n[RULE:KEY(SPECIFY),A0]\n\n[A2]\n> 02\n\n");
    TNListener l = listen(TNListener.AUTOMODE_ASERIES, "", "A0@" + file);
    try (Client c = new Client(l)) {
      assertEquals("FF FD 03 FF FB 03 FF FD 18 FF FD 17", c.next());
      c.send("FF FB 03 FF FD 03 FF FB 18 FF FB 17");
      assertEquals("FF FA 18 01 FF F0", c.next());
      c.send(fill("FF FA 18 00 54 32 37", 12));
      assertEquals("FF FD 19 FF FB 19 FF FD 00 FF FB 00", c.next());
      c.send("FF FB 19 FF FD 19 FF FB 00 FF FD 00");
      assertEquals("00", c.next());                // the init screen
      c.send("7D C1 5D 11 C1 5A C1 C2 C3 FF EF");   // the logon: ENTER with ABC
      assertEquals("01", c.next());
      c.send("27 40 40 FF EF");
      assertEquals("00", c.next());
      c.send("7D 40 40 E7 E8 E9 FF EF");            // XYZ with no address: a field of its own, after the AID and cursor
      assertEquals("02", c.next());
    } finally {
      stop(l);
    }
  }

  @Test
  void printerRepliesMovePlayOn() throws Exception {
    // P0 switches to TN3270E without a handshake; the <sending> block after it holds the printer
    // reply that moves play on to P1.
    String file = trace("[NEG]\n> FF FD 28\n[MINRESPONSE(3)]\n[ENDNEGOTIATION]\n\n"
        + "[P0]\n[RENEGOTIATE(*TN3270E)]\n> 00 00 00 00 01 F1 C3 C8 C9 FF EF\n\n"
        + "<sending 8 bytes>\n> 02 00 00 00 01 00 FF EF\n\n"
        + "[P1]\n> 00 00 00 00 02 F1 C3 C9 FF EF\n[DEFAULT,*DISCONNECT]\n\n");
    TNListener l = listen(TNListener.AUTOMODE_MAINFRAMEPRINTER, "NEG@" + file, "P0@" + file);
    try (Client c = new Client(l)) {
      assertEquals("FF FD 28", c.next());
      c.send("FF FB 28");
      assertEquals("00 00 00 00 01 F1 C3 C8 C9 FF EF", c.next());
      c.send("02 00 00 00 01 00 FF EF");            // the printer's positive response
      assertEquals("00 00 00 00 02 F1 C3 C9 FF EF", c.next());
    } finally {
      stop(l);
    }
  }
}
