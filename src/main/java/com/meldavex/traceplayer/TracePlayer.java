/*
 * Starts a trace-replay server. It reads default parameters from a traceplayer.params file beside
 * the jar or class, then the command-line arguments, into local settings. It then prints help or
 * the resulting run parameters and, unless help was asked for, binds a ServerSocket and runs a
 * TNListener and a ConsoleHandler on their own threads. File parameters are parsed before the
 * arguments, so for a setting given in both places the command-line value is applied last and
 * wins. The main thread sleeps in goTracePlayer until m_keepUp is cleared, as by the BYE console
 * command handled in analyzeConsoleInput, then signals both threads to stop; console commands
 * reach the running listener through m_clearingHouse, which goTracePlayer sets before either
 * thread starts.
 */
package com.meldavex.traceplayer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

/**
 * Holds the shutdown flag and the listener reference shared between the main thread's wait loop
 * and console command handling; main builds one instance, tp, for both roles.
 */
public class TracePlayer {

  /**
   * Polled once a second by goTracePlayer and cleared by the BYE console command; volatile so a
   * clear made on another thread is seen by the polling loop.
   */
  volatile boolean m_keepUp = true;
  /**
   * The running listener, null until goTracePlayer stores it; setAutoMode and most console
   * commands dereference it directly, so they may only be called after goTracePlayer has begun.
   */
  TNListener m_clearingHouse = null;
  

  /**
   * Runs in four phases: locate and read the default params file, parse all parameters, print help
   * and the effective settings, then start serving unless help was requested. Bad parameters are
   * only reported on standard out; startup carries on with the remaining ones.
   */
  public static void main(String[] args) {
    // File.separatorChar is '/' on UNIX-like systems, where file and path names in specs are
    // case-sensitive.
    if ('/' == File.separatorChar) {
      System.out.println("Note: updated for use on UNIX platforms. Case MATTERS for files and paths!");
    }
    
    // These stay empty, null and zero when no params file is found or reading it fails, so the
    // parsing loop then sees only the command-line arguments.
    String paramsFileName = "";
    Vector paramsVector = null;
    int paramsVectorCount = 0;

    // Any exception while locating or reading the params file is caught below and only printed;
    // startup continues with paramsVectorCount still 0.
    try {
      // find the directory of the jar (or class) we were invoked from ...
      String thisClassURL = TracePlayer.class.getClassLoader().getResource("com/meldavex/traceplayer/TracePlayer.class").toString();
      // From a jar the class URL has the form
      // jar:file:/dir/name.jar!/com/meldavex/traceplayer/TracePlayer.class, where the '!' ends the
      // jar path.
      int jarPos = thisClassURL.indexOf("jar:file:/");
      int jarEnd;
      if (jarPos > -1) {
        jarPos += 9; // skip past "jar:file:", keeping the leading "/"
        // Worked example: in jar:file:/opt/tp/tp.jar!/com/..., jarPos 0 becomes 9 (the '/' of
        // /opt), jarEnd is the index of '!', and the last '/' before it ends the directory
        // /opt/tp/.
        jarEnd = thisClassURL.indexOf("!");
      } else {
        jarPos = thisClassURL.indexOf("file:/") + 5; //allow for file:, keeping the leading "/"
        //jar not found.  
        //we're probably in a non-jar environment.
        //find where the Class is, on it's path
        jarEnd = thisClassURL.lastIndexOf(".class");
      } 
      // Keeps everything up to and including the last '/' before jarEnd. That is the jar's
      // directory, or without a jar the package directory holding TracePlayer.class
      // (…/com/meldavex/traceplayer/), not the class-path root.
      String paramsName = thisClassURL.substring(jarPos,thisClassURL.lastIndexOf("/", jarEnd) + 1);
      // The path keeps its leading '/', e.g. /opt/tp/traceplayer.params.
      paramsFileName = paramsName + "traceplayer.params";
      File f = new File(paramsFileName);
      // When the file is absent only a note is printed, and parsing uses the command line alone.
      if (f.exists()) {
        ScreenFetcher sf = new ScreenFetcher();
        // Reads the default section of the params file through ScreenFetcher; each element of the
        // returned Vector is treated as one parameter string, exactly as if it had been given on
        // the command line.
        paramsVector = sf.grabScreen(false, paramsFileName, "default");
        // A null result leaves paramsVectorCount at 0 and prints nothing, while an empty Vector
        // prints the warning.
        if (null != paramsVector) {
          paramsVectorCount = paramsVector.size();
          if (paramsVectorCount > 0) {
            System.out.println("INFO: found [default] parameters in " + paramsFileName);
          } else {
            System.out.println("WARNING: did not find [default] parameters in " + paramsFileName);
          }
        }
      } else {  
        System.out.println("INFO: no default file at " + paramsFileName);
      }
      
    } catch (Exception e) {
      // Reached, among other cases, when getResource finds no class file and toString is then
      // called on null.
      System.out.println("oops! " + e.toString());
    }

    // Only the argument loop sets it, and that loop ends only by setting it, so it is true once
    // parsing finishes.
    boolean doOperation = false; // this switch is thrown once all params have been parsed

    // Built-in defaults, used when no parameter overrides them; most help lines below print the
    // values as they stand after parsing, so they show effective rather than built-in values.
    int portNumber = 23;
    int threadPoolSize = 20;
    int timeoutMinutes = 10;
    int lagThreshold = 250;
    boolean fileCacheFlag = false;
    int maximumClients = 20000;
    String hostIP = "Localhost";
    // NOTE: port 23 is default for ALL session "types" -- if not changed (below)

    int autoMode = TNListener.AUTOMODE_NONE; 
    // Destination port used in sniffer mode (shown as HostPort), separate from portNumber, the
    // port this process listens on.
    int hostPort = 23;

    String traceParameters = "";
    // Separate screen and file parts for the mainframe and AS400 specs; each *SCREEN or *FILE
    // parameter updates one part and rebuilds the whole spec from both.
    String mfNegotiationFile = "";
    String mfNegotiationScreen = "";
    String as400NegotiationFile = "";
    String as400NegotiationScreen = "";

    // The init parts start equal to the two halves of mfInitSpec and as400InitSpec, so changing
    // only one half keeps the other default.
    String mfInitFile = "mainframe/mainframe.trc";
    String mfInitScreen = "SCREEN0";
    String as400InitFile = "as400/as400.trc";
    String as400InitScreen = "SCREEN0";

    // Specs have the form screen@filespec, e.g. SCREEN0@mainframe/mainframe.trc; init specs have
    // defaults while negotiation specs start empty.
    String mfNegotiationSpec = "";
    String mfInitSpec = "SCREEN0@mainframe/mainframe.trc";
    String as400NegotiationSpec = "";
    String as400InitSpec = "SCREEN0@as400/as400.trc";
    String aseriesNegotiationSpec = "";
    String aseriesInitSpec = "SCREEN0@aseries/aseries.trc";
    String u2200NegotiationSpec = "";
    String u2200InitSpec = "SCREEN0@U2200/U2200.trc";
    String vtInitSpec =   "NEGOTIATE_0@VT/VT.trc";
    String cicsInitSpec = "RULESET@CICS/CICS.trc";
    String imsInitSpec =  "ruleset@IMS/IMS.trc";
    String mfPrinterNegotiationSpec = "";
    String mfPrinterInitSpec = "";

    String traceOutputDirectory = "";   // empty: use the default (%temp%)

    // True only when AUTOMODE named a recognized mode; it decides whether the run summary shows
    // every spec or only the chosen mode's.
    boolean autoModeWasSet = false;

      int paramIndex = 0;
      String paramIn = "";

    // One instance serves the parsing loop (for -HISTORY) and, later, the console handler and the
    // shutdown flag.
    TracePlayer tp = new TracePlayer();
    boolean requestedHelp = false;
    boolean requestedAnnotationsHelp = false;


    // pa turns each raw parameter into a ParamDataItem whose m_paramType selects the case below;
    // paramData is cleared after each recognized parameter.
    ParamAnalyzer pa = new ParamAnalyzer();
    ParamAnalyzer.ParamDataItem paramData = null;

    // With nothing from the file and no arguments, parsing is skipped and the server starts with
    // every default.
    if ((0 == args.length + paramsVectorCount) ) { // no parameters coming in?
      doOperation = true; 
    } else {                                        //parameters!
    // default-file parameters come first, then the command line
    while (!doOperation) {
      // One index runs across both sources: with 2 file parameters and 3 arguments, indices 0-1
      // read paramsVector, 2-4 read args[0]-args[2], and index 5 ends the loop.
      if (paramIndex < paramsVectorCount) {
        paramIn = (String) paramsVector.elementAt(paramIndex);
      } else if (paramIndex >= args.length + paramsVectorCount) {
        doOperation = true;
        break;
      } else {
        // Subtracting paramsVectorCount maps the combined index back into args.
        paramIn = args[paramIndex - paramsVectorCount];
      }

        paramData = pa.analyzeParam(paramIn);
        boolean okay = true; // false when the parameter was not recognized
        // Each case stores its value in a local only; nothing reaches the listener until the whole
        // list has been parsed.
        switch (paramData.m_paramType) {
          case ParamAnalyzer.PARAMPORT:
            portNumber = paramData.intValue();
            okay = true;
            break;//************************************
          case ParamAnalyzer.PARAMTHREADS:
            threadPoolSize = paramData.intValue(); 
            break;//************************************
          case ParamAnalyzer.PARAMTIMEOUT:
            timeoutMinutes = paramData.intValue();
            break;//************************************
          case ParamAnalyzer.PARAMTRACING:
            traceParameters = paramData.m_paramStr;
            okay = true;
            break;//************************************
          case ParamAnalyzer.PARAMMFNEGOTIATE: 
            mfNegotiationSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMMFINIT: 
              mfInitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMAS400NEGOTIATE: 
            as400NegotiationSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMAS400INIT: 
            as400InitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMU2200NEGOTIATE: 
            u2200NegotiationSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMU2200INIT: 
            u2200InitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMASERIESNEGOTIATE: 
            aseriesNegotiationSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMASERIESINIT: 
            aseriesInitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMVTINIT: 
            vtInitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMCICSINIT: 
            cicsInitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMIMSINIT: 
            imsInitSpec = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMAUTOMODE:
            autoModeWasSet = true;
            // Matched by prefix in this order, so a value such as MAINFRAME3270 still selects
            // MAINFRAME; MFPRINTER stays distinct because it does not start with MAINFRAME.
            if (paramData.m_paramStr.startsWith("MAINFRAME"))        autoMode = TNListener.AUTOMODE_MAINFRAME;
            else if (paramData.m_paramStr.startsWith("AS400")) 			 autoMode = TNListener.AUTOMODE_AS400;
            else if (paramData.m_paramStr.startsWith("ASERIES"))       autoMode = TNListener.AUTOMODE_ASERIES;
            else if (paramData.m_paramStr.startsWith("U2200"))       {
                autoMode = TNListener.AUTOMODE_U2200;
                // U2200 mode also moves the listening port to 102, replacing any earlier -p value;
                // a -p given after AUTOMODE still wins, since parameters are applied in order.
                portNumber = 102;
            }
            else if (paramData.m_paramStr.startsWith("VT")) autoMode = TNListener.AUTOMODE_VT;
            else if (paramData.m_paramStr.startsWith("CICS")) autoMode = TNListener.AUTOMODE_CICS;
            else if (paramData.m_paramStr.startsWith("IMS")) autoMode = TNListener.AUTOMODE_IMS;
            else if (paramData.m_paramStr.startsWith("SNIFFER")) autoMode = TNListener.AUTOMODE_SNIFFERHOST;
            else if (paramData.m_paramStr.startsWith("MFPRINTER")) autoMode = TNListener.AUTOMODE_MAINFRAMEPRINTER;
            else {
              // An unrecognized mode cancels any earlier AUTOMODE, going back to no auto mode and
              // the full run summary.
              autoModeWasSet = false;
              autoMode = TNListener.AUTOMODE_NONE;
            }
            break;//************************************
          case ParamAnalyzer.PARAMFILECACHE:
            // Any value other than TRUE, in any letter case, turns caching off.
            fileCacheFlag = (paramData.m_paramStr.equalsIgnoreCase("TRUE"));
            break;//************************************
          case ParamAnalyzer.PARAMLAG:
            lagThreshold = paramData.intValue();
            break;//************************************
          case ParamAnalyzer.PARAMHOSTIP: 
            hostIP = paramData.m_paramStr;
            break;//************************************
          case ParamAnalyzer.PARAMHOSTPORT: 
            hostPort = paramData.intValue();
            break;//************************************
          case ParamAnalyzer.PARAMHELP:
            requestedHelp = true;
            break;//************************************
          case ParamAnalyzer.PARAMHELPANNOTATE:
            requestedAnnotationsHelp = true;
            break;//************************************
          case ParamAnalyzer.PARAMMAXCLIENTS: 
            maximumClients = paramData.intValue();
            break;//************************************
          case ParamAnalyzer.PARAMSNIFFERDIRECTORY: {
              traceOutputDirectory = paramData.m_paramStr;
            break;//************************************
          }
          case ParamAnalyzer.PARAMHISTORY:
            // Prints the change notes at once, during parsing, before any help or run summary.
            tp.ShowLatest();
            break;//************************************
          case ParamAnalyzer.PARAMMFPRINTERNEGOTIATE: {
            mfPrinterNegotiationSpec = paramData.m_paramStr;
            break;//************************************
          }
          case ParamAnalyzer.PARAMMFPRINTERINIT: {
            mfPrinterInitSpec = paramData.m_paramStr;
            break;//************************************
          }
          // Counted as recognized so it is not reported as uncaught.
          case ParamAnalyzer.PARAMRULEMAYBE: // recognized, nothing to do
            break;//************************************

          //following cases are the screen and file parts of the negotiation and init specs
          case ParamAnalyzer.PARAMMFNEGOTIATIONSCREEN: 
            mfNegotiationScreen = paramData.m_paramStr;
            // Rebuilds the spec from both held parts; e.g. with no negotiation file given yet,
            // screen N1 yields N1@. Because the parts are kept apart from the spec, a later part
            // parameter replaces a whole spec set earlier by -MFNEGOTIATE.
            mfNegotiationSpec = mfNegotiationScreen + "@" + mfNegotiationFile;
            break;//************************************
          case ParamAnalyzer.PARAMMFNEGOTIATIONFILE: 
            mfNegotiationFile = paramData.m_paramStr;
            mfNegotiationSpec = mfNegotiationScreen + "@" + mfNegotiationFile;
            break;//************************************
          case ParamAnalyzer.PARAMMFINITSCREEN: 
            mfInitScreen = paramData.m_paramStr;
            // With the default file part, -MFINITSCREEN(S2) yields S2@mainframe/mainframe.trc.
            mfInitSpec = mfInitScreen + "@" + mfInitFile;
            break;//************************************
          case ParamAnalyzer.PARAMMFINITFILE: 
            mfInitFile = paramData.m_paramStr;
            mfInitSpec = mfInitScreen + "@" + mfInitFile;
            break;//************************************
          case ParamAnalyzer.PARAMAS400NEGOTIATIONSCREEN: 
            as400NegotiationScreen = paramData.m_paramStr;
            // Same rebuild as the mainframe cases, using the AS400 parts.
            as400NegotiationSpec = as400NegotiationScreen + "@" + as400NegotiationFile;
            break;//************************************
          case ParamAnalyzer.PARAMAS400NEGOTIATIONFILE: 
            as400NegotiationFile = paramData.m_paramStr;
            as400NegotiationSpec = as400NegotiationScreen + "@" + as400NegotiationFile;
            break;//************************************
          case ParamAnalyzer.PARAMAS400INITSCREEN: 
            as400InitScreen = paramData.m_paramStr;
            as400InitSpec = as400InitScreen + "@" + as400InitFile;
            break;//************************************
          case ParamAnalyzer.PARAMAS400INITFILE: 
            as400InitFile = paramData.m_paramStr;
            as400InitSpec = as400InitScreen + "@" + as400InitFile;
            break;//************************************

          default:
            // Only unknown types reach here; every recognized case leaves okay at its initial
            // true.
            okay = false;
            break;
        }
        
        // An unrecognized parameter whose upper-cased form begins with -ROBIN is accepted and
        // turns on both help displays.
        if ((!okay) 
            && (0 == paramIn.toUpperCase().indexOf("-ROBIN") )) { //i.e., as the first characters
          okay = true;
          requestedHelp = true;
          requestedAnnotationsHelp = true;
        }
        
        // Recognized parameters pass silently; unrecognized ones are reported and skipped, and
        // parsing goes on with the next.
        if (okay) {
  
          paramData = null;
        } else {
          
          System.out.println("un-caught parameter \"" + paramIn + "\"");
        }
      paramIndex++;
    }
    
    }//while parameters to process, parse them.

  


    // Help is printed after parsing, so the spec and value placeholders show what the given
    // parameters produced.
    if (requestedHelp) {
      System.out.println("TracePlayer arguments are:");
      System.out.println("\t-p(23)                   port to listen on");
      System.out.println("\t-th(20)                  number of service threads in pool");
      System.out.println("\t-TIMEOUT(10)             number of minutes of dead conversation before dropping connection ");
      System.out.println("\t-tr(screens,users,etc)   many parameters");
      System.out.println("\t-MFNEGOTIATE(" + mfNegotiationSpec + ")");
      System.out.println("\t                         if non-standard negotiation, use the file negotiation");
      System.out.println("\t                         (e.g. -MFNEGOTIATE(SCREEN0@mainframe/TN3270.trc)");
      System.out.println("\t-MFINIT(" + mfInitSpec + ")");
      System.out.println("\t-AS400NEGOTIATE( " + as400NegotiationSpec + ")");
      System.out.println("\t                         if non-standard negotiation, use the file negotiation");
      System.out.println("\t                         (e.g. -AS400NEGOTIATE(SCREEN0@AS400/TN5250.trc)");
      System.out.println("\t-AS400INIT(" + as400InitSpec + ")");
      System.out.println("\t-ASERIESNEGOTIATE(" + aseriesNegotiationSpec + ")");
      System.out.println("\t                         if non-standard negotiation, use the file negotiation");
      System.out.println("\t                         (e.g. -ASERIESNEGOTIATE(SCREEN0@aseries/aseries.trc)");
      System.out.println("\t-ASERIESINIT(" + aseriesInitSpec + ")");
      System.out.println("\t-U2200NEGOTIATE( " + u2200NegotiationSpec + ")");
      System.out.println("\t                         if non-standard negotiation, use the file negotiation");
      System.out.println("\t                         (e.g. -U2200NEGOTIATE(SCREEN0@2200/2200.trc)");
      System.out.println("\t-U2200INIT(" + u2200InitSpec + ")");
      System.out.println("\t-VTINIT(" + vtInitSpec + ")");
      System.out.println("\t-CICSINIT(" + cicsInitSpec + ")");
      System.out.println("\t-IMSINIT(" + imsInitSpec + ")");
      System.out.println("\t-MFPRINTERNEGOTIATE(" + mfPrinterNegotiationSpec + ")");
      System.out.println("\t                         (e.g. -MFPRINTERNEGOTIATE(DOTN3270E@mfprinter/PRINTER.trc)");
      System.out.println("\t-MFPRINTERINIT(" + mfPrinterInitSpec + ")");
      System.out.println("\t                         (e.g. -MFPRINTERINIT(THEBINDE@mfprinter/PRINTER.trc)");
      System.out.println("\t-AUTOMODE(none)          MAINFRAME, AS400, ASERIES, 2200, VT, CICS, IMS, MFPRINTER or SNIFFER");
      System.out.println("\t-FILECACHE(" + fileCacheFlag + ")\t\t FALSE - to cache files for load testing");
      System.out.println("\t-LAG(" + lagThreshold + ")");
      System.out.println("\t                         Minimum Lag(250) to pay attention to, default 250");
      System.out.println("\t-HostIP(" + hostIP + ")");
      System.out.println("\t                         Destination address for Sniffer to pass data to.");
      System.out.println("\t-HostPort(" + hostPort + ")");
      System.out.println("\t                         Destination port for Sniffer to pass data to.");
      System.out.println("\t-MaxClients(" + maximumClients + ")");
      System.out.println("\t                         Maximum client connections to be allowed concurrently.");
      System.out.println("\t                         (This is applied against the NEXT client.)");
      System.out.println("\t-SnifferDirectory(param) Set the directory sniffer traces will go to. (default %temp%)");
      System.out.println("\t------------------------------------------------");
      System.out.println("\t-? (this screen)");
      System.out.println("\t-?ANNOTATIONS");
      System.out.println("\t-HISTORY");

      if ('/' == File.separatorChar) {
        System.out.println("Note: updated for use on UNIX platforms. Case MATTERS for files and paths!");
      }
    }
    // The annotation reference is printed too when asked for, so both help screens can appear in
    // one run.
    if (requestedAnnotationsHelp) {
      displayAnnotations();
    }

    if (doOperation) {

      // The settings summary is still printed when help was requested, headed as what the run
      // would use.
      if (requestedHelp || requestedAnnotationsHelp) System.out.println("------------- run parameters would be:");
      System.out.println("\tTraceParameters        \"" + traceParameters + "\"");
      System.out.println("\tPort Number            " + portNumber);
      System.out.println("\tThreadPoolSize         " + threadPoolSize);
      System.out.println("\tTimeoutMinutes         " + timeoutMinutes);

      // Without a recognized auto mode the negotiation and init specs are listed with AutoMode
      // none; FILECACHE, LAG and MaxClients appear only in the auto-mode branch.
      if (!autoModeWasSet) {
        System.out.println("\tMF Negotiation           " + mfNegotiationSpec);
        System.out.println("\tMF Initialization        " + mfInitSpec);
        System.out.println("\tAS400 Negotiation        " + as400NegotiationSpec);
        System.out.println("\tAS400 Initialization     " + as400InitSpec);
        System.out.println("\tASeries Negotiation      " + aseriesNegotiationSpec);
        System.out.println("\tASeries Initialization   " + aseriesInitSpec);
        System.out.println("\tU2200 Negotiation        " + u2200NegotiationSpec);
        System.out.println("\tU2200 Initialization     " + u2200InitSpec);
        System.out.println("\tCICS Initialization      " + cicsInitSpec);
        System.out.println("\tIMS Initialization       " + imsInitSpec);
        System.out.println("\tMFPRINTER Negotiation    " + mfPrinterNegotiationSpec);
        System.out.println("\tMFPRINTER Initialization " + mfPrinterInitSpec);
        System.out.print(  "\tAutoMode               ");
        System.out.println("none");
      } else {
        System.out.print(  "\tAutoMode               ");
        // Lists only the settings the chosen mode uses.
        switch (autoMode) {
          default:
            System.out.println("none");
            break;
          case TNListener.AUTOMODE_MAINFRAME:
            System.out.println("MAINFRAME");
            System.out.println("\t\tMF Negotiation         " + mfNegotiationSpec);
            System.out.println("\t\tMF Initialization      " + mfInitSpec);
            break;
          case TNListener.AUTOMODE_AS400:
            System.out.println("AS400");
            System.out.println("\t\tAS400 Negotiation      " + as400NegotiationSpec);
            System.out.println("\t\tAS400 Initialization   " + as400InitSpec);
            break;
          case TNListener.AUTOMODE_ASERIES:
            System.out.println("ASERIES");
            System.out.println("\t\tASeries Negotiation    " + aseriesNegotiationSpec);
            System.out.println("\t\tASeries Initialization " + aseriesInitSpec);
            break;
          case TNListener.AUTOMODE_U2200:
            System.out.println("U2200");
            System.out.println("\t\tU2200 Negotiation      " + u2200NegotiationSpec);
            System.out.println("\t\tU2200 Initialization   " + u2200InitSpec);
            break;
          case TNListener.AUTOMODE_VT:
            System.out.println("VT");
            System.out.println("\t\tVT Initialization      " + vtInitSpec);
            break;
          case TNListener.AUTOMODE_CICS:
            System.out.println("CICS");
            System.out.println("\t\tCICS Initialization    " + cicsInitSpec);
            break;
          case TNListener.AUTOMODE_IMS:
            System.out.println("IMS");
            System.out.println("\t\tIMS Initialization     " + imsInitSpec);
            break;
          case TNListener.AUTOMODE_MAINFRAMEPRINTER:
            System.out.println("MFPRINTER");
            System.out.println("\t\tMFPRINTER Negotiation         " + mfPrinterNegotiationSpec);
            System.out.println("\t\tMFPRINTER Initialization      " + mfPrinterInitSpec);
            break;
          // Sniffer mode lists where data is passed (HostIP, HostPort) and the trace directory; an
          // empty directory stands for the default noted at traceOutputDirectory.
          case TNListener.AUTOMODE_SNIFFERHOST:
            System.out.println("SNIFFER");
            System.out.println("\t\tHostIP                 " + hostIP);
            System.out.println("\t\tHostPort               " + hostPort);
            System.out.println("\t\tSnifferDirectory       " + traceOutputDirectory);
            break;
        }
        System.out.println("\tFILECACHE              " + fileCacheFlag);
        System.out.println("\tLAG                    " + lagThreshold);
        System.out.println("\tMaxClients             " + maximumClients);
      }

      // Requesting either help screen stops here: settings are shown, but no socket is opened.
      if (!requestedHelp && !requestedAnnotationsHelp) {
        try {
          // Binds the listening port before anything else; if it is taken, the IOException below
          // is printed and main ends without starting any threads.
          ServerSocket ss = new ServerSocket(portNumber);
          //================  create and launch a TNListener
          {
            // Every parsed setting is copied into the listener before its thread starts, including
            // the specs of modes not selected.
            TNListener l = new TNListener();
            l.setSocket(ss);
            l.setThreadCount(threadPoolSize);
            l.setMFNegotiationSpec(mfNegotiationSpec);
            l.setMFInitSpec(mfInitSpec);
            l.setMFPrinterNegotiationSpec(mfPrinterNegotiationSpec);
            l.setMFPrinterInitSpec(mfPrinterInitSpec);
            l.setAS400NegotiationSpec(as400NegotiationSpec);
            l.setAS400InitSpec(as400InitSpec);
            l.setASeriesNegotiationSpec(aseriesNegotiationSpec);
            l.setASeriesInitSpec(aseriesInitSpec);
            l.setU2200NegotiationSpec(u2200NegotiationSpec);
            l.setU2200InitSpec(u2200InitSpec);
            l.setVTInitSpec(vtInitSpec);
            l.setCICSInitSpec(cicsInitSpec);
            l.setIMSInitSpec(imsInitSpec);

            l.setTimeoutMinutes(timeoutMinutes);
            l.setTraceParameters(traceParameters);
            // autoMode is AUTOMODE_NONE unless a recognized AUTOMODE parameter was parsed.
            l.setAutoMode(autoMode);
            l.setFileCacheFlag(fileCacheFlag);
            l.setLagThreshold(lagThreshold);
            l.setHostIP(hostIP);
            l.setHostPort(hostPort);
            l.setMaximumClients(maximumClients);
            l.setTraceOutputDirectory(traceOutputDirectory);
            //============= create and launch a consoleHandler
            ConsoleHandler ch = new ConsoleHandler();
            // The console handler gets the same tp instance whose m_keepUp and m_clearingHouse the
            // main thread uses.
            ch.setAnalyzer(tp);
            Thread t = new Thread(ch);
            // The listener runs on its own thread, apart from the console thread made from ch.
            Thread tt = new Thread(l);
            // Blocks until shutdown is requested; only then is the server socket closed.
            tp.goTracePlayer(ch, t, l, tt);
            ss.close();
          }
        } catch (IOException ioe) {
          System.out.println("error opening socket : " + ioe.toString());
          System.out.println("Make sure no other application is camping on this socket.");
        }
      }
    }
    // Printed on every path, including help-only runs and socket failures.
    System.out.println("Have a nice day.");
  }


  /**
   * Static and stateless: prints the reference for the bracketed annotations in trace files, such
   * as screen labels, LAG, CONTINUE, RULE, VTRULE and host-action forms.
   */
  public static void displayAnnotations() {
    System.out.println("TracePlayer annotation support includes:");
    System.out.println("------- basic rule support");
    System.out.println("   [screen1]                               \tscreen label");
    System.out.println("   [screen2,LAG(999)                       \tprogrammed lag (less than 250 ms threshold is discarded)");
    System.out.println("   [screen3,LAG(*low(1000)high(5000))]     \trandom lag");
    System.out.println("");
    System.out.println("   [CONTINUE]                              \tcontinuation immediately (default to next screen)");
    System.out.println("   [CONTINUE,screen]                       \tcontinuation immediately (within the same file)");
    System.out.println("   [CONTINUE,screen@filespec]              \tcontinuation immediately");
    System.out.println("");
    System.out.println("   [DEFAULT,screen@filespec]               \tabsent a matching rule, go to this screen");
    System.out.println("");
    System.out.println("   'screen' alone defaults to the current file");
    System.out.println("   'screen@filespec' is more specific, and can include directory specification");
    System.out.println("   file specifications can be relative '../mainframe.trc' or 'es9000/es9000.trc'");
    System.out.println("       Win32 and UNIX platforms can use the 'forward slash' directory marker character");
    System.out.println("   The specification can be variable: freq(nn)screen@filespec,freq(nn)screen@filespec,freq(nn)screen@filespec]");
    System.out.println("   The filespec may also be '*disconnect', - which will drop the connection when this rule is hit ");
    System.out.println("");
    System.out.println("------- response rule support");
    System.out.println("   [RULE:KEY(aidkey),screen@filespec]      \tcertain aid key");
    System.out.println("   [RULE:KEY(aidkey)ROW(23)COL(17)SCR(132),screen@filespec]\taid key, when cursor at a particular location");
    System.out.println("                                                          \tSCR is necessary to override 80 column default");
    System.out.println("   [RULE:KEY(aidkey)DROPANCHOR(),screen..] \tset a return point");
    System.out.println("   [RULE:KEY(aidkey)WEIGHANCHOR(),screen..]\tjump back to a return point");
    System.out.println("   --- ");
    System.out.println("   [RULE:TEXT(text),screen@filespec]       \tif any field STARTS WITH this text");
    System.out.println("   [RULE:TEXT(text)ROW(23)COL(17)SCR(132),screen@filespec]\tif the field at a certain location STARTS WITH this text");
    System.out.println("                                                          \tSCR is necessary to override 80 column default");
    System.out.println("   [RULE:TEXTX(text),screen@filespec]      \tif any field EXACTLY MATCHES this text");
    System.out.println("   [RULE:TEXTS(text),screen@filespec]      \tif any field SOMEWHERE HAS this text");
    System.out.println("");
    System.out.println("   VT processing requires a different rule set entirely, - see VT RULES (below)");
    System.out.println("");
    System.out.println("   CICS responses are essentially 'BLOBs'. The PROGRAM field and the PAYLOAD area have been isolated for analysis.");
    System.out.println("   [RULE:PROGRAM(TEXT),screen@filespec]    \tthis verifies against the named CICS host program");
    System.out.println("       NOTE: the CICS 'PAYLOAD' is NOT entirely text data. The Code Page 37 is attempted, with '.' used outside of the character range.");
    System.out.println("   [RULE:PAYLOAD(TEXT),screen@filespec]    \tthis verifies against the character translation 'PAYLOAD'");
    System.out.println("   [RULE:PAYLOAD(TEXT)OFFSET(12),screen@filespec]    \tthis verifies against the character translation at a particular place in the 'PAYLOAD'");
    System.out.println("       PAYLOADX is the rule for a HEX scan across the data.");
    System.out.println("   [RULE:PAYLOADX(C5 02 XX),screen@filespec]    \tthis verifies against raw data in the 'PAYLOAD' ");
    System.out.println("   [RULE:PAYLOADX(XX 01 C2)OFFSET(12),screen@filespec]    \tthis verifies against the raw data at a particular place in the 'PAYLOAD'");
    System.out.println("");
    System.out.println("   [INCLUDERULES,screen@filespec]          \tadd (one layer) or rules from another screen");
    System.out.println("");
    System.out.println("   You may also AND rules together with the ampersand '&' character");
    System.out.println("   [RULE:KEY(ENTER)&TEXT(username)row(17)col(19)&TEXT(password)row(18)col(19),screen@filespec");
    System.out.println("");
    System.out.println("   AIDKEYS : Mainframe         PF1-PF24, PA1-PA3, CLEAR, ENTER");
    System.out.println("             AS/400            PF1-PF24, CLEAR, ENTER, HELP, ROLLDOWN, ROLLUP");
    System.out.println("             Unisys 2200       PF1-PF22, ENTER, MSGW");
    System.out.println("             Unisys A-Series   SPECIFY, ENTER");
    System.out.println("");
    System.out.println("------- VT RULES ");
    System.out.println("   [VTRULE:userInputBytes(text 0x0d 0x00)echoInput(true),screen@filespec] \tRelocate to screen if the VT rule matches");
    System.out.println("------- 'conversation setup' rule support");
    System.out.println("   [RENEGOTIATE(TN3270)]                   \tright now this drops and re-connects the session");
    System.out.println("   [RENEGOTIATE(TN3270E)]                  \trenegotiate in-line to the Extended conversation parameters");
    System.out.println("          *TN3270 or *TN3270E is to mark a data negotiation flag.  NOT to do the negotiation (again).");
    System.out.println("   [ALWAYSREPLY(ON)] / (OFF)               \tTN3270E conversation where the emulator auto-responds");
    System.out.println("   [MINRESPONSE(99)]                       \tnumber of bytes expected for a response");
    System.out.println("   [ENDNEGOTIATION]                        \tsignal to move to initial screen");
    System.out.println("");
    System.out.println("------- 'special host action' rule support");
    System.out.println("   [HOSTBROADCAST:FREQ(99),screen@filespec]\tinterrupt the conversation by inserting this screen");
    System.out.println("                                           \tthis stays active until turned off");
    System.out.println("   [HOSTBROADCAST:OFF]");
    System.out.println("");
    System.out.println("   [HOSTINITIATED:CYCLE(999),screen@filespec)]\tthrow this screen on the line at the cycle time.");
    System.out.println("                                              \tUsed for timers.  The next screen should refer on and on (or in a cycle).");
    System.out.println("");
    System.out.println("   [INACTIVITYRELOCATE:DELAY(5000)DISCONNECT] \tDisconnect after inactivity");
    System.out.println("   [INACTIVITYRELOCATE:DELAY(10000),screen@filespec] \tRelocate to screen after period of inactivity");
    System.out.println("");
    System.out.println("(VT RULES have been moved up above)");
  }

  /*****  sets the listener's auto mode from an AUTOMODE() value
         (unknown values select none)
   *****/
  protected boolean setAutoMode(String s) {
    // didSet stays true on every branch, including an unknown mode.
    boolean didSet = true;
    int autoModeToUse = TNListener.AUTOMODE_NONE;
    // Same prefix order as the AUTOMODE command-line case; unlike that case, U2200 here does not
    // change the listening port, which is already bound.
    if (s.startsWith("MAINFRAME")) {
      autoModeToUse = TNListener.AUTOMODE_MAINFRAME;
    } else if (s.startsWith("AS400")) {
      autoModeToUse = TNListener.AUTOMODE_AS400;
    } else if (s.startsWith("ASERIES")) {
      autoModeToUse = TNListener.AUTOMODE_ASERIES;
    } else if (s.startsWith("U2200"))  {
      autoModeToUse = TNListener.AUTOMODE_U2200;
    } else if (s.startsWith("VT"))  {
      autoModeToUse = TNListener.AUTOMODE_VT;
    } else if (s.startsWith("CICS"))  {
      autoModeToUse = TNListener.AUTOMODE_CICS;
    } else if (s.startsWith("IMS"))  {
      autoModeToUse = TNListener.AUTOMODE_IMS;
    } else if (s.startsWith("SNIFFER"))  {
      autoModeToUse = TNListener.AUTOMODE_SNIFFERHOST;
    } else if (s.startsWith("MFPRINTER"))  {
      autoModeToUse = TNListener.AUTOMODE_MAINFRAMEPRINTER;
    } else {
      didSet = true;
      // An unknown value passes AUTOMODE_NONE to the listener, clearing any active mode.
      autoModeToUse = TNListener.AUTOMODE_NONE;
    }
    // Requires m_clearingHouse, so it only works once goTracePlayer has stored the listener.
    if (didSet) m_clearingHouse.setAutoMode(autoModeToUse);
    return didSet;
  }

  /*****************************************
  *** start the console and listener threads,
  *** then wait until told to stop
  ****/
  
  protected void goTracePlayer(ConsoleHandler ch, Thread t, TNListener l, Thread tt) {
    // Reset before the threads start so the wait loop below runs even if the flag was cleared
    // earlier.
    m_keepUp = true;
      // Stored before either thread starts, so console commands find the listener.
      m_clearingHouse = l;
    // The console thread t and listener thread tt run alongside this waiting thread.
    t.start();
    tt.start();


    try {
      
      // Checks once per second, so shutdown begins up to a second after BYE.
      while (m_keepUp) {
        Thread.sleep(1000);
      }

    } catch (InterruptedException ie) {
      // An interrupt also ends the wait and falls through to the same shutdown steps.
      System.out.println("interrupted exception : " + ie.toString());
    }
    //- - - - - - - - now DROP the consoleHandler
    
    // we have been told to close up shop.

    ch.m_keepUp = false;
    // Both threads are asked to stop by clearing their flags; neither is joined.
    l.m_KeepRunning = false;
    System.out.println("Main thread closing.");
    try {
      // Waits one second before returning to main, which then closes the server socket.
      Thread.sleep(1000);
    } catch (InterruptedException ie) {
      System.out.println("interrupted exception : " + ie.toString());
    }

  }
  /**
   * Handles one console line and returns m_keepUp, false once BYE has been seen. A help request
   * returns true without running any command. Otherwise each keyword is found by substring in the
   * upper-cased line and checked on its own, so one line can trigger several commands; e.g.
   * SNIFFERDIRECTORY(x) is handled inside the SNIFFER block.
   */
  protected boolean analyzeConsoleInput(String s) {
    // Matching is case-insensitive because every keyword test uses this upper-cased copy.
    String sUpper = s.toUpperCase();
    // A '?', HELP or -H anywhere in the line counts as a help request, so a command line
    // containing any of these is not run.
    if ((sUpper.indexOf("?") > -1) || (sUpper.indexOf("HELP") > -1) || (sUpper.indexOf("-H") > -1)) {
      System.out.println("- - - - - Console capabilities - - - - -");
      System.out.println("\tbye                     close the player in an orderly fashion.");
      System.out.println("\tlist                    list all clients in the queue and active on threads.");
      System.out.println("\tkill [p(),o(),ip()]     kill an object by port p(99), object number o(99), or clientIP ip(203.0.113.12) .");
      System.out.println("\tLAGPERCENT()            percent to increase lag values (200 is 2* slower host than recorded)");
      System.out.println("\tTRACING(value)          set all the tracing to these values");
      System.out.println("\tAUTOMODE(none)          MAINFRAME, AS400, ASERIES, 2200, VT, CICS, IMS, MFPRINTER or SNIFFER");
      System.out.println("\tFLUSHCACHE              clear the cached screens");
      System.out.println("\tSETCACHE([true,false])  set the action of caching. (False implies flush)");
      System.out.println("\tPARAM(eters)            display the current run parameters");
      System.out.println("\tMAXCLIENTS(value)       set the maximum number of concurrent clients allowed");
      System.out.println("\tSNIFFER(param)          FLUSH cause sniffers to dump their data to disk");
      System.out.println("\t                        ANSII cause sniffers to interpret all data as ANSII");
      System.out.println("\t                        EBCDIC cause sniffers to interpret data as EBCDIC after negotiations");
      System.out.println("\tSNIFFERDIRECTORY(param) Set the directory sniffer traces will go to. (default %temp%)");
      System.out.println("\tHISTORY                 Show the latest updates on the traceplayer ");
      System.out.println("? or help or -h      this help screen");
      System.out.println("- - - - - - - - - - - - - - - - - - - - -");
      return true;
    
      
    } else if (null == sUpper) {
      return false;
    }
      
    // you only get here if it wasn't null or help

    if (sUpper.indexOf("BYE") > -1) {
      // Only clears the flag; the wait loop in goTracePlayer notices within a second and shuts
      // down.
      m_keepUp = false;
    }
    if (sUpper.indexOf("LIST") > -1) {
      // Listing and killing go through the listener's worker pool.
      m_clearingHouse.m_WorkerPool.listClientQueue();
    }

    if (sUpper.indexOf("KILL") > -1) {

      String objectNumber = "";
      String portNumber = "";
      String clientIP = "";

      objectNumber = GrabValue(sUpper, " O(");
      portNumber = GrabValue(sUpper, " P(");
      clientIP = GrabValue(sUpper, "IP(");

      // Choosing among the three values, any of which may be empty, is left to killObject.
      m_clearingHouse.m_WorkerPool.killObject(objectNumber, portNumber, clientIP);
    }

    if (sUpper.indexOf("FLUSHCACHE") > -1) {
      ScreenFetcher sf = new ScreenFetcher();
      sf.flushCache();
    }
    if (sUpper.indexOf("SETCACHE") > -1) {
      ScreenFetcher sf = new ScreenFetcher();
      // A SETCACHE line with neither TRUE nor FALSE in it does nothing.
      if (sUpper.indexOf("TRUE") > -1) {
        sf.setCacheAction(true);
      } else if (sUpper.indexOf("FALSE") > -1) {
        sf.setCacheAction(false);      
      }
    }

    if (sUpper.indexOf("TRACING") > -1) {

      String traceParams = "";

      // Takes the text inside the first '(' on the line, upper-cased: TRACING(screens) gives
      // SCREENS.
      traceParams = GrabValue(sUpper, "(");
      // Stored on the listener and also pushed to its worker pool.
      m_clearingHouse.setTraceParameters(traceParams);
      m_clearingHouse.m_WorkerPool.resetTracing(traceParams);
    }

    if (sUpper.indexOf("SNIFFER") > -1) {

      String snifferParams = "";

      // Upper-cased operation name such as FLUSH, ANSII or EBCDIC, handed to the worker pool.
      snifferParams = GrabValue(sUpper, "(");
      if (sUpper.indexOf("SNIFFERDIRECTORY") > -1) {
        // The directory is cut from the original line s, so its letter case is kept, which matters
        // for paths on UNIX.
        m_clearingHouse.setTraceOutputDirectory(GrabValue(s, "("));
      } else {
        m_clearingHouse.m_WorkerPool.snifferOperation(snifferParams);
      }
    }


    if (sUpper.indexOf("LAGPERCENT") > -1) {
      String lagPercentString = "";
	    int lagPercentInt = 100;

      // For LAGPERCENT(200) the value is 200, which the help describes as a host twice as slow as
      // recorded.
      lagPercentString = GrabValue(sUpper, "(");
      // An empty or missing value skips the update; a non-numeric one is caught and reported
      // before either setter runs, leaving the lag unchanged.
      if (lagPercentString.length() > 0) {
        try {
          lagPercentInt = Integer.parseInt(lagPercentString);
          m_clearingHouse.setLagPercentage(lagPercentInt);
          m_clearingHouse.m_WorkerPool.resetLagPercentage(lagPercentInt);
        } catch (Exception e) {
          System.out.println("unable to convert \"" + lagPercentString + "\" to an integer.");
        }
      }
  
    }


    if (sUpper.indexOf("AUTOMODE") > -1) {

      String automodeString = "";
      automodeString = GrabValue(sUpper, "(");
      // Unknown values are not rejected here; setAutoMode then switches auto mode off.
      setAutoMode(automodeString);
     
    }


    if (sUpper.indexOf("PARAM") > -1) {
      // Values are read back from the listener, so console changes such as MAXCLIENTS show up.
      ShowOperatingParameters("---------- current parameters are", m_clearingHouse);
    }


    // The MAXCLIENT prefix also matches MAXCLIENTS.
    if (sUpper.indexOf("MAXCLIENT") > -1) {
      String maxclientsString = "";
	    int maximumClientsInt = 20000;

      // MAXCLIENTS(500) sets the limit to 500; an empty value is ignored, and a bad number is
      // reported and ignored.
      maxclientsString = GrabValue(sUpper, "(");
      if (maxclientsString.length() > 0) {
        try {
          maximumClientsInt = Integer.parseInt(maxclientsString);
          m_clearingHouse.setMaximumClients(maximumClientsInt);
        } catch (Exception e) {
          System.out.println("unable to convert \"" + maxclientsString + "\" to an integer.");
        }
      }
  
    }



    if (sUpper.indexOf("HISTORY") > -1) {
      ShowLatest();
    }




    // False after BYE on this line or an earlier one; true otherwise.
    return m_keepUp;
  }


  /**
   * Prints every setting from the listener's getters whatever mode is active, unlike the startup
   * summary in main, which filters by mode.
   */
  private void ShowOperatingParameters(String title, TNListener m) {
      System.out.println(title);
    System.out.println("\tTraceParameters        \"" + m.getTraceParameters() + "\"");
    System.out.println("\tPort Number            " + m.getListeningSocketNumber());
    System.out.println("\tThreadPoolSize         " + m.getThreadCount());
    System.out.println("\tTimeoutMinutes         " + m.getTimeoutMinutes());
    System.out.print(  "\tAUTOMODE               ");
    // Maps the listener's mode constant back to its AUTOMODE keyword; any other value prints none.
    switch (m.getAutoMode()) {
      case TNListener.AUTOMODE_MAINFRAME:
        System.out.println("MAINFRAME");
        break;
      case TNListener.AUTOMODE_AS400:
        System.out.println("AS400");
        break;
      case TNListener.AUTOMODE_ASERIES:
        System.out.println("ASERIES");
        break;
      case TNListener.AUTOMODE_U2200:
        System.out.println("U2200");
        break;
      case TNListener.AUTOMODE_VT:
        System.out.println("VT");
        break;
      case TNListener.AUTOMODE_MAINFRAMEPRINTER:
        System.out.println("MFPRINTER");
        break;
      case TNListener.AUTOMODE_CICS:
        System.out.println("CICS");
        break;
      case TNListener.AUTOMODE_IMS:
        System.out.println("IMS");
        break;
      case TNListener.AUTOMODE_SNIFFERHOST:
        System.out.println("SNIFFER");
        break;
      default:
        System.out.println("none");
        break;
    }
    System.out.println("\tMF Negotiation           " + m.getMFNegotiationSpec());
    System.out.println("\tMF Initialization        " + m.getMFInitSpec());
    System.out.println("\tAS400 Negotiation        " + m.getAS400NegotiationSpec());
    System.out.println("\tAS400 Initialization     " + m.getAS400InitSpec());
    System.out.println("\tASeries Negotiation      " + m.getASeriesNegotiationSpec());
    System.out.println("\tASeries Initialization   " + m.getASeriesInitSpec());
    System.out.println("\tU2200 Negotiation        " + m.getU2200NegotiationSpec());
    System.out.println("\tU2200 Initialization     " + m.getU2200InitSpec());
    System.out.println("\tVT Initialization        " + m.getVTInitSpec());
    System.out.println("\tCICS Initialization      " + m.getCICSInitSpec());
    System.out.println("\tIMS Initialization       " + m.getIMSInitSpec());
    System.out.println("\tMFPRINTER Negotiation    " + m.getMFPrinterNegotiationSpec());
    System.out.println("\tMFPRINTER Initialization " + m.getMFPrinterInitSpec());
    System.out.println("\tSNIFFER params:");
    System.out.println("\t\tHostIP                 " + m.getHostIP());
    System.out.println("\t\tHostPort               " + m.getHostPort());
    System.out.println("\t\tSnifferDirectory       " + m.getTraceOutputDirectory());

    System.out.println("\tFileCache              " + m.getFileCacheFlag());
    System.out.println("\tLag (threshhold)       " + m.getLagThreshold());
    System.out.println("\tMaxClients             " + m.getMaximumClients());
  }


  // returns the text between matchPhrase and the next ')', or "" if absent
  private String GrabValue(String s, String matchPhrase) {

      String answer = "";

      // Both sides are upper-cased so the phrase is found in any case, while the value below is
      // cut from s as given.
      int startPos = s.toUpperCase().indexOf(matchPhrase.toUpperCase());
      if (-1 != startPos) {
        int valuePos = startPos + (matchPhrase.length());
        int closePos = s.indexOf(")", valuePos);
        // The value ends at the first ')' after the phrase, so it cannot itself contain one; with
        // no ')' the answer stays empty and a message is printed.
        if (closePos > 0) {
          answer = s.substring(valuePos,closePos);
        } else {
          System.out.println("Ill formed param \"" + s + "\"");
        }
      }
      return answer;
  }


  /**
   * Prints a fixed list of change notes; called for -HISTORY at startup and for HISTORY on the
   * console.
   */
  public void ShowLatest() {
      System.out.println("               - fixed command line trace params miscue (touppercase)");
      System.out.println("               - adding AUTOMODE(MFPRINTER), -MFPRINTERNEGOTIATE, -MFPRINTERINIT");
      System.out.println("               - -HISTORY parameter (console and initial) Show the latest updates on the traceplayer ");
  
      System.out.println("-XK VALENTINES DAY Edition 2005 2005.02.14               -- ");
      System.out.println("                - DEFAULT params file now active.  traceplayer.params next to the traceplayer.jar");
      System.out.println("                -    create a [default] line, then other parameters one per line (until eof or space)");
      System.out.println("                - added 'blocks' counter to the listing so you can see how many have been sent on this host object");
      System.out.println("                - fixed setcache() action from the console, updated for 'params' command");


      System.out.println("               - reworking parameter reading");
      System.out.println("               - fix loop when 'empty' screens are found (and fail out with a good messsage");
      System.out.println("               - harden rule processor not to fail and to show parsing of rule and sub-rule ");
      System.out.println("               - recognizing structured field responses in mainframe ");


      System.out.println("-XK 2005.02.08 -  -SNIFFERDIRECTORY(spec) both on command and from console");
      System.out.println("-XK 2005.01.15  - use p(23) port number in replayer header");
      System.out.println("-XK CHRISTMAS 2005  - fixed up sniffer trace grooming problem with capitalization");
      System.out.println("-               - improved payloadx and payload reporting");
      System.out.println("-               - response from objects on SNIFFER() calls");
      System.out.println("- XK 2004.12.01 - upcase 'PAYLOAD' so string searches work");
      System.out.println("- XK 2004.10.08 - CICS REPLAYER is available.");
      System.out.println("-          annotation support includes PROGRAM(), PAYLOAD()[offset()], PAYLOADX()[offset()]");
      System.out.println("- XK 2004.10.06 - VIP VERSION - elementary CICS intelligence");
      System.out.println("- XK 2004.09.24 - Last console values SNIFFER() and LAGPERCENT() and TRACING() are retained and handed to new objects");
      System.out.println("  XK 2004.08.20 - fix INCLUDERULES to act as you would expect");
      System.out.println("- XK version 2004.05.26 - MAXCLIENTS() capability (console, startup, help)");
      System.out.println("                        - fix as400 startup ");
      System.out.println("                        \"PARAMeters\" (from console) to list current values ");
      System.out.println("                        SNIFFER(FLUSH,ANSII,EBCDIDC) dump data, interpret differently");
      System.out.println("-    lag percentage capability (console param)");

      System.out.println("TracePlayer : Greetings! BOOTLEG St. Patricks VERSION");
      System.out.println("- XK version 2004.03.25 - Console FLUSHCACHE, SETCACHE([true,false]). CICS & IMS rudimentary");
      System.out.println("- XK version 2004.03.17 - drop Console if running as service.");
      System.out.println("- XK version 2004.02.03 - drop Console if running as daemon.");
      System.out.println("- XK version 2003.12.23 - Fix HostInitiated. <tab> or 3space delimit on data");
      System.out.println("  also blobbing blocks, grooming extra pass (improve 3270E), rules after send info ");

      System.out.println("TracePlayer : Greetings! BOOTLEG CHRISTMAS EDITION");
      System.out.println("  Console 'kill' p(#) or o(#) and '?' and 'help' and 'tracing(param)' ");
      System.out.println("- XK version 2003.12.29 - fix arrayeobexception in grooming, --h and --help and /? now helping");
      System.out.println("- XK version 2003.10.29 - VT merging");
      System.out.println("- XK version 2003.10.10 - console (bye, list), SNIFFER");
      System.out.println("- XK version 2003.8.04 - fixup for U2200 (PDA 167014)");
      System.out.println("- XK version 2003.7.23 - variable destinations (PDA 166889)");
  }


}
