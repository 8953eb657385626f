package com.meldavex.traceplayer;

import static com.meldavex.traceplayer.TestSupport.rawTrace;
import static com.meldavex.traceplayer.TestSupport.read;
import static com.meldavex.traceplayer.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavex.traceplayer.TestSupport.Client;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TraceReplayer on a desktop (Xvfb): a trace is picked in its dialog, typed in with xdotool. */
class TraceReplayerTest {

  @TempDir
  File dir;

  /** Runs TraceReplayer, picks the file in its dialog, waits for what it shows, then says BYE. */
  Process pick(String file) throws Exception {
    // the dialog opens in the folder that DataStreamTraceParamFile.txt in the temp folder names
    write(new File(dir, "DataStreamTraceParamFile.txt"), "TraceDir=" + dir + "\n");
    // java.io.tmpdir points at the temp folder, where the replayer looks for
    // DataStreamTraceParamFile.txt. Its output goes to replayer.log, which waitFor polls.
    Process replayer = new ProcessBuilder("java", "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"),
        "com.meldavex.traceplayer.TraceReplayer").directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "replayer.log")).start();
    // --sync blocks until the dialog window exists, so the keys below are not typed into another
    // window.
    xdotool("search", "--sync", "--name", "Please choose a trace file");
    xdotool("type", "--delay", "50", file);
    xdotool("key", "Return");
    return replayer;
  }

  /**
   * Fails the test if xdotool has not exited within 30 seconds. Its output is thrown away.
   */
  static void xdotool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "xdotool";
    System.arraycopy(args, 0, command, 1, args.length);
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertTrue(p.waitFor(30, TimeUnit.SECONDS), String.join(" ", command));
  }

  /**
   * Polls every 100 ms, 150 times, so about 15 seconds, and returns the whole log once the text is
   * in it.
   */
  String waitFor(String text) throws Exception {
    for (int i = 0; i < 150; i++) {
      String log = read(new File(dir, "replayer.log"));
      if (log.contains(text)) return log;
      Thread.sleep(100);
    }
    throw new AssertionError("no \"" + text + "\" in:\n" + read(new File(dir, "replayer.log")));
  }

  /**
   * BYE is written only while the replayer runs. It must then exit within 20 seconds.
   */
  static void bye(Process replayer) throws Exception {
    if (replayer.isAlive()) {
      OutputStream console = replayer.getOutputStream();
      console.write("BYE\n".getBytes());
      console.flush();
    }
    assertTrue(replayer.waitFor(20, TimeUnit.SECONDS));
  }

  @Test
  void groomsAndPlaysAPickedTrace() throws Exception {
    // a raw trace is groomed beside itself, a batch file written, and it is played on port 23
    write(new File(dir, "mf.trc"), rawTrace(TraceGroomerTest.MAINFRAME));
    Process replayer = pick("mf.trc");
    String log = waitFor("AutoMode               MAINFRAME");
    bye(replayer);
    assertTrue(log.contains("Port Number            23"), log);
    assertTrue(read(new File(dir, "mf.trc_GROOMED")).contains("[xrule:KEY(ENTER)&TEXT(ABC)ROW(2)COL(11),BLOCK1]"));
    String batch = read(new File(dir, "RUN_mf.trc_GROOMED.BAT"));
    assertTrue(batch.contains("java com.meldavex.traceplayer.TracePlayer  -MFINIT(BLOCK0@mf.trc_GROOMED) "
        + "-MFNEGOTIATE(NEGOTIATE_0@mf.trc_GROOMED) -AUTOMODE(MAINFRAME) -P(23) -TIMEOUT(-1)"), batch);

    // a groomed trace is played as it is, on the port of its header
    int port = TestSupport.freePort();
    // P(port) in the header moves playback from port 23 to a free port.
    String groomed = read(new File(dir, "mf.trc_GROOMED")).replace("Initial(BLOCK0)", "Initial(BLOCK0)P(" + port + ")");
    write(new File(dir, "ready.trc"), groomed.replace("[xrule:", "[RULE:"));
    replayer = pick("ready.trc");
    // Connects only after the prompt, once the listener is up.
    waitFor("Ready >");
    try (Client c = new Client(port)) {
      TracePlayerTest.negotiateByScreens(c);
      c.send("7D C1 5D 11 C1 5A C1 C2 C3 FF EF");
      assertEquals(TracePlayerTest.MF_BLOCK1, c.next());
    } finally {
      bye(replayer);
    }
    // A trace that is already groomed is not groomed again.
    assertFalse(new File(dir, "ready.trc_GROOMED").exists());
  }
}
