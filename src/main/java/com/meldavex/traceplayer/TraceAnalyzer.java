package com.meldavex.traceplayer;

import java.util.Vector;

public class TraceAnalyzer {
	protected TraceReader 		m_TraceReader 		= null;
	protected String 			m_InputFile 		= null;
	protected String 			m_OutputFile 		= "";
	protected String 			m_TraceParameters 	= "";
	protected String 			m_strHostType 		= "";
	protected Vector 			m_AnnotationList 	= null;		//vector of Annotation
	protected Vector 			m_NegotiationList 	= null;		//vector of Annotation
	/**
	 * Held as a space plus two hex digits, e.g. " EF", and matched against EOM1 and EOM2 with
	 * indexOf.
	 */
	protected String			m_LastByte 			= "";
	protected String 			m_SecondLastByte 	= "";
	private static String 		NEGOTIATESEED 		= "NEGOTIATE_";
	private String				m_FirstBlockName 	= "";				
	protected int 				m_ConnectionType 	= 0;				// 1 mainframe, 2 as400, 3 u2200, 4 aseries, 5 vt, 6 cics, 7 ims
		
	// Constants
	private final static int 	TN3270_READY = 0;						// 3270 connection states while parsing blocks
	/**
	 * These values are stored as connection modes in annotations and tested again in
	 * repackageResponse.
	 */
	private final static int 	TN3270 		 = 1;
	private final static int 	TN3270E_READY= 2;
	private final static int 	TN3270E 	 = 3;

	private final static int 	BEGIN = 0;								//parsing trace
	private final static int 	ACCUMULATE = 1;
	private final static int 	END = 2;
	
	private final static int 	NEG_UNKNOWN = 0;						// negotiation parsing
	private final static int 	NEG_NEGOTIATIONHEADER = 1;
	private final static int 	NEG_NEGOTIATION = 2;
	private final static int 	NEG_PASTNEGOTIATION = 3;
	private final static int 	NEG_RESPONSEHEADER = 4;
	private final static int 	NEG_RESPONSE = 5;
	private final static int 	NEG_PASTRESPONSE = 6;

	private final static String	CICS_RULENAME="RULESET";				// name of <ruleset> block for CICS mode
	// end Constants
	
	
	// response data repro
	private 	String 				m_RuleLineTranslation ="";			// current automatic rule line to go in user chunk
	private ScreenFetcher 	m_Fetcher 			=null;					// data converter
	private MainframeHost 	m_MainframeInstance =null;					// used for re-interpreting mainframe data
	private AS400Host		m_AS400Instance		=null;					// used for re-interpreting as400  data

	// End of Message markers
	private String			EOM1="FF";									// first byte of the end of message marker
	private String			EOM2="EF";									// second byte of the end of message marker

	
	/**
	  * Takes the input trace file, the trace parameters and an optional host type.
	  */

	// //////////////////
	//constructor. Set vars and create the data converter.
	public TraceAnalyzer(String input, String params, String strHostType)
	{
		// Only stores the request; nothing is read until analyzeTrace() runs. The fetcher is
		// shared by every later run.
		m_InputFile = input;

		m_TraceParameters = params;
		m_strHostType = strHostType;
		m_Fetcher 	= new ScreenFetcher();

	}

	// //////////////////
	/**
	  * set the per trace analysis request vars and analyze the trace
	  * 	pass in name	type		use
	  * 	input	string		input file
	  * 	params	string		trace parameters
	  * 	strHostType	string		host type (if any)
	  * returns	boolean	false when the analysis failed
	  */
	public boolean analyzeTrace(String input, String params, String strHostType)
	{
		m_InputFile = input;

		m_TraceParameters = params;
		m_strHostType = strHostType;
		// Per-run state is cleared here, but m_ConnectionType is kept until readPassZero is given
		// or finds a type.
		m_FirstBlockName = "";
		m_LastByte = "";
		m_SecondLastByte = "";
		
		return analyzeTrace();
	}


	
	// /////////////////

	public int getConnectionType()
	{
		return m_ConnectionType;
	}

	// /////////////////
	
	protected String getFirstNegotiationName()
	{
		
		// Appending the char '0' yields "NEGOTIATE_0", the name generateNegotiationInformation
		// gives its first negotiation block.
		return (NEGOTIATESEED+'0');
	}
	// /////////////////

	protected String getFirstBlockName()
	{
		
		return (m_FirstBlockName);
	}


	// /////////////////

	// List pass. Mark continue points and set ALWAYSREPLY switches at block begins
		public boolean walkListContinueAndReply()
		{
		// alwaysReply true means no ALWAYSREPLY(ON) is in force; false means the last switch
		// written was ON. responseHandled lets only the first response point after a block begin
		// decide the switch.
		boolean alwaysReply = true;
		boolean flag = false;
		boolean autoReplySeen = false;
		boolean responseHandled = true;
		
		int 	blockBegin = 0, 
				convertPoint =0;

		Annotation notice = null;

		if (m_TraceParameters.indexOf("ANALYSIS")>-1)
			System.out.println("WalkList: analyze markers, set continue blocks, gather response data");
			
			for (int i=0; i< m_AnnotationList.size(); i++)
			{
			
			notice = (Annotation)m_AnnotationList.elementAt(i);
			if (notice.m_ResponsePoint) {
				if (notice.m_AutoResponsePoint) {
					if (autoReplySeen==false) {
						if (responseHandled==false && alwaysReply !=false) {
							((Annotation)m_AnnotationList.elementAt(blockBegin)).m_ReplyLine ="[ALWAYSREPLY(ON)]";
							alwaysReply=false;
						}			
						responseHandled=true;
					}
					autoReplySeen = true;
			
				}
					else {
					//this response not an autoreply point
					if (autoReplySeen==false) {
						//and past end of last block
						
						if (responseHandled==false &&alwaysReply==false) {
							// turn alwaysreply off at top of this block
							((Annotation)m_AnnotationList.elementAt(blockBegin)).m_ReplyLine ="[ALWAYSREPLY(OFF)]";
							alwaysReply=true;
						}
						responseHandled=true;
					}

				}

			}

 
			// This runs before blockBegin moves, so the OFF lands at the top of the block just
			// finished, and only when that block's last recorded end was a real end.
			if (notice.m_BeginBlock) {
				// no autoreply in the prior block and its last end was a real end:
				// turn alwaysreply off
				if (autoReplySeen==false && alwaysReply==false) {
					if (((Annotation)m_AnnotationList.elementAt(convertPoint)).m_RealEnd) {
							((Annotation)m_AnnotationList.elementAt(blockBegin)).m_ReplyLine="[ALWAYSREPLY(OFF)]";
							alwaysReply=true;
					}

				}
				blockBegin = i;
				autoReplySeen = false;
				responseHandled=false;
				
			}
			
			
			// a begin following an end marker makes that end a continue point
			if (notice.m_BeginBlock && flag) {
				((Annotation)m_AnnotationList.elementAt(convertPoint)).m_ContinuePoint=true;
			}
			// look for an end marker; ignore any autoreply
			else {
				// flag records whether the latest non-autoreply annotation was an end. Autoreply
				// annotations between an end and the next begin do not break the continue link.
				if (notice.m_AutoResponsePoint==false){
					flag = notice.m_EndBlock;
					if (flag) {
						//yes, record where
						convertPoint = i;
					}
	    		}
			}

	
			
			}
			
			//account for the last block
			if (autoReplySeen==false && alwaysReply==false) {
				// An empty list never reaches this read, because alwaysReply is still true.
				if (((Annotation)m_AnnotationList.elementAt(convertPoint)).m_RealEnd) {
					((Annotation)m_AnnotationList.elementAt(blockBegin)).m_ReplyLine="[ALWAYSREPLY(OFF)]";
					alwaysReply=true;

				}
			}

			//last block ended on an autoreply: turn alwaysreply on at its top
			if (autoReplySeen!=false && alwaysReply!=false) {
				((Annotation)m_AnnotationList.elementAt(blockBegin)).m_ReplyLine="[ALWAYSREPLY(ON)]";
			}
		return true;
	}
		


	// past the first begin, the first of two consecutive replies is flagged as autoreply
	public boolean doubleCheckForAutoReply()
	{
		boolean pastFirstBegin = false;
		
		Annotation 	currentAnnotation = null, 
		lastAnnotation =null;

		if (m_TraceParameters.indexOf("ANALYSIS")>-1)
			System.out.println("doubleCheckForAutoReply: past first begin, first of paired replies is autoreply.");
			
			for (int i=0; i< m_AnnotationList.size(); i++)
			{
			
			currentAnnotation = (Annotation)m_AnnotationList.elementAt(i);

			// Annotations before the first begin are skipped and never become lastAnnotation. A
			// response right after the first begin therefore has nothing earlier to pair with.
			if (pastFirstBegin==false){
				if (currentAnnotation.m_BeginBlock)
					pastFirstBegin = true;
				
				}
			else {
				// In a run of three responses the first two are both flagged; the last response of
				// any run keeps its own flag.
				if (null!=lastAnnotation && 
					currentAnnotation.m_ResponsePoint &&
					lastAnnotation.m_ResponsePoint &&
					lastAnnotation.m_ResponsePoint && !lastAnnotation.m_AutoResponsePoint)
					{ 
					//change last to real auto
					lastAnnotation.m_AutoResponsePoint=true;
					if (m_TraceParameters.indexOf("ANALYSIS")>-1)
						System.out.println("Picked up extra AutoReply at "+(i-1));

					}
				lastAnnotation = currentAnnotation;
			}
			 
	
			
			}
	

		return true;
	}
	

	
	// /////////////


	// accumulate last 2 byte contents	
	private void accumulateLastDataBytes(String line)
	{	
		// locate the tab in a line and take the trimmed substring in front
		int tabspot = line.indexOf( "\t");
		// Only the part before the tab holds bytes. A line without a tab leaves both saved bytes
		// unchanged, and so does an empty prefix, which pads to length 1.
		if (tabspot <0)
			return;

		String target =line.substring(0,tabspot).trim();
		//pad for substringing
		 target = ' '+target ;
		
		// With the added space each byte takes three characters, so " FF EF" has length 6, giving
		// second last " FF" and last " EF". A line holding one byte, such as " EF" (length 3),
		// moves the previous last byte into second place.
		int len = target.length();
		if (len>2)
		{
			if (len>5)
				m_SecondLastByte = target.substring(len-6,len-3);
			else
				m_SecondLastByte = m_LastByte;
		
			m_LastByte 		 = target.substring(len-3);		// line of bytes and spaces - last byte of it
		}

	} // end accumulateLastDataBytes
	
	
	/**
	  * Determines the trace type, builds the negotiation data and, for mainframe and as400
	  * traces, runs the passes that build the annotation list.
	  */

 	// /////////////
	
	public boolean analyzeTrace()
	{
		boolean		traceMode = false;
			
			// check trace parameter for loud output
		if (m_TraceParameters.indexOf("ANALYSIS")>-1){
			traceMode=true;
		}
	
		boolean result =readPassZero();
		if (false != result)
		{
			switch (m_ConnectionType)
			{
				case	IOStreamHandler.MAINFRAME :
				case	IOStreamHandler.AS400 :
				case	IOStreamHandler.ASERIES :
							result = generateNegotiationInformation();
						break;

				case	IOStreamHandler.CICS :
							result = generateCICSHeader();
						break;

				default	:
					System.out.println("negotiation not yet generated for host type "+m_ConnectionType);
	
							break;

			}
			if (traceMode == true)
				printNegotiation();
		}
		// U2200, VT and IMS fall to default. No annotation pass runs, and m_AnnotationList is not
		// rebuilt for them.
		switch (m_ConnectionType)
		{
			
			case	IOStreamHandler.MAINFRAME :
			case	IOStreamHandler.AS400 :
			case	IOStreamHandler.ASERIES :
					//do the negotiation stuff and then the data stuff
					 if (false != result){
						//base result
					 	result =readPassOne();
							if (traceMode ==true)
								printAnalysis("Analysis Level One");
					 }

					 if (false != result){

						// Order matters: this pass must set the autoreply flags before
						// walkListContinueAndReply reads them, and readPassTwo depends on the
						// continue points that walk marks.
						result =doubleCheckForAutoReply 	();
							if (traceMode ==true)
								printAnalysis("Analysis Level One point Five");
					 }
					 if (false != result){

						result =walkListContinueAndReply 	(); 
							if (traceMode ==true)
								printAnalysis("postWalkListContinueAndReply");
					 }
					if (false != result){ 
							if (traceMode ==true)
								printAnalysis("Analysis Level Two");
						result=readPassTwo(); 
					}
					 if (false != result){
							if (traceMode ==true)
								printAnalysis("Analysis Level Three");
					}
					break;

			// CICS sets the first block name even when readPassZero or the header step failed.
			case	IOStreamHandler.CICS :
							//1st rule names
							m_FirstBlockName = TraceAnalyzer.CICS_RULENAME;
					break;
					
			default:
					break;
		}
		

		return result;
		
	}


	// /////////////// 
	
	private boolean readPassZero()
	{
		boolean result = true;
		boolean typeDefers = false;
		String 	text ="";
		int 	cursor=0, lineCount=0;

		// check if the type is already supplied
		if (m_strHostType.length()>0){
			// A supplied type is matched by prefix, so "MAINFRAME..." still selects MAINFRAME, and
			// a match means the file is never scanned. An unmatched type falls back to the scan.
			if (m_strHostType.startsWith("MAINFRAME")) {
				m_ConnectionType = IOStreamHandler.MAINFRAME;	//assume non Enhanced
				typeDefers = true;
			}
			else
				if (m_strHostType.startsWith("AS400")) {
					m_ConnectionType = IOStreamHandler.AS400;
					typeDefers = true;
				}
				else
					if (m_strHostType.startsWith("ASERIES")) {
						m_ConnectionType = IOStreamHandler.ASERIES;
						typeDefers = true;
					}
					else	
						if (m_strHostType.startsWith("U2200")) {
							m_ConnectionType = IOStreamHandler.U2200;
							typeDefers = true;
						}
						else
							if (m_strHostType.startsWith("VT")) {
								m_ConnectionType = IOStreamHandler.VT;
								typeDefers = true;
							}
							else
								if (m_strHostType.startsWith("CICS")) {
									m_ConnectionType = IOStreamHandler.CICS;
									typeDefers = true;
								}
								else
									if (m_strHostType.startsWith("IMS")) {
										m_ConnectionType = IOStreamHandler.IMS;
										typeDefers = true;
									}
		}

		m_TraceReader = new TraceReader(m_InputFile);
		if (!typeDefers) {

			// check trace parameter for loud output
			if (m_TraceParameters.indexOf("ANALYSIS")>-1)
				System.out.println("Pass Zero : determine Trace Type");
	
	
			if (false == m_TraceReader.openFile())
			{
				System.out.println("File ("+m_InputFile+") not found.");
				return false;
			}
	
			while ( text != null ){
		
				if (typeDefers == true)
					// type found, no more tracefile work
					break; 
				
				text = m_TraceReader.nextLine();
				if (null !=text){
					lineCount++;
					if (text.length() >0 ) {
						if (text.startsWith(">"))
							{
							cursor=text.indexOf("FF FB 28"); 
							if (cursor>0) {
								System.out.println("MAINFRAME mode determined at line "+lineCount +'.');
								m_ConnectionType = IOStreamHandler.MAINFRAME;	//assume non Enhanced
								typeDefers = true;
								if (0 == m_strHostType.length()) {
									m_strHostType = "MAINFRAME";
								}
								else {
									if(-1 == m_strHostType.indexOf("MAINFRAME"))
										System.out.println("switching from host type "+m_strHostType +" to MAINFRAME.");
								}
							}
							else {
								cursor=text.indexOf("FF FB 28");
								if (cursor>0){
									System.out.println("MAINFRAME mode determined at line "+lineCount +'.');
									m_ConnectionType = IOStreamHandler.MAINFRAME;	//assume non Enhanced
									typeDefers = true;
									if (0 == m_strHostType.length()) {
										m_strHostType = "MAINFRAME";
									}
									else {
										if(-1 == m_strHostType.indexOf("MAINFRAME"))
											System.out.println("switching from host type "+m_strHostType +" to MAINFRAME.");
									}
								}
								else {
									// The AS400, ASERIES and U2200 tests need the pattern right at
									// the line start after "> ". A detected type replaces the
									// supplied host type text, and repackageResponse later chooses
									// its decoder from that text.
									if (text.startsWith("> FF FB 27 ")){
										System.out.println("AS400 mode determined at line "+lineCount +'.');
										m_ConnectionType = IOStreamHandler.AS400;	
										typeDefers = true;
										if (0 == m_strHostType.length()) {
											m_strHostType = "AS400";
										}
										else {
											if(-1 == m_strHostType.indexOf("AS400"))
												System.out.println("switching from host type "+m_strHostType +" to AS400.");
										}
									}
									else {
										if (text.startsWith("> FF FB 03 ")){
											System.out.println("ASERIES mode determined at line "+lineCount +'.');
											m_ConnectionType = IOStreamHandler.ASERIES;	
											typeDefers = true;
											if (0 == m_strHostType.length()) {
												m_strHostType = "ASERIES";
											}
											else {
												if(-1 == m_strHostType.indexOf("ASERIES"))
													System.out.println("switching from host type "+m_strHostType +" to ASERIES.");
											}
										}
										else {
											if (text.startsWith("> 8E 81 DB ")){
												System.out.println("U2200 mode determined at line "+lineCount +'.');
												m_ConnectionType = IOStreamHandler.U2200;
												typeDefers = true;
												if (0 == m_strHostType.length()) {
													m_strHostType = "U2200";
												}
												else {
													if(-1 == m_strHostType.indexOf("U2200"))
														System.out.println("switching from host type "+m_strHostType +" to U2200.");
												}
											}
										} //depth 2 input type determiner 
									} //depth 2 input type determiner
								} //depth 2 input type determiner
							} //depth 1 input type determiner
						} // end if starts with >
					} // end if length
				} // end if 
			} //end while loop thru and/or type determination

			m_TraceReader.closeFile();
		}
		//now based on type, set the eom bytes to key on
		if (typeDefers==true) {

			// Only MAINFRAME, AS400, ASERIES and U2200 set the markers. Other types keep the
			// current EOM1/EOM2, which start as FF and EF.
			switch (m_ConnectionType){
	
				case IOStreamHandler.MAINFRAME:
				case IOStreamHandler.AS400:
				case IOStreamHandler.ASERIES:
					EOM1="FF";
					EOM2="EF";
				break;
	
				case IOStreamHandler.U2200:
						EOM1="95";
						EOM2="90";
				break;
	
				default: break;
	
			}
		}
		else {
	
			System.out.println(" Unable to determine trace type from scanning file.");
			System.out.println(" Retry with -TYPE() parameter MAINFRAME, AS400, ASERIES, U2200,VT, CICS, or IMS");
			// A false result makes analyzeTrace skip every later pass.
			result=false;
		}
	return (result);
	}

	
	// /////////////////
	
		private boolean generateCICSHeader()
	{
	 
		boolean 		result =true;
		String 			token ="", text ="";

		// Rebuilt on each call: a RULESET marker, then five template rule lines for each bracket
		// line.
		m_NegotiationList = new Vector<Object>();										// annotation holder
		m_NegotiationList.addElement(		new Annotation (0 , "[RULESET]"));		// cics rule set marker

		m_TraceReader = new TraceReader(m_InputFile);
		if ( false == m_TraceReader.openFile())
		{
			return false;
		}
		token = m_TraceReader.nextLine();
		//get the lines and check what we can

		if (m_TraceParameters.indexOf("ANALYSIS")>-1)
			System.out.println("generateNegotiationInformation");

		while ( token != null ) 
		{ 
		text = token;
		token = m_TraceReader.nextLine();
		if (null==text)
			continue;
		if (text.startsWith("["))
		{
			// The line starts with "[", so marker is always 1. The ",LAG" search ignores case, and
			// a bracket line without it yields an empty block name in the generated rules.
			int marker = 1+text.indexOf("[");
			int lagSpot = text.toUpperCase().indexOf(",LAG");
			String blockName = "";

			if (marker >-1 && lagSpot> marker)
			{
				blockName = text.substring(marker,lagSpot );
			}

			text ="[xRULE:PROGRAM(WWW$XXXXX),"+blockName+']';
			m_NegotiationList.addElement(	new Annotation (0 , text));

			text ="[xRULE:PAYLOAD(YYYY),"+blockName+']';
			m_NegotiationList.addElement(	new Annotation (0 , text));

			text ="[xRULE:PAYLOADX(zz zz C5 F1),"+blockName+']';
			m_NegotiationList.addElement(	new Annotation (0 , text));
			
			text ="[xRULE:PAYLOADX(zz zz C5 F1)OFFSET(99)&PAYLOADX(aa bb)&PROGRAM(WWW$XXXXX)&PAYLOAD(STRING)OFFSET(99),"+blockName+']';
			m_NegotiationList.addElement(	new Annotation (0 , text));
			
			text ="[DEFAULT,"+blockName+']';
			m_NegotiationList.addElement(	new Annotation (0 , text));

		}
		}
	
		m_TraceReader.closeFile();
		return result;
	}

	// ///////////////

	private boolean generateNegotiationInformation()
	{ 
		boolean 		result =true;
		int 			stateNum =NEG_UNKNOWN;
		String 			token ="", text ="";
		int 			lineCount =0, endSpot=0;
		int				negotiationCount =0;
		boolean 		keepAlive = true;
		
		m_NegotiationList = new Vector<Object>();														// annotation holder

		m_TraceReader = new TraceReader(m_InputFile);
		if ( false == m_TraceReader.openFile())
		{
			return false;
		}
		token = m_TraceReader.nextLine();
		//get the lines and check what we can

		if (m_TraceParameters.indexOf("ANALYSIS")>-1)
			System.out.println("generateNegotiationInformation");

		// Reading runs one line ahead in token so the response step can look at the following
		// line. Negotiation data ends at the first line starting with "[", which closes the list
		// with ENDNEGOTIATION at endSpot.
		while ( token != null && keepAlive ) 
		{
		text = token; 
		token = m_TraceReader.nextLine();
		if (null==text)
			continue;
		lineCount++;

		if (text.startsWith("["))
		{
			m_NegotiationList.addElement(	new Annotation (endSpot, "[ENDNEGOTIATION]"));			// close array and get out
			keepAlive=false;
			continue;
		}
		
		
		switch (stateNum)
		{
			case NEG_PASTRESPONSE:
			// PASTRESPONSE acts like UNKNOWN, so each further receive line opens NEGOTIATE_1,
			// NEGOTIATE_2 and so on.
			case NEG_UNKNOWN:

				if (text.startsWith("<readTelnet") ||
					text.startsWith("<Receive")		||
					text.startsWith("<receiv"))
				{
					m_NegotiationList.addElement(			new Annotation 	(lineCount, text));
					text = NEGOTIATESEED+(negotiationCount++);
					m_NegotiationList.addElement(		new Annotation (lineCount , '['+text+']'));	// negotiation rule name
					stateNum = NEG_NEGOTIATIONHEADER;
				}
				break;

			case NEG_NEGOTIATIONHEADER: 
				// check for a > and accumulate after that
				if (text.startsWith(">")) 
				{
					// Only the first ">" line starts the data. Its leading ">" is dropped, and
					// each later line loses its first character until a blank line.
					text = text.substring(1);
					m_NegotiationList.addElement(		new Annotation (lineCount , text));		
					stateNum = NEG_NEGOTIATION;
				}			
				break;

			case NEG_NEGOTIATION:

				if  (0 == text.length())
				{
					// endSpot is the last data line before the blank. The MINRESPONSE and
					// ENDNEGOTIATION annotations are placed there.
					endSpot = lineCount -1;
					stateNum = NEG_PASTNEGOTIATION;
				}
				else
				{	
					text = text.substring(1);
					m_NegotiationList.addElement(		new Annotation (lineCount , text));		
				}
				break;
			
			case NEG_PASTNEGOTIATION: 
					// check if the line has bytes (and query the response)
					if (text.indexOf("bytes")>0)			// Response 15 bytes to USER|CMD |MSG|PROCESSOR
					{
						if (token.startsWith("[") ) 		//if we got a rule marker here, stop processing
						{
							m_NegotiationList.addElement(		new Annotation (endSpot, "[ENDNEGOTIATION]"));			// close array and get out
							keepAlive=false;
							continue;
						}
						//number of bytes from 15 bytes to USER|CMD |MSG|PROCESSOR
						String byteCount = text.substring(text.indexOf(' ')+1,text.indexOf(" bytes"));
						// For example, "Response 15 bytes" gives substring(9,11) = "15", the text
						// between the first space and " bytes".
						m_NegotiationList.addElement(	new Annotation (endSpot , "[MINRESPONSE("+byteCount+")]"));		// insert minresponse at end of block
						m_NegotiationList.addElement(	new Annotation (lineCount , ""));		// blank line for consistency
						m_NegotiationList.addElement(	new Annotation (lineCount , text));
						stateNum = NEG_RESPONSEHEADER;
					}
					break;
			case NEG_RESPONSEHEADER: 
			case NEG_RESPONSE:
				m_NegotiationList.addElement(	new Annotation (lineCount , text));
				// A blank line ends the response and returns to waiting for the next receive line.
				if  (0 < text.length())
				{

					if (text.startsWith(">")) 
						stateNum = NEG_RESPONSE;
					else
					{
						System.out.println("generateNegotiationInformation:: don't expect");
					}
				}
				else
					stateNum = NEG_PASTRESPONSE;
				
				break; 

			default: 
				System.out.println("generateNegotiationInformation:: unrecognized state"); 
		}
	
		} // end while 

		m_TraceReader.closeFile();
		return result;
	}

	// ///////////
	
	private boolean readPassOne()
	{ 
		boolean 	result =true;
		String 		text ="", upText="";
		int 		lineNumber=0;
		boolean		pending = false;
		boolean		responsepending = false;
		boolean		responsePendingRaw = false;
		int 		connect3270State = TraceAnalyzer.TN3270_READY; //start with non enhanced
		int 		modenum = TraceAnalyzer.TN3270;
		String 		renegotiate = null;
		String 		polishReply = "";
		String		startBlockName="";

		// check parameters for trace notification
		boolean traceMode = m_TraceParameters.indexOf("INPUT")>-1;
		
		m_AnnotationList = new Vector<Object>();		// annotation holder

		m_TraceReader = new TraceReader (this.m_InputFile);

		if ( false == m_TraceReader.openFile())
		{
			return false;
		}

		// check parameter for loud output
		if (m_TraceParameters.indexOf("ANALYSIS")>-1)
		{
			System.out.println("Pass One : identify markers");
		}

		while ( text != null ) 
		{ 

		text	= m_TraceReader.nextLine(); 
		if (null==text){
			lineNumber--;
			//log the final version here
			if (pending)
			{	
				// A block ends on end of message only when the second last byte contains EOM1 and
				// the last contains EOM2, e.g. " FF" then " EF" for 3270 traces. pending carries
				// that result into the end annotation and is then cleared.
				if (m_LastByte.indexOf(EOM2)>-1 && m_SecondLastByte.indexOf(EOM1)>-1)
					pending = true;
				else
					pending = false;

				m_AnnotationList.addElement(		new Annotation(lineNumber,  false, true, pending, false, modenum, false)  );	

				pending =false;
			}
			if (responsepending)	{												//flush display push
				m_AnnotationList.addElement(		new Annotation(lineNumber,  false, false, false, true, modenum, responsePendingRaw)  );	
				responsepending =false;
				responsePendingRaw=false;
				}
			break;
		}																			//get the lines and check what we can


		lineNumber++;
		upText = text.toUpperCase();

		if (traceMode==true)
			System.out.println(lineNumber+":"+text);
		
		if (text.startsWith("["))
		{		
		// bracket marker. set the connection mode and the renegotiation for this block
			switch(connect3270State){
				// A READY state means the mode just changed or nothing has run yet. Only the first
				// bracket after it gets a renegotiation line and ALWAYSREPLY(OFF); later brackets
				// in the same mode only carry the mode number.
				case TN3270_READY:	renegotiate = "[RENEGOTIATE(*TN3270)]"; polishReply = "[ALWAYSREPLY(OFF)]"; connect3270State = TN3270; modenum = TN3270; break;
				case TN3270:		modenum = TN3270; break;
				case TN3270E_READY:	renegotiate = "[RENEGOTIATE(*TN3270E)]"; polishReply = "[ALWAYSREPLY(OFF)]"; connect3270State = TN3270E; modenum = TN3270E; break;
				case TN3270E:		modenum = TN3270E; break;
				default : break;
			}

			//the block label sits between the bracket and ",LAG"
			int marker = 1+text.indexOf("[");
			int lagSpot = upText.indexOf(",LAG");
			// marker is never below 0, so the test only needs ",LAG" after the bracket. Without
			// ",LAG" the label stays empty.
			if (marker >-1 && lagSpot> marker)
			{
				startBlockName = text.substring(marker,lagSpot);
			}
			// Renegotiation lines apply only to a MAINFRAME host type. Other types get an empty
			// string instead of null.
			if (-1 == m_strHostType.indexOf("MAINFRAME") ) {
			renegotiate = "";
			}
			// The first non-empty block label wins. analyzeTrace(String,String,String) clears it
			// for a new run.
			if (0 == m_FirstBlockName.length()) {
				m_FirstBlockName = startBlockName;
			}
			m_AnnotationList.addElement(		new Annotation(lineNumber,startBlockName,  true, false, false, false,false, modenum, renegotiate, polishReply)  );	
			renegotiate = null;
			polishReply = "";
			startBlockName = "";
			pending = true;
		}
		else
			if (0 == text.length())
			{
				if (pending)
				{ 
					// Same end of message test as the end of file flush above. Keep both in step.
					if (m_LastByte.indexOf(EOM2)>-1 && m_SecondLastByte.indexOf(EOM1)>-1)
						pending = true;
					else
						pending = false;
					m_AnnotationList.addElement(		new Annotation(lineNumber,  false, true, pending, false, modenum, false)  );	
					pending =false;
				}
				if (responsepending)	{												//flush display push
					m_AnnotationList.addElement(		new Annotation(lineNumber,  false, false, false, true, modenum, responsePendingRaw)  );	
					responsepending =false;
					responsePendingRaw=false;
				} 
			}
			else { 


			if (upText.startsWith("> FF FB 28 ")) 
				connect3270State = TN3270E_READY;   // enhanced offered
			else
				if (upText.startsWith("> FF FC 28 ")) { 
					System.out.println("mode3270Ready<"+text+">");
					
				connect3270State = TN3270_READY;   // turn off enhanced
				}
			
		
			// A send or raw write starts a display push. The next blank line or end of file
			// flushes it as a response annotation.
			if (upText.startsWith("<SEND")) {
				responsepending = true;
				}
				else
				if (upText.startsWith("<WRITEDATARAW") || (upText.startsWith("<SEND"))){
					
					responsepending = true;
					responsePendingRaw =true;
				} 
		  
				else {
					//accumulate two bytes for marker checking
					accumulateLastDataBytes(text);

			}
		}
		} // end while 


		m_TraceReader.closeFile();
		return result;
	}

	// /////////

	private boolean readPassTwo()
	{
		boolean 		result =true;
		String 			text	="";


		// Starts at 1 so lineCount matches the line numbers readPassOne stored.
		int				lineCount=1;
		int				endLine=-1;
		int				responseLine=-1;

		int				accumulationSpot = -1;
		String 			responseHex 		= "";
		Annotation 		notice = null;

		int 			stateNum =0;

		int 			i=0;
		int			annotationCount = m_AnnotationList.size();
		
		m_TraceReader = new TraceReader (m_InputFile);
		m_TraceReader.openFile();
		
		 if (m_TraceParameters.indexOf("ANALYSIS")>-1)
				{
			System.out.println("Pass Two : gather response data and build massive rule chunks");
				}
		try{
			// find the first real end that is not a continue point
			do	
			{


				// Skips to the first real end that is not a continue point. Its index becomes
				// accumulationSpot, the annotation that receives the rule.
				if (i<annotationCount)
					notice = (Annotation)m_AnnotationList.elementAt(i);
				else
					notice=null;  
				 
				if (null != notice && notice.m_RealEnd && ! notice.m_ContinuePoint)
				{
					endLine	= notice.m_LineNumber;
					accumulationSpot =i;
					
				}				
				i++;
			}while (-1 == endLine && notice !=null);				// force out of loop when last annotation

			text = m_TraceReader.nextLine();
			// The loop stops once the last annotation is consumed. Afterwards the last
			// accumulationSpot gets a DEFAULT rule back to the first block, replacing any rule
			// built for it.
			while(null != text && null!= notice &&  i<annotationCount )
			{
			
				// State 0 acts on every line past endLine and takes one annotation per line until
				// it finds a non-autoreply response. State 1 collects hex until the line of that
				// response.
				if ((0 == stateNum && lineCount> endLine)
					|| (stateNum==1 && lineCount>= responseLine))
				{
					switch(stateNum)
					{
						case 0 : 

							if (i<annotationCount)
								notice = (Annotation)m_AnnotationList.elementAt(i++);
							else
								notice=null;  
							 
							if (null==notice)
							{
								stateNum = 2;
								break;
							}

							if (null != notice && notice.m_ResponsePoint)
							{
								//valid response to shoot for this time
								if (!notice.m_AutoResponsePoint)
								{

									responseLine = notice.m_LineNumber;	
									stateNum = 1;
								}
								else
								{
									endLine = notice.m_LineNumber;	//go for the next display
		
								}
							}
							else
							{	
								//wrong kind of annotation, skip it
								endLine = notice.m_LineNumber;	//go for the next display
							}					
							break;

						// The rule goes on the real end and is labelled with the next begin block
						// at or after it.
						case 1:
							//build the rule line from the gathered response
							if (repackageResponse(
													responseHex,
													((Annotation)m_AnnotationList.elementAt(accumulationSpot)).m_ConnectionMode,
													nextBeginLabel(accumulationSpot)))				
							{
								((Annotation)m_AnnotationList.elementAt(accumulationSpot)).m_RuleLine = m_RuleLineTranslation;
								
							}
							else
							{
								System.out.println ("trouble repackaging response");
							}
							responseHex = "";
							endLine = -1;
							responseLine = -1;
							stateNum 			=	0;

							// find the next real end that is not a continue point
							do	
							{
								if (i<annotationCount)
									notice = (Annotation)m_AnnotationList.elementAt(i);
								else
									notice=null;  
								
								if (null != notice && notice.m_RealEnd && ! notice.m_ContinuePoint)
								{
									endLine	= notice.m_LineNumber;
									//	yes, record where
									accumulationSpot=i;
								}				
								i++;			
							}while (-1 == endLine && notice !=null );	// force out of loop when last annotation

							break;
	
						default:	
							System.out.println("odd state on passTwo switch");
	
					}
	
				}
				else
				{
					if (   1 == stateNum && text.indexOf("\t")>-1)
					{
						// Takes the text after the first character and before the tab, for each
						// such line ahead of responseLine.
						responseHex += text.substring(1,text.indexOf("\t"));
					}

				} 

				text = m_TraceReader.nextLine();							//get the lines and check what we can
				lineCount++;
	
		}	// end while 

			// the last one will get the default exit.
			((Annotation)m_AnnotationList.elementAt(accumulationSpot)).m_RuleLine = "[DEFAULT,"+m_FirstBlockName+"]";

		}
		catch (Exception ex) {
			// If no qualifying end was ever found, accumulationSpot is still -1, so elementAt
			// throws and the pass returns false.
			System.out.println("some exception in readPassTwo ");
			ex.printStackTrace();
			result=false;
		}
		m_TraceReader.closeFile();
		return result;
	}
	
	// ////////////
	private String nextBeginLabel(int startIndex)
	{
		String label ="";
		int listSize = m_AnnotationList.size();
		boolean searching=true;
		int index=startIndex;
		while (searching)
		{
			// Scans forward from startIndex inclusive and returns the label of the first begin
			// annotation.
			if (((Annotation)m_AnnotationList.elementAt(index)).m_BeginBlock)
			{
				searching =false;
				label  = ((Annotation)m_AnnotationList.elementAt(index)).m_Label;
			}
			else
			{
				if (++index > listSize){
					searching=false;
				}
			}
		}	
		return label;
	}
	
	// /////////

	private boolean repackageResponse(String raw, int connectionMode, String ctxLabel)
	{ 
		boolean 	result =true;
		int 		type =0;
		byte[] 		responseBytes =null;

		// The decoder is chosen from the m_strHostType text. ASERIES matches neither branch and
		// leaves m_RuleLineTranslation as it was. The result is always true.
		if (m_strHostType.indexOf("MAINFRAME")>-1)
		{
		if (null==m_MainframeInstance)	
		{
			// Created once and reused for all responses in later runs. Its tracing follows the
			// trace parameters.
			m_MainframeInstance = new MainframeHost();
			m_MainframeInstance.setTracing(m_TraceParameters);
		}
		// driver type for decompiling: 1 plain tn3270, 2 enhanced
		switch (connectionMode)
		{
			case TraceAnalyzer.TN3270E :
							type = 2;
				   break;
			case TraceAnalyzer.TN3270 :
							type = 1;
				   break;
			// Modes other than TN3270 and TN3270E pass type 0.
			default:
		}
		

		responseBytes = m_Fetcher.convertHexTextToByteArray(raw);
		int r = responseBytes.length;

		// TN3270E autoreply strings get no rule
		if (TraceAnalyzer.TN3270E ==  connectionMode &&
			8 == r && 0 == responseBytes[5])
		{
			System.out.println("" + raw);
			System.out.println("This looks like a TN3270E autoreply string. No [xrule: generated");
			m_RuleLineTranslation = "";
		}			

		else {

			try{
				switch (m_MainframeInstance.decompileUserResponse(responseBytes, r, type))
				{
					case 1: 
						m_RuleLineTranslation=m_MainframeInstance.renderRuleString(true);
						m_RuleLineTranslation="[xrule:"+m_RuleLineTranslation+","+ctxLabel+"]";
						break;
					case 3: 
						m_RuleLineTranslation="[xrule:PROBABLY 88 STRUCTURED FIELD - auto response]";
						break;
					// Return codes other than 1 and 3 leave the translation from the previous call
					// in place.
					default:
				}	
			} 
			catch (Exception e) {
				System.out.println(""+raw);
				System.out.println("Exception, - probably an NVT thing or something else away from current connection mode");
				System.out.println("just copy local the the string and ruleize it");
				m_RuleLineTranslation="[xrule: based on un-decompilable data("+raw+"),"+ctxLabel+"]";
			}
		}
	}
	else {
		if (m_strHostType.indexOf("AS400")>-1)
			{
				if (null==m_AS400Instance)	
				{
					m_AS400Instance = new AS400Host();
			
				}
				responseBytes = m_Fetcher.convertHexTextToByteArray(raw);
				int r = responseBytes.length;
			
					try{
						switch (m_AS400Instance.decompileUserResponse(responseBytes, r))
						{
							case 1: 
								m_RuleLineTranslation=m_AS400Instance.renderRuleString(false);
								m_RuleLineTranslation="[xrule:"+m_RuleLineTranslation+","+ctxLabel+"]";
								break;
							default:
						}	
					} 
					catch (Exception e) {
						System.out.println("just copy local the the string and ruleize it");
						m_RuleLineTranslation="[xrule: based on un-decompilable data("+raw+"),"+ctxLabel+"]";
					}

			}
	}
	return result;
	}
	
	// ///////////	

	public Vector getAnalysis()
	{
		return (m_AnnotationList);
	}


	// ///////////	

	public Vector getNegotiation()
	{
		return (m_NegotiationList);
	}
	// ///////////

	public void printAnalysis(String text)
	{
		System.out.println("------"+text+"------");
		printAnalysis();
		System.out.println("======"+text+"======(end)");
	}


	// ///////////
	
	public void printNegotiation()
	{
		Annotation handle =null;
		System.out.println("------ negotiation data ------");

		for(int i=0; i< m_NegotiationList.size(); i++)
		{
			handle = (Annotation) m_NegotiationList.elementAt(i); 
			System.out.println (i+":"+handle.stringValue());
		}

		System.out.println("==============================");
	}


	// ///////////////
	
	public void printAnalysis()
	{
		Annotation handle =null;

		for(int i=0; i< m_AnnotationList.size(); i++)
		{
			handle = (Annotation) m_AnnotationList.elementAt(i); 
			System.out.println (i+":"+handle.stringValue());
		}

	}
	


}
