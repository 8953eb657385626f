/*
 * Reads console lines on its own thread and passes each one to the TracePlayer given through
 * setAnalyzer, which must be set before run starts. Reading stops when the analyzer returns false,
 * the input reaches end of stream, or any exception is thrown.
 */
package com.meldavex.traceplayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
  * this class handles console input from the player.
  */
public class ConsoleHandler implements Runnable {

    private TracePlayer m_analyzer = null;

    /**
     * Loop flag; once it is false, run finishes after the current readLine returns.
     */
    protected boolean m_keepUp = true;

    public boolean setAnalyzer(TracePlayer analyzer) {
        m_analyzer = analyzer;
        return true;
    }

    public void run() {
        System.out.print("Ready >");
        BufferedReader reader =
            new BufferedReader( new InputStreamReader(System.in));

        if (null == reader) {
            System.out.println("Warning. null BufferedReader(" +
                     " new InputStreamReader(System.in).");
        } else {
            String line = null;
            while(m_keepUp) {
                line = null;
                try {
                    line = reader.readLine();
                    if (null == line) {
                        System.out.println("Warning. null console input. " +
                                     "Exiting Console thread. (CTL+C to Exit)");
                        m_keepUp = false;
                    } else {
                        // The analyzer's boolean reply decides whether the console keeps reading.
                        m_keepUp = m_analyzer.analyzeConsoleInput(line);
                    }
                } catch (Exception e) {
                    System.out.println("Error in Console: <" + e + ">");
                    m_keepUp = false;
                }
            }
        }
        System.out.println ("Console Reader closing.");
    }
}
