/*
 * Replays a recorded data-stream trace. main merges parameters from the [default] section of a
 * traceplayer.params file found beside the class or JAR with the command-line arguments.
 * RunReplayAction then has the user pick a trace in a file dialog, grooms it through
 * TraceProcessor unless its header shows it is already groomed, and plays it back. Host type,
 * first negotiation and initial block names, port and file names pass between these steps through
 * instance fields, so LocateTrace must run before GroomTrace and PlayTrace. PlayTrace writes a
 * RUN_<output>.BAT launcher next to the trace, then serves playback on a ServerSocket through
 * TNListener and TracePlayer.
 */
package com.meldavex.traceplayer;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

public class TraceReplayer extends Frame {
	/**
	 * Values for m_TraceStatus, which moves from NOT_FOUND to SELECTED when a file is picked, then
	 * to GROOMED when the header peek or GroomTrace succeeds; only GROOMED lets PlayTrace run.
	 */
	private static int TRACE_NOT_FOUND = 0;
	private static int TRACE_SELECTED = 2;
	private static int TRACE_GROOMED = 3;	

	private String m_targetDirectory;
	private String m_InputFile;
	private String m_OutputFile;
	/**
	 * Holds an IOStreamHandler host constant, chosen by -AUTOMODE, then replaced by the trace
	 * header's TYPE( value or by TraceProcessor after grooming.
	 */
	private int m_HostType=0;
	private String m_FirstNegotiation="";
	private String m_FirstBlock="";
	/**
	 * Set only from the P( value of a groomed trace header; when it stays empty, PlayTrace picks
	 * the port from the host type.
	 */
	private String m_Port="";
	
	private int m_TraceStatus;
	private String m_traceOutputDirectory = "";
	private TraceProcessor m_TraceProcessor = null;

	/**
	 * Default for -TR; passed to TraceProcessor as the trace type and to the listener as its trace
	 * parameters.
	 */
	String m_PlaybackTraceParameters = "INPUTS,RULES";
	private String DEFAULTLOCATION = "\\DEFAULTLOCATION.TRC";
	
	public static void main(String args[])
	{
		TraceReplayer actionWnd = new TraceReplayer();
		
		String paramStr="";
		boolean helpFound = false;
		
		String AutoModeStr = "";
		Vector defaultArgs = null;
		int cArgs = 0;
		String fileName = "";
		String sPath = "";
		int ix,jx;
		
		
		// Any failure here, such as getResource returning null, is only printed, and cArgs stays
		// 0, so only command-line arguments are used.
		try {
			// locate the folder holding TracePlayer.class (or its JAR)
			sPath = TracePlayer.class.getClassLoader().getResource("com/meldavex/traceplayer/TracePlayer.class").toString();
			ix = sPath.indexOf("jar:file:/");
			if (ix>-1) {
				// trim a URL such as
				// jar:file:/<dir>/TracePlayer.jar!/com/meldavex/traceplayer/TracePlayer.class
				ix += 9;
				// For jar:file:/opt/tp/TracePlayer.jar!/com/... ix lands on the slash after
				// "file:", and lastIndexOf("/", jx) finds the slash before the jar name, giving
				// "/opt/tp/".
				jx = sPath.indexOf("!");

				sPath = sPath.substring(ix, sPath.lastIndexOf("/", jx)+1);
			} else {
				// Adding 5 keeps the slash after "file:", so
				// file:/opt/tp/classes/com/meldavex/traceplayer/TracePlayer.class gives
				// "/opt/tp/classes/com/meldavex/traceplayer/", the package folder rather than the
				// classpath root.
				ix = sPath.indexOf("file:/") + 5;
				jx = sPath.lastIndexOf(".class");
				sPath = sPath.substring(ix, sPath.lastIndexOf("/", jx)+1);
			}
			// finally ends up pointing to folder to check for parameters...
			fileName = sPath+"traceplayer.params";
			
			if (new File(fileName).exists()) {

				// use any defaults found in this file.
				defaultArgs = new ScreenFetcher().grabScreen(false, fileName, "default");
				
				// A null result leaves cArgs at 0, so the loop below reads only args.
				if (null != defaultArgs) {
					cArgs = defaultArgs.size();
					if (cArgs>0) {
						System.out.println("INFO: found [default] parameters in "+fileName);
					} else {
						System.out.println("WARNING: did not find [default] parameters in "+fileName);
					}
				}
				
			} else {
				System.out.println("INFO: no default file at "+fileName);
			}
			
		} catch (Exception event) {
			System.out.println("oops! " + event.toString());
		}
		System.out.println("TraceReplayer : Greetings! BOOTLEG VERSION");
		System.out.println("- BL version 2005.03.17 - reading traceplayer.params file [default] section.");
		System.out.println("- BL version 2004.10.08 - see the traceplayer comments. CICS playback is ready!");
		System.out.println("- BL version 2003.10.16 - replayer - relative path in generated replay batch file");


		ParamAnalyzer anl = new ParamAnalyzer();
		ParamAnalyzer.ParamDataItem pdi=null;

		// process the [default] parameters first, then the command line arguments...
		int j = 0;
		// One index j runs over the defaults and then the arguments: with 2 defaults and 1
		// argument, j 0 and 1 read defaults, j 2 reads args[0], and j 3 ends the loop. Because
		// later values overwrite earlier ones, the command line overrides the file. With no input
		// at all, the loop is skipped.
		boolean continueLoop = (0==args.length+cArgs);
		
		while (!continueLoop) {
			if (j<cArgs) {
				paramStr = (String)defaultArgs.elementAt(j);
			} else if (j<args.length+cArgs) {
				paramStr = args[j-cArgs];
			} else {
				continueLoop=true;
			}

			if (!continueLoop) {
				pdi = anl.analyzeParam(paramStr);
				switch (pdi.m_paramType) {
					case ParamAnalyzer.PARAMTRACING:
						// -TR(INPUTS,RULES)
						actionWnd.m_PlaybackTraceParameters = pdi.m_paramStr;
						break;
					case ParamAnalyzer.PARAMAUTOMODE:
						// -AUTOMODE(...)
						// pick up defaults to start,
						// can be overridden on command line
						AutoModeStr = pdi.m_paramStr;
						// Prefix matching accepts trailing text, so "CICS2" selects CICS; the
						// prefixes do not overlap, so the order of checks does not matter.
						if (pdi.m_paramStr.startsWith("MAINFRAME")) { 
							actionWnd.m_HostType = IOStreamHandler.MAINFRAME;
						} else if (pdi.m_paramStr.startsWith("AS400")) {
							actionWnd.m_HostType = IOStreamHandler.AS400;
						} else if (pdi.m_paramStr.startsWith("ASERIES")) {
							actionWnd.m_HostType = IOStreamHandler.ASERIES;
						} else if (pdi.m_paramStr.startsWith("U2200")) {
							actionWnd.m_HostType = IOStreamHandler.U2200;
						} else if (pdi.m_paramStr.startsWith("VT")) {
							actionWnd.m_HostType = IOStreamHandler.VT;
						} else if (pdi.m_paramStr.startsWith("CICS")) {
							actionWnd.m_HostType = IOStreamHandler.CICS;
						} else if (pdi.m_paramStr.startsWith("IMS")) {
							actionWnd.m_HostType = IOStreamHandler.IMS;
						} else if (pdi.m_paramStr.startsWith("MFPRINTER")) {
							actionWnd.m_HostType = IOStreamHandler.MAINFRAMEPRINTER;
						}else {
							// Only the displayed value becomes "?"; m_HostType keeps whatever an
							// earlier parameter set.
							AutoModeStr = "?";
							System.out.println("unable to determine host type by -AUTOMODE (or -TYPE) flag [MAINFRAME,AS400,ASERIES,U2200,VT,CICS,IMS,MFPRINTER]");
						}
						break;
					case ParamAnalyzer.PARAMHELP:
						// -? : print out args and defaults
						System.out.println("Available TraceReplayer arguments (with current defaults) are:");
						System.out.println("\t-TR("+actionWnd.m_PlaybackTraceParameters+") \t\ttrace parameters.  ANALYSIS,INPUTS");
						System.out.println("\t-AUTOMODE("+AutoModeStr+")      \tMAINFRAME, AS400, ASERIES, 2200, VT, CICS, IMS or MFPRINTER");
						System.out.println("\t------------------------------------------------");
						System.out.println("\t-? (this screen)");
						// Help only suppresses the replay; the remaining parameters are still
						// parsed.
						helpFound = true;
						break;
					default:
						System.out.println("un-caught parameter \""+paramStr+"\"");
						break;
				}
			}
			j=j+1;
		}

		if (!helpFound) {
			// show command line args only with no more param...
			System.out.println("TraceReplayer arguments are:");
			System.out.println("\t-TR("+actionWnd.m_PlaybackTraceParameters+")");
			System.out.println("\t-AUTOMODE("+AutoModeStr+")");
			System.out.println("\t------------------------------------------------");
			System.out.println("\t-? (this screen)");
			actionWnd.RunReplayAction();
		}
		
		System.out.println("TraceReplayer - have a nice day.");
		// The file dialog starts AWT threads, and exit ends the JVM even if they are still alive.
		System.exit(0);

	}
	
	/**
	 * m_OutputFile starts at DEFAULTLOCATION, and LocateTrace or GroomTrace replaces it before
	 * PlayTrace uses it.
	 */
	public TraceReplayer()
	{
		m_OutputFile=DEFAULTLOCATION;
	}
	
	
	/**
	 * Runs the three stages in order: select, groom if needed, play. A cancelled dialog stops
	 * everything, and a failed groom leaves the status at SELECTED, so nothing plays.
	 */
	private void RunReplayAction()
	{
		/**
		 * Select a trace file to convert
		 * Convert it
		 */
	
		m_TraceStatus = TRACE_NOT_FOUND;
		if (true==LocateTrace())
		{
			/**
			 * If they didn't select an already groomed trace, 
			 * then do the replay conversion
			 */
			
			if (m_TraceStatus !=  TRACE_GROOMED)
			{
				if (true==GroomTrace()) 
				{
					m_TraceStatus =  TRACE_GROOMED;

					// After grooming, the processor's connection type replaces any -AUTOMODE
					// choice. m_Port is not touched here, so PlayTrace falls back to its host-type
					// port.
					m_HostType = m_TraceProcessor.getConnectionType();
					m_FirstNegotiation = m_TraceProcessor.getFirstNegotiationName();
					m_FirstBlock = m_TraceProcessor.getFirstBlockName();
				}
			}
			
			/**
			 * If the prevous steps succeeded then 
			 *  play back the trace
			 */
			if (TRACE_GROOMED == m_TraceStatus)
			{
				PlayTrace();
			}
		}
		else
		{
			// Can't find source trace to play
			UserNotify("Unable to locate a trace file for Replay");
		}
	}
	
	
	private void UserNotify(String sMsg)
	{
		System.out.println(sMsg);
	}

    /**
     * Reads <tmpdir>/DataStreamTraceParamFile.txt and takes the directory from the first line
     * starting with "TraceDir=". Returns false if the file is missing, has no such line, or cannot
     * be read.
     */
    private boolean findTraceDirectory() {
        boolean bRetVal = false;
        
        m_traceOutputDirectory = "";

        try {
            BufferedReader fin = null;
            String DataRec;
            // get temp directory path from the system
            // add the name of the paramater file to that temp path
            String sPath = System.getProperty( "java.io.tmpdir" );
        	// Makes sure the directory ends with a separator before the file name is added.
        	if (!sPath.endsWith(File.separator)) {
        		sPath += File.separator;
        	}
        	sPath += "DataStreamTraceParamFile.txt";
            
            File paramFile = new File(sPath);
            if (paramFile.exists()) {
                try {
                    fin = new BufferedReader( new FileReader(paramFile));

                    DataRec = fin.readLine ();
                    while (null!=DataRec) {
	                    if (DataRec.startsWith("TraceDir=")) {
	                    	// startsWith guarantees indexOf is 0, so +9, the length of
	                    	// "TraceDir=", skips the key: "TraceDir=C:\traces" gives "C:\traces".
	                    	// Setting DataRec to null ends the loop at the first match.
	                    	m_traceOutputDirectory = DataRec.substring(DataRec.indexOf("TraceDir=")+9);
	                    	bRetVal = true;
	                    	DataRec = null;
	                    } else {
	                    	DataRec = fin.readLine ();
	                    }
                    }
                } catch (Exception e) {
                    System.out.println( "read param error "+e.getMessage());
                }
                fin.close();
            } else {
                System.out.println( "Unable to locate file "+sPath);
            }
        } catch (Exception e) {
            System.out.println( "Error handling DataStreamTraceParamFile.txt file: "+e.getMessage());                
        }
        
        return bRetVal;
        
    }
    
    /**
     * Returns the text between paramName and the next ")". Matching is case-insensitive and uses
     * the first occurrence. For example, ":: TYPE(CICS) INITIAL(BLK1) P(2317)" with "INITIAL("
     * gives "BLK1". The result is "" when the name is absent or no ")" follows it.
     */
    private String GrabParamValue(String DataRec, String paramName) {
        int ix, jx; 
        String sRetVal = "";
        ix = 0;
        jx = 0;
		
		ix = DataRec.toUpperCase().indexOf(paramName.toUpperCase());
		if (ix>=0) {
			ix = ix + paramName.length();
			// value runs up to the closing parenthesis
			jx = DataRec.indexOf(")", ix);
			if (jx>0) {
				sRetVal = DataRec.substring(ix, jx);
			} else {
				System.out.println("Ill formed param \""+DataRec+"\"");
			}
		}

    	return sRetVal;
    }

    /**
     * Scans the file for its first line containing ":: TYPE(", then loads host type, negotiation,
     * initial block and port from it. A true result means the file is already groomed, even when
     * the TYPE value is not recognised. The names come back upper-cased because each line is
     * upper-cased before parsing.
     */
    private boolean peekAtFileForHostType(String sPath) {
        boolean bRetVal = false;
        String sTN3270logonErrorStr = "";
        try {
            BufferedReader fin = null;
            String DataRec;
            
            File paramFile = new File(sPath);
            
            if (paramFile.exists()) {
                try {
                    fin = new BufferedReader( new FileReader(paramFile));

                    DataRec = fin.readLine ();
                    while (null!=DataRec) {
                        // Upper-casing lets the header match in any letter case, and the names
                        // stored below are upper case.
                        DataRec=DataRec.toUpperCase();

	                    if (DataRec.indexOf(":: TYPE(")>=0) {
	                    	String sValue;
	                    	
	                        // a header comment such as :: TYPE(...) NEGOTIATE(...) INITIAL(...) P(...)
	                        sValue = GrabParamValue(DataRec, "TYPE(");
	                        // Unlike main, these checks test for containment in listed order, so
	                        // the first listed name found anywhere in the TYPE value wins.
	                        if (sValue.indexOf("MAINFRAME")>=0) { 
	                        	m_HostType = IOStreamHandler.MAINFRAME;
	                        } else if (sValue.indexOf("AS400")>=0) {
	                        	m_HostType = IOStreamHandler.AS400;
	                        } else if (sValue.indexOf("ASERIES")>=0) {
	                        	m_HostType = IOStreamHandler.ASERIES;
	                        } else if (sValue.indexOf("U2200")>=0) {
	                        	m_HostType = IOStreamHandler.U2200;
	                        } else if (sValue.indexOf("VT")>=0) {
	                        	m_HostType = IOStreamHandler.VT;
	                        } else if (sValue.indexOf("CICS")>=0) {
	                        	m_HostType = IOStreamHandler.CICS;
	                        } else if (sValue.indexOf("IMS")>=0) {
	                        	m_HostType = IOStreamHandler.IMS;
	                        } else if (sValue.indexOf("MFPRINTER")>=0) {
	                        	m_HostType = IOStreamHandler.MAINFRAMEPRINTER;
	                        }else {
	                        	System.out.println("unable to determine host type -TYPE([MAINFRAME,AS400,ASERIES,U2200,VT,CICS,IMS])");
	                        }

                        	m_FirstNegotiation = GrabParamValue(DataRec, "NEGOTIATE(");
                        	
                        	m_FirstBlock = GrabParamValue(DataRec, "INITIAL(");
                        	
                        	// PlayTrace parses this with Integer, so the header value must be a
                        	// decimal number.
                        	m_Port = GrabParamValue(DataRec, "P(");
                        	
                        	bRetVal = true;
	                    	DataRec = null;
	                    } else {
	                    	DataRec = fin.readLine ();
	                    }
                    }
                } catch (Exception e) {
                    System.out.println( "read param error "+e.getMessage());
                }
                fin.close();
            } else {
                System.out.println( "Unable to locate file "+sPath);
            }
        } catch (Exception e) {
            System.out.println( "Error handling DataStreamTraceParamFile.txt file: "+e.getMessage());                
        }
        
        return bRetVal;
        
    }
	
	/**
	 * Shows a modal load dialog opened in the configured trace directory, or in the system temp
	 * directory if none is configured. show() blocks until the user picks a file or cancels, and
	 * cancel returns false with empty file and directory names.
	 */
	private boolean LocateTrace()
	{
		boolean bRetVal = false;
		m_InputFile = "";		
		m_targetDirectory = "";
		FileDialog fdPickTrace = new FileDialog(this, "TraceReplayer : Please choose a trace file", FileDialog.LOAD);
		
		if (true==findTraceDirectory()) {
			if (!m_traceOutputDirectory.endsWith(File.separator)) {
				m_traceOutputDirectory += File.separator;
			}
			fdPickTrace.setDirectory(m_traceOutputDirectory);
		} else {
			// default to temp directory path from the system
			System.out.println("The output directory: "+m_traceOutputDirectory+" does not appear to be valid.");
			m_traceOutputDirectory = System.getProperty( "java.io.tmpdir" );
			fdPickTrace.setDirectory(m_traceOutputDirectory);
		}

		fdPickTrace.show();

		String chosenFile = fdPickTrace.getFile();
		if (null != chosenFile) {
			// getDirectory normally ends with a separator, so the directory and file can be joined
			// by plain concatenation here and in the later stages.
			m_targetDirectory = fdPickTrace.getDirectory();
			m_InputFile = chosenFile;
			m_TraceStatus = TRACE_SELECTED;
			bRetVal = true;
		}
		
		fdPickTrace.dispose();

		if (bRetVal) {
			String sPath = m_targetDirectory+m_InputFile;
			// a trace carrying a :: TYPE( header is already groomed
			if (peekAtFileForHostType(sPath)) {
				m_TraceStatus =  TRACE_GROOMED;
				// For a trace that is already groomed, the picked file itself is the playback
				// file, so GroomTrace is skipped and PlayTrace builds its paths from the input
				// name.
				m_OutputFile = m_InputFile;
			}
		}
		return bRetVal;
	}
	
	/**
	 * Writes the groomed trace next to the input, with spaces turned into underscores and _GROOMED
	 * appended: "my trace.trc" becomes "my trace.trc" read and "my_trace.trc_GROOMED" written.
	 * Returns false if TraceProcessor reports failure or throws.
	 */
	private boolean GroomTrace()
	{
		boolean bRetVal = true;
		String sTraceType = m_PlaybackTraceParameters;
		String hostDesc = "";
		
		try {
			m_OutputFile = m_InputFile.replace(' ', '_');
			m_OutputFile += "_GROOMED";

			m_TraceProcessor = new TraceProcessor();
			
			// Turns the host constant back into the text TraceProcessor expects; a value not
			// listed leaves hostDesc empty.
			switch (m_HostType) {
				case IOStreamHandler.MAINFRAME:
					hostDesc = "MAINFRAME";
					break;
				case IOStreamHandler.AS400:
					hostDesc = "AS400";
					break;
				case IOStreamHandler.U2200:
					hostDesc = "U2200";
					break;
				case IOStreamHandler.ASERIES:
					hostDesc = "ASERIES";
					break;
				case IOStreamHandler.VT:
					hostDesc = "VT";
					break;
				case IOStreamHandler.CICS:
					hostDesc = "CICS";
					break;
				case IOStreamHandler.IMS:
					hostDesc = "IMS";
					break;
				case IOStreamHandler.MAINFRAMEPRINTER:
					hostDesc = "MFPRINTER";
					break;
			}
			

			
			if (!m_TraceProcessor.processTrace(m_targetDirectory+m_InputFile, m_targetDirectory+m_OutputFile, sTraceType, hostDesc, false)) {
				System.out.println("couldn't process trace in the first place ");
                bRetVal = false;
			}
		} 
		catch (Exception ex)
		{
			System.out.println("capture exception in processTrace action of TraceProcessor");
			ex.printStackTrace();
			bRetVal = false;
		}
		return bRetVal;
	}

	/**
	 * Writes a batch file that reruns this playback from its own directory, then opens the
	 * listening socket and hands it to TNListener. Returns false only if the batch file cannot be
	 * opened.
	 */
	private boolean PlayTrace()
	{
		boolean bRetVal = true;


		String sCommand = "java com.meldavex.traceplayer.TracePlayer ";
		
		// Port choice: a P( value from the header wins; otherwise U2200 uses 102, CICS uses 2317
		// and every other host uses 23. The U2200 case below resets the port to 102 even when the
		// header gave one.
		int nPort = 23;  // defaults to 23, 102 for U2200, 2317 for CICS
		if (m_Port.length()>0) {
			nPort = (new Integer(m_Port)).intValue();
		} else {
			switch (m_HostType) {
				case IOStreamHandler.U2200:
					nPort=102;
					break;
				case IOStreamHandler.CICS:
					nPort = 2317;  // CICS
					break;
			}
		}

		int nThreadPoolSize = 2;
		int nTimeoutMinutes = -1; 
		int nLagThreshold = 250;
		
		int nAutoMode = TNListener.AUTOMODE_NONE;
		
		String sMFNegotiationSpec="";
		String sMFInitialSpec="";
		String sAS400NegotiationSpec="";
		String sAS400InitialSpec="";
		String sASeriesNegotiationSpec="";
		String sASeriesInitialSpec="";
		String sU2200NegotiationSpec="";
		String sU2200InitialSpec="";
		String sVTInitialSpec="";
		String sCICSInitialSpec="";
		String sIMSInitialSpec="";
		String sMFPrinterNegotiationSpec="";
		String sMFPrinterInitialSpec="";

		// specs with the full path, for playback from here
		String sNegotiationPath="";
		if (m_FirstNegotiation.length()>0) {
			sNegotiationPath = m_FirstNegotiation+"@"+m_targetDirectory+m_OutputFile;
		}
		String sInitialPath = m_FirstBlock+"@"+m_targetDirectory+m_OutputFile;
		
		// the batch file uses only the plain file name;
		// invoker better put the matching file(s) in the directory
		// with this bat file.
		String sNegotiationName="";
		if (m_FirstNegotiation.length()>0) {
			sNegotiationName = m_FirstNegotiation+"@"+m_OutputFile;
		}
		String sInitialName = m_FirstBlock+"@"+m_OutputFile;
		
		// Only the chosen host's specs are filled in; all others stay empty, so the listener
		// receives exactly one configured host.
		switch (m_HostType) {
			case IOStreamHandler.MAINFRAME:
				nAutoMode = TNListener.AUTOMODE_MAINFRAME;
				sMFNegotiationSpec = sNegotiationPath;
				sMFInitialSpec = sInitialPath;
				sCommand += " -MFINIT("+sInitialName+")";
				sCommand += " -MFNEGOTIATE("+sNegotiationName+")";
				sCommand += " -AUTOMODE(MAINFRAME)";
				break;
			case IOStreamHandler.AS400:
				nAutoMode = TNListener.AUTOMODE_AS400;
				sAS400NegotiationSpec = sNegotiationPath;
				sAS400InitialSpec = sInitialPath;
				sCommand += " -AS400INIT("+sInitialName+")";
				sCommand += " -AS400NEGOTIATE("+sNegotiationName+")";
				sCommand += " -AUTOMODE(AS400)";
				break;
			case IOStreamHandler.U2200:
				nAutoMode = TNListener.AUTOMODE_U2200;
				nPort = 102;
				sU2200NegotiationSpec = sNegotiationPath;
				sU2200InitialSpec = sInitialPath;
				sCommand += " -U2200INIT("+sInitialName+")";
				sCommand += " -U2200NEGOTIATE("+sNegotiationName+")";
				sCommand += " -AUTOMODE(U2200)";
				break;
			case IOStreamHandler.ASERIES:
				nAutoMode = TNListener.AUTOMODE_ASERIES;
				sASeriesNegotiationSpec = sNegotiationPath;
				sASeriesInitialSpec = sInitialPath;
				sCommand += " -ASERIESINIT("+sInitialName+")";
				sCommand += " -ASERIESNEGOTIATE("+sNegotiationName+")";
				sCommand += " -AUTOMODE(ASERIES)";
				break;
			case IOStreamHandler.VT:
				nAutoMode = TNListener.AUTOMODE_VT;
				sVTInitialSpec = sNegotiationPath;
				sCommand += " -VTINIT("+sNegotiationName+")";
				sCommand += " -AUTOMODE(VT)";
				break;
			case IOStreamHandler.CICS:
				nAutoMode = TNListener.AUTOMODE_CICS;
				sCICSInitialSpec = sInitialPath;
				sCommand += " -CICSINIT("+sInitialName+")";
				sCommand += " -AUTOMODE(CICS)";
				break;
			case IOStreamHandler.IMS:
				nAutoMode = TNListener.AUTOMODE_IMS;
				sIMSInitialSpec = sInitialPath;
				sCommand += " -IMSINIT("+sInitialName+")";
				sCommand += " -AUTOMODE(IMS)";
				break;
			case IOStreamHandler.MAINFRAMEPRINTER:
				nAutoMode = TNListener.AUTOMODE_MAINFRAMEPRINTER;
				sMFPrinterNegotiationSpec = sNegotiationPath;
				sMFPrinterInitialSpec = sInitialPath;
				sCommand += " -MFPRINTERINIT("+sInitialName+")";
				sCommand += " -MFPRINTERNEGOTIATE("+sNegotiationName+")";
				sCommand += " -AUTOMODE(MFPRINTER)";
				break;
		}

		// Every host type gets -P and -TIMEOUT; the timeout of -1 matches the listener setting
		// below.
		sCommand += " -P("+nPort+")";
		// allow to run forever in batch mode
		sCommand += " -TIMEOUT("+nTimeoutMinutes+")";
		
		TraceWriter fnOut = null;
		// The launcher is named RUN_<output>.BAT and sits in the trace directory, for example
		// RUN_my_trace.trc_GROOMED.BAT.
		fnOut = new TraceWriter(m_targetDirectory+"RUN_"+m_OutputFile+".BAT");
		if (fnOut.openFile()) {
			try {
				// add command to set class path to the JAR in the current directory...
				File TPFile = null;
				String sRelativePath ="";
				// "." resolves against the process's working directory, so the classpath line
				// points at TracePlayer.jar in the directory the replayer was started from, not in
				// the trace directory.
				TPFile = new File(".");
				if (TPFile.exists()) {
					String sTest = TPFile.getCanonicalPath();
					fnOut.writeLine("set classpath="+sRelativePath+sTest+"/TracePlayer.jar");
				}
			}
			catch (Exception ex) {
				System.out.println("Error handling ");
			}
			
			// The closing pause keeps the console window open after the player exits.
			fnOut.writeLine(sCommand);
			fnOut.writeLine("pause");

			fnOut.closeFile();
		} else {
			return false;
		}
		
	    ServerSocket serverSocket = null;
		System.out.println("\tTraceParameters        \""+m_PlaybackTraceParameters+"\"");
		System.out.println("\tPort Number            "+nPort);
		System.out.println("\tThreadPoolSize         "+nThreadPoolSize);
		System.out.println("\tTimeoutMinutes         "+nTimeoutMinutes);
		System.out.println("\tMF Negotiation         "+sMFNegotiationSpec);
		System.out.println("\tMF Initialization      "+sMFInitialSpec);
		System.out.println("\tAS400 Negotiation      "+sAS400NegotiationSpec);
		System.out.println("\tAS400 Initialization   "+sAS400InitialSpec);
		System.out.println("\tASeries Negotiation    "+sASeriesNegotiationSpec);
		System.out.println("\tASeries Initialization "+sASeriesInitialSpec);
		System.out.println("\tU2200 Negotiation      "+sU2200NegotiationSpec);
		System.out.println("\tU2200 Initialization   "+sU2200InitialSpec);
		System.out.println("\tVT Initialization      "+sVTInitialSpec);
		System.out.println("\tCICSS Initialization   "+sCICSInitialSpec);
		System.out.println("\tIMS Initialization     "+sIMSInitialSpec);
		System.out.println("\tMF Printer Negotiation         "+sMFPrinterNegotiationSpec);
		System.out.println("\tMF Printer Initialization      "+sMFPrinterInitialSpec);
		
		System.out.print("\tAutoMode               ");
		switch (nAutoMode) {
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
			case TNListener.AUTOMODE_CICS:
				System.out.println("CICS");
				break;
			case TNListener.AUTOMODE_IMS:
				System.out.println("IMS");
				break;
			case TNListener.AUTOMODE_MAINFRAMEPRINTER:
				System.out.println("MFPRINTER");
				break;
			default:
				System.out.println("none");
				break;
		}
	    // An IOException here, typically because the port is already bound, is reported and
	    // playback is skipped.
	    try {
	    	// get the thread pool going...
	        serverSocket = new ServerSocket(nPort);

	        TNListener listener = new TNListener();

	        listener.setSocket(serverSocket);
	    	listener.setThreadCount(nThreadPoolSize);

	        listener.setMFNegotiationSpec(sMFNegotiationSpec);
	        listener.setMFInitSpec(sMFInitialSpec);
	        listener.setAS400NegotiationSpec(sAS400NegotiationSpec);
	        listener.setAS400InitSpec(sAS400InitialSpec);
	        listener.setASeriesNegotiationSpec(sASeriesNegotiationSpec);
	        listener.setASeriesInitSpec(sASeriesInitialSpec);
	        listener.setU2200NegotiationSpec(sU2200NegotiationSpec);
	        listener.setU2200InitSpec(sU2200InitialSpec);
	        listener.setVTInitSpec(sVTInitialSpec);
	        listener.setCICSInitSpec(sCICSInitialSpec);
	        listener.setIMSInitSpec(sIMSInitialSpec);
	        listener.setMFPrinterNegotiationSpec(sMFPrinterNegotiationSpec);
	        listener.setMFPrinterInitSpec(sMFPrinterInitialSpec);

	        listener.setTimeoutMinutes(nTimeoutMinutes);

	        listener.setTraceParameters(m_PlaybackTraceParameters);
	        listener.setAutoMode(nAutoMode);
	        listener.setFileCacheFlag(false);
	        listener.setLagThreshold(nLagThreshold);
	        
	        // The listener runs on its own thread, and a ConsoleHandler thread is tied to the
	        // TracePlayer instance; goTracePlayer receives both threads along with the listener.
	        Thread mainLine = new Thread(listener);
	        TracePlayer mainHeartbeatObject = new TracePlayer();
	        
	        ConsoleHandler statusHnd = new ConsoleHandler();
	        statusHnd.setAnalyzer(mainHeartbeatObject);
	        

	        mainHeartbeatObject.goTracePlayer(statusHnd, new Thread(statusHnd), listener, mainLine);
	        
	        // The socket is closed only after goTracePlayer returns.
	        serverSocket.close();
        } catch (IOException ioe) {
        	System.out.println("error opening socket : "+ioe.toString());
        	System.out.println("Make sure no other application is camping on this socket.");
        }

    	System.out.println("Have a nice day.");

	    return bRetVal;
	}
	
}
