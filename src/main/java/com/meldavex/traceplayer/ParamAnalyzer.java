package com.meldavex.traceplayer;

// --------------------------------------------------
// ParamAnalyzer object
//
// base class to read and analyze
// parameters for program setup and run
// --------------------------------------------------
public class ParamAnalyzer {

/**
 * Pairs one command-line key with its type constant. Several keys may share a type, as the help
 * entries do.
 */
protected class ParamTypes {
	/**
	 * Structure to associate param types and names from the command line
	 * make up the list and pair them here
	 */
	int m_Type;
	String	m_Key;
	public ParamTypes(int Type, String Key) {
		m_Type = Type;
		m_Key = Key;
	}
}
/**
 * Holds the matched type and the raw text found between the parentheses.
 */
protected class ParamDataItem {
	/**
	 * Structure to retrieve the pair of param data
	 */
	protected String	m_paramStr;
	protected int	m_paramType;
	public ParamDataItem(int Type, String parv) {
		m_paramStr = "";
		m_paramType = 0;
		m_paramType = Type;
		m_paramStr = parv;
	}
	/**
	 * A value that is not a valid integer, including an empty one, prints a message and gives 0,
	 * so a real 0 cannot be told apart from a failed conversion.
	 */
	public int intValue() {
		int iRes = 0;
		try {
			iRes = new Integer(m_paramStr).intValue();
		} catch (Exception e) {
			System.out.println("error converting parameter value <" + m_paramStr + "> to integer.");
		}
		return iRes;
	}
}

   // parameter type enumeration
   public final static int PARAMUNKNOWN = 0;
   public final static int PARAMPORT = 1;
   public final static int PARAMTHREADS = 2;
   public final static int PARAMTIMEOUT = 3;
   public final static int PARAMTRACING = 4;
   // negotiates and inits for the host types
   public final static int PARAMMFNEGOTIATE = 5;
   public final static int PARAMMFINIT = 6;
   public final static int PARAMAS400NEGOTIATE = 7;
   public final static int PARAMAS400INIT = 8;
   public final static int PARAMU2200NEGOTIATE = 9;
   public final static int PARAMU2200INIT = 11;
   public final static int PARAMASERIESNEGOTIATE = 12;
   public final static int PARAMASERIESINIT = 13;
   public final static int PARAMVTNEGOTIATE = 14;
   public final static int PARAMVTINIT = 15;
   public final static int PARAMCICSINIT = 16;
   public final static int PARAMIMSINIT = 17;
   public final static int PARAMMFPRINTERNEGOTIATE = 28;
   public final static int PARAMMFPRINTERINIT = 29;
   // for testing
   public final static int PARAMAUTOMODE = 18;
   public final static int PARAMFILECACHE = 19;		// cache screens read in from the files
   public final static int PARAMLAG = 20;
   // forwarding parameters
   public final static int PARAMHOSTIP = 21;
   public final static int PARAMHOSTPORT = 22;
   // help switches
   public final static int PARAMHELP = 23;
   public final static int PARAMHELPANNOTATE = 24;
   public final static int PARAMMAXCLIENTS = 25;	// set max # clients
   public final static int PARAMSNIFFERDIRECTORY = 26;	// set sniffer directory
   public final static int PARAMHISTORY = 27;
   // rules
   public final static int PARAMRULEMAYBE = 500;	// for conditional rules processing
   // console support
   public final static int PARAMCONSOLEBYE = 50;	// console BYE
   public final static int PARAMCONSOLELIST = 51;	// console LIST
   public final static int PARAMCONSOLEKILL = 52;	// console KILL
   
   public final static int PARAMTYPE = 61;
   
   // orphaned negotiations
   public final static int PARAMMFNEGOTIATIONSCREEN = 1000;
   public final static int PARAMMFNEGOTIATIONFILE = 1001;
   public final static int PARAMMFINITSCREEN = 1002;
   public final static int PARAMMFINITFILE = 1003;
   public final static int PARAMAS400NEGOTIATIONSCREEN = 1004;
   public final static int PARAMAS400NEGOTIATIONFILE = 1005;
   public final static int PARAMAS400INITSCREEN = 1006;
   public final static int PARAMAS400INITFILE = 1007;
   
   // --------------------------
   // -- this is the big table --
   // match type to appearance
   // from the command line.
   // built by the constructor
   // --------------------------
   private static ParamTypes[] m_ParamTable;
   	
   	/**
   	 * The table is static, so every construction replaces it for all instances. analyzeParam is an
   	 * instance method, so a constructor has always run before it and the table is never null
   	 * there.
   	 */
   	public ParamAnalyzer() {
   		m_ParamTable = new ParamTypes[] {
   		new ParamTypes(PARAMPORT, "-P"),
   		new ParamTypes(PARAMTHREADS, "-TH"),
   		new ParamTypes(PARAMTIMEOUT, "-TIMEOUT"),
   		new ParamTypes(PARAMTRACING, "-TR"),
   		new ParamTypes(PARAMMFNEGOTIATE, "-MFNEGOTIATE"),
   		new ParamTypes(PARAMMFINITSCREEN, "-MFINITSCREEN"),
   		new ParamTypes(PARAMMFINITFILE, "-MFINITFILE"),
   		new ParamTypes(PARAMMFINIT, "-MFINIT"),
   		new ParamTypes(PARAMAS400NEGOTIATE, "-AS400NEGOTIATE"),
   		new ParamTypes(PARAMAS400INITSCREEN, "-AS400INITSCREEN"),
   		new ParamTypes(PARAMAS400INITFILE, "-AS400INITFILE"),
   		new ParamTypes(PARAMAS400INIT, "-AS400INIT"),
   		new ParamTypes(PARAMU2200NEGOTIATE, "-U2200NEGOTIATE"),
   		new ParamTypes(PARAMU2200INIT, "-U2200INIT"),
   		new ParamTypes(PARAMASERIESNEGOTIATE, "-ASERIESNEGOTIATE"),
   		new ParamTypes(PARAMASERIESINIT, "-ASERIESINIT"),
   		new ParamTypes(PARAMVTNEGOTIATE, "-VTNEGOTIATE"),
   		new ParamTypes(PARAMVTINIT, "-VTINIT"),
   		new ParamTypes(PARAMCICSINIT, "-CICSINIT"),
   		new ParamTypes(PARAMIMSINIT, "-IMSINIT"),
   		new ParamTypes(PARAMMFPRINTERNEGOTIATE, "-MFPRINTERNEGOTIATE"),
   		new ParamTypes(PARAMMFPRINTERINIT, "-MFPRINTERINIT"),
   		// testing only
   		new ParamTypes(PARAMAUTOMODE, "-AUTOMODE"),
   		new ParamTypes(PARAMAUTOMODE, "-TYPE"),
   		new ParamTypes(PARAMFILECACHE, "-FILECACHE"),
   		new ParamTypes(PARAMLAG, "-LAG"),
   		// forwarding parameters
   		new ParamTypes(PARAMHOSTIP, "-HOSTIP"),
   		new ParamTypes(PARAMHOSTPORT, "-HOSTPORT"),
   		// help
   		new ParamTypes(PARAMHELPANNOTATE, "-?ANNOT"),
   		new ParamTypes(PARAMHELP, "-?"),
   		new ParamTypes(PARAMHELP, "-HELP"),
   		new ParamTypes(PARAMHELP, "/?"),
   		new ParamTypes(PARAMHELP, "--H"),
   		new ParamTypes(PARAMMAXCLIENTS, "-MAXCLIENTS"),
   		new ParamTypes(PARAMSNIFFERDIRECTORY, "-SNIFFERDIRECTORY"),
   		// console support
   		new ParamTypes(PARAMCONSOLEBYE, "BYE"),
   		new ParamTypes(PARAMCONSOLELIST, "LIST"),
   		new ParamTypes(PARAMCONSOLEKILL, "KILL"),
   		
   		// orphaned negotiations..
   		new ParamTypes(PARAMMFNEGOTIATIONSCREEN, "-MFNEGOTIATIONSCREEN"),
   		new ParamTypes(PARAMMFNEGOTIATIONFILE, "-MFNEGOTIATIONFILE"),
   		new ParamTypes(PARAMAS400NEGOTIATIONSCREEN, "-AS400NEGOTIATIONSCREEN"),
   		new ParamTypes(PARAMAS400NEGOTIATIONFILE, "-AS400NEGOTIATIONFILE"),
   		// rules
   		new ParamTypes(PARAMRULEMAYBE, "["),
   		// history
   		new ParamTypes(PARAMHISTORY, "-HISTORY")
   		};
   	}
	private int m_Offset = -1;
	protected ParamDataItem analyzeParam(String parval) {
		/**
		 * analyzeParam::
		 * matches the parameter against the table and returns
		 * its type together with its value, such that
		 * "-P(80)" gives type PARAMPORT with value "80"
		 */
		ParamDataItem obParm = null;
		// normalize parameter value for matching
		String sUpper = parval.toUpperCase();
		System.out.println("Analyze " + sUpper);
		// The upper-casing above is outside this try, so a null parameter throws
		// NullPointerException to the caller instead of giving PARAMUNKNOWN.
		try {
			// first table entry that starts the parameter wins (longer keys stand before their prefixes)
			for ( int iEntry = 0; iEntry < m_ParamTable.length; iEntry++ ) {
				if ( null == obParm ) {
					m_Offset = sUpper.indexOf(m_ParamTable[iEntry].m_Key);
					// indexOf is 0 only when the key begins the parameter, so a key that appears
					// later in the text does not count.
					if ( 0 == m_Offset ) {
						switch ( m_ParamTable[iEntry].m_Type ) {
						// Any parameter beginning with "[" becomes a rule item with no value.
						case PARAMRULEMAYBE:
							obParm = new ParamDataItem(m_ParamTable[iEntry].m_Type, "");
							break;
						// m_Offset is always 0 here, so the value starts at key length + 1. For
						// "-P(80)" that is 2 + 1 = 3, and the first ')' at index 5 gives "80". The
						// character after the key is skipped whatever it is.
						default:
							// value starts after the key and its opening parenthesis; files and folders keep their case
							obParm = new ParamDataItem(m_ParamTable[iEntry].m_Type,
									GrabParamValue(parval, m_Offset + m_ParamTable[iEntry].m_Key.length() + 1));
							// Upper-casing lets "files" or "screens" match the case-sensitive
							// "FILES" and "SCREENS" searches that ScreenFetcher uses for its trace
							// flags.
							if ( PARAMTRACING == obParm.m_paramType || PARAMAUTOMODE == obParm.m_paramType ) {
								obParm.m_paramStr = obParm.m_paramStr.toUpperCase();
							}
							break;
						}
					}
				}
			}
		} catch (Exception eStrings) {
			// Errors while matching are only logged. The item built so far is returned, or
			// PARAMUNKNOWN if there is none.
			System.out.println("Exception in analyzeParam");
		}
		// nothing matched: return an unknown item so that no rules fire
		if ( null == obParm ) {
			obParm = new ParamDataItem(PARAMUNKNOWN, "");
		}
		return obParm;
	}
	/**
	 * Returns the text from start up to the first ')' after it, or "" when there is none. A bare
	 * key such as BYE gives start 4, past the end of "BYE", so it yields "" and also prints the
	 * ill-formed message.
	 */
	private String GrabParamValue(String par, int start) {
		/**
		 * isolates value in form name(value)
		 */
		int iEnd = 0;
		String strValue = "";
		if ( -1 != start ) {
			iEnd = par.indexOf(")", start);
			if ( iEnd > 0 ) {
				strValue = par.substring(start, iEnd);				
			} else {
				System.out.println("Ill formed param \"" + par + "\"");
			}
		}
		return strValue;
	}
}
