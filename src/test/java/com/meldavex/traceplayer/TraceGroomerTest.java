/*
 * Runs TraceGroomer.main on raw traces built with rawTrace and checks the groomed text: the header
 * line, the NEGOTIATE and BLOCK sections, and the suggested rules as xrule or vtRule lines. groom
 * writes each raw trace under its name in the working folder and reads back the groomer's name_OUT
 * file beside it. The MAINFRAME, AS400 and VT arrays are also used by the player tests, so their
 * bytes fix what those tests expect.
 */
package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.rawTrace;
import static com.meldavex.traceplayer.TestSupport.read;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;

/** TraceGroomer as a user runs it: trace files in the working folder. */
class TraceGroomerTest {

  // a TN3270 login: negotiation, a screen answered with ENTER and ABC typed at row 2 column 11, a menu left with PF3
  static final String[] MAINFRAME = {
      "H 0 FF FD 28", "C 10 FF FB 28", "H 10 FF FA 28 08 02 FF F0", "C 10 FF FC 28",
      "H 10 FF FD 19 FF FB 19 FF FD 00 FF FB 00", "C 10 FF FB 19 FF FD 19 FF FB 00 FF FD 00",
      "H 300 F5 C3 11 40 40 1D F0 C8 C5 D3 D3 D6 11 C1 D9 1D 40 13 11 C1 E4 1D F0 FF EF",
      "C 2000 7D C1 5D 11 C1 5A C1 C2 C3 FF EF",
      "H 400 F5 C3 11 40 40 1D F0 D4 C5 D5 E4 11 C1 D9 1D 40 13 FF EF",
      "C 1500 F3 C1 5A FF EF",
      "H 100 F5 C3 11 40 40 1D F0 C2 E8 C5 FF EF",
      "C 1000 7D C1 5A FF EF"};

  /**
   * FF FD is telnet IAC DO, so the first host block is negotiation and the later host blocks
   * become BLOCK0 and BLOCK1; the client's bytes 05 0A and C1 C2 C3 come out as ROW(5)COL(10) and
   * TEXT(ABC) in findsTheTraceTypeItself.
   */
  static final String[] AS400 = {
      "H 0 FF FD 27 FF FD 18", "C 10 FF FB 27 FF FB 18",
      "H 300 00 0A 12 A0 00 00 04 00 00 03 04 40 FF EF",
      "C 900 00 15 12 A0 00 00 04 00 00 03 05 0D F1 11 05 0A C1 C2 C3 FF EF",
      "H 200 00 0A 12 A0 00 00 04 00 00 03 04 41 FF EF",
      "C 900 00 0D 12 A0 00 00 04 00 00 03 05 0D 33 FF EF"};

  /**
   * Negotiation offers FF FD 03 and FF FB 03 where MAINFRAME starts with FF FD 28; groomed without
   * -TYPE, this trace is taken as ASERIES.
   */
  static final String[] ASERIES = {
      "H 0 FF FD 03 FF FB 03 FF FD 18", "C 10 FF FB 03 FF FD 03 FF FB 18",
      "H 300 F5 C3 11 40 40 C8 C5 D3 D3 D6 FF EF", "C 900 7D C1 5D 11 C1 5A C1 C2 C3 FF EF",
      "H 200 F5 C3 11 40 40 C2 E8 C5 FF EF", "C 900 7D C1 5A FF EF"};

  // telnet login: WILL ECHO/SGA, "login: ", bob typed and echoed, CR NUL, the reply, then exit typed
  static final String[] VT = {
      "H 0 FF FB 01 FF FB 03", "C 10 FF FD 01 FF FD 03", "H 300 6C 6F 67 69 6E 3A 20",
      "C 500 62", "H 5 62", "C 200 6F", "H 5 6F", "C 200 62", "H 5 62", "C 300 0D 00",
      "H 400 0D 0A 57 65 6C 63 6F 6D 65 0D 0A 24 20", "C 900 65 78 69 74 0D 00"};

  /**
   * The old _OUT is deleted first, so a result left by an earlier run cannot pass the checks; an
   * empty string means the groomer wrote no file, which the GROOM_NONE check relies on. Extra args
   * follow -INPUT on the command line.
   */
  static String groom(String name, String[] blocks, String... args) throws Exception {
    write(new File(name), rawTrace(blocks));
    new File(name + "_OUT").delete();
    String[] all = new String[args.length + 1];
    all[0] = "-INPUT(" + name + ")";
    System.arraycopy(args, 0, all, 1, args.length);
    TraceGroomer.main(all);
    File out = new File(name + "_OUT");
    return out.exists() ? read(out) : "";
  }

  @Test
  void groomsMainframeTrace() throws Exception {
    String out = groom("groom_mf.trc", MAINFRAME);
    // Host blocks starting with FF are named NEGOTIATE_n, and the first screen after them becomes
    // the initial block.
    assertTrue(out.contains(":: Type(MAINFRAME)Negotiate(NEGOTIATE_0)Initial(BLOCK0)"), out);
    // The dump line keeps its text column, and MINRESPONSE is 3, the length of the client's FF FB
    // 28 reply that follows this block.
    assertTrue(out.contains("[NEGOTIATE_0]\n FF FD 28 \t..(\n[MINRESPONSE(3)]\n"), out);
    assertTrue(out.contains("[ENDNEGOTIATION]\n\n====="), out);
    // The first screen carries RENEGOTIATE(*TN3270) and ALWAYSREPLY(OFF) ahead of its data.
    assertTrue(out.contains("[BLOCK0,lag(300)]\n[RENEGOTIATE(*TN3270)]\n[ALWAYSREPLY(OFF)]\n> F5 C3"), out);
    // The client block after BLOCK0 (7D, then 11 C1 5A and C1 C2 C3) becomes a rule toward BLOCK1,
    // written as xrule; TracePlayerTest renames it to RULE to enable it.
    assertTrue(out.contains("[xrule:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),BLOCK1]"), out);
    assertTrue(out.contains("[xrule:KEY(PF3),BLOCK2]"), out);
    // The last client input, after BLOCK2, has no host reply in the trace; the default that
    // follows it leads back to BLOCK0.
    assertTrue(out.contains("[DEFAULT,BLOCK0]"), out);

    // one analyzer, two traces: the second one's first block
    write(new File("FIRST.TRC"), rawTrace(MAINFRAME).replace("[BLOCK", "[FIRST"));
    // analyzeTrace() with no arguments works on the FIRST.TRC named here; the other two
    // constructor arguments are empty.
    TraceAnalyzer analyzer = new TraceAnalyzer("FIRST.TRC", "", "");
    assertTrue(analyzer.analyzeTrace());
    assertTrue(analyzer.analyzeTrace("groom_mf.trc", "", ""));
    // BLOCK0, not FIRST0: the second analyzeTrace call replaces the first block name that the
    // analyzer reports.
    assertEquals("BLOCK0", analyzer.getFirstBlockName());
  }

  @Test
  void findsTheTraceTypeItself() throws Exception {
    // No -TYPE argument: the groomer picks AS400 from the trace's bytes.
    String as400 = groom("GROOM_AS.TRC", AS400);
    assertTrue(as400.contains(":: Type(AS400)"), as400);
    assertTrue(as400.contains("[xrule:KEY(ENTER)&TEXT(ABC)ROW(5)COL(10),BLOCK1]"), as400);
    // RENEGOTIATE is written for the mainframe trace, not for this one.
    assertFalse(as400.contains("RENEGOTIATE"), as400);

    // ASERIES: negotiation and blocks, no suggestions
    String aseries = groom("GROOM_AS2.TRC", ASERIES);
    assertTrue(aseries.contains(":: Type(ASERIES)Negotiate(NEGOTIATE_0)Initial(BLOCK0)"), aseries);
    assertTrue(aseries.contains("[NEGOTIATE_0]\n FF FD 03 FF FB 03 FF FD 18"), aseries);
    assertTrue(aseries.contains("[BLOCK1,lag(200)]"), aseries);

    // no telltale bytes: nothing is written
    assertTrue(groom("GROOM_NONE.TRC", new String[] {"H 0 01 02", "C 0 03"}).isEmpty());
  }

  @Test
  void encodesVTTraces() throws Exception {
    // -TYPE(vt) is given in lower case here and -TYPE(VT) below, so the type name is read without
    // regard to case.
    String out = groom("GROOM_VT.TRC", VT, "-TYPE(vt)");
    assertTrue(out.contains("[NEGOTIATE_0]\n FF FB 01 FF FB 03"), out);
    // 6 is the length of the client's FF FD 01 FF FD 03 reply to the negotiation block.
    assertTrue(out.contains("[MINRESPONSE(6)]"), out);
    assertTrue(out.contains("[BLOCK0,lag(300)]\n 6C 6F 67 69 6E 3A 20"), out);
    // The host echoed b, o and b one at a time, so those bytes and CR NUL fold into one rule with
    // echoInput(true), printable bytes shown as characters and the others as 0x values.
    assertTrue(out.contains("[vtRule:userInputBytes(b o b 0x0D 0x00)echoInput(true),BLOCK1]"), out);
    // the echoed CR is trimmed from the reply
    assertTrue(out.contains("[BLOCK1,lag(400)]\n 0A 57 65"), out);
    // exit got no echo, so its rule has echoInput(false); as the trace's last input it leads back
    // to BLOCK0, and a DEFAULT of *DISCONNECT follows it.
    assertTrue(out.contains("[vtRule:userInputBytes(e x i t 0x0D 0x00)echoInput(false),BLOCK0]\n[DEFAULT,*DISCONNECT]"), out);

    // blank lines before and between the blocks are passed over
    write(new File("GROOM_VT2.TRC"), "\n" + rawTrace(VT).replace("\n\n", "\n\n\n"));
    TraceGroomer.main(new String[] {"-INPUT(GROOM_VT2.TRC)", "-TYPE(VT)"});
    String spaced = read(new File("GROOM_VT2.TRC_OUT"));
    assertTrue(spaced.contains("[vtRule:userInputBytes(e x i t 0x0D 0x00)echoInput(false),BLOCK0]\n[DEFAULT,*DISCONNECT]"), spaced);
  }

  @Test
  void writesCICSRuleSet() throws Exception {
    // None of the host blocks starts with FF, so there is no negotiation section, and the header
    // names RULESET as the initial screen.
    String out = groom("GROOM_CICS.TRC", new String[] {"H 100 C4 D7 D3 E2", "C 100 01", "H 100 C4 D7 D3 E2"}, "-TYPE(CICS)");
    assertTrue(out.contains(":: Type(CICS)Negotiate()Initial(RULESET)"), out);
    // The groomer writes its own RULESET section, whose first rule, an xRULE on PROGRAM, points at
    // BLOCK0.
    assertTrue(out.contains("[RULESET]\n[xRULE:PROGRAM(WWW$XXXXX),BLOCK0]"), out);
    assertTrue(out.contains("[DEFAULT,BLOCK1]"), out);
  }

  @Test
  void trimsLagAndPrefixesBlocks() throws Exception {
    // -TRIMLAG(true) drops every lag(...) from block headers and -BLOCKPREFIX(X) renames each
    // block, so the header, the section names and the rule targets all read XBLOCKn.
    String out = groom("GROOM_TRIM.TRC", MAINFRAME, "-TRIMLAG(true)", "-BLOCKPREFIX(X)", "-TR(ANALYSIS)");
    assertTrue(out.contains("\n[XBLOCK0]\n"), out);
    assertTrue(out.contains("Initial(XBLOCK0)"), out);
    assertTrue(out.contains("[xrule:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),XBLOCK1]"), out);
    assertFalse(out.contains("lag("), out);
  }
}
