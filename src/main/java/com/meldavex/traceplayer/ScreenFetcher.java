package com.meldavex.traceplayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

public class ScreenFetcher {
	/**
	 * ScreenFetcher object
	 * base class for replay interface
	 * contains screen format/cache
	 */
	protected class ScreenCacheItem {
		/**
		 * class for screen information to cache
		 */
		 protected Vector	m_Screen;
		 protected String	m_NextScreenInFile;
		 protected String	m_DefaultPath;
		 protected String	m_DefaultFile;
		 
	 	public ScreenCacheItem(Vector Captured, String NextScrn, String Path, String File) {
	 		m_Screen = Captured;
	 		m_NextScreenInFile = NextScrn;
	 		m_DefaultPath = Path;
	 		m_DefaultFile = File;
	 	}
	}
	protected String m_NextScreenInFile = "";
	protected String m_DefaultPath = "";		// actual path found working
	protected String m_DefaultFile = "";		// ...filename
	protected int iBegin;						// placeholder for file scanning
	protected int iEnd;							// placeholder for file scanning
	
	protected String m_TraceParameters = "";	// trace parameters
	protected boolean m_TracingScreens = false;
	protected boolean m_TracingFiles;			// trace screen file activity
	
	private boolean m_UNIXSlashMode = '/' == File.separatorChar;
	/**
	 * Case-sensitive substring search, so "FILES,SCREENS" sets both flags and "files" sets
	 * neither.
	 */
	private void setTraceFlags() {
		m_TracingScreens = -1 != m_TraceParameters.indexOf("SCREENS");
		m_TracingFiles = -1 != m_TraceParameters.indexOf("FILES");
	}
	protected void setTracing(String TraceParams) {
		
		m_TraceParameters = TraceParams;
		setTraceFlags();
	}
	public ScreenFetcher(String tr) {
		m_TraceParameters = tr;
		setTraceFlags();

		// backslashes are replaced when the separator is a slash
		m_UNIXSlashMode = '/' == File.separatorChar;
	}
	public ScreenFetcher() {
		m_TraceParameters = "";
		m_TracingScreens = false;
		// backslashes are replaced when the separator is a slash
		m_UNIXSlashMode = '/' == File.separatorChar;
		m_TracingFiles = false;
	}
   public final static String SlashSwitch(String sKeep) {
   	/**
	 * method to switch any backslash to a forward slash
	 */
   
  	String sTmp = sKeep;

	// Every backslash becomes '/', so "a\b\c" gives "a/b/c".
	while ( -1 != sTmp.indexOf("\\")) { 
		sTmp = sTmp.substring(0, sTmp.indexOf("\\")) + "/" + sTmp.substring(sTmp.indexOf("\\") + 1);
	}
	return sTmp;
  }
  // screen file cache
  protected static HashMap m_hScreenCacheSet;	// HashMap containing screen cache
  /**
   * Flag and map are static, so every instance shares one cache and one on/off state.
   */
  protected static boolean m_FileCacheFlag = false;
  boolean getCacheAction() {
   	return m_FileCacheFlag;
   }
   /**
    * Turning caching off clears the map but keeps it. grabScreen needs the map to exist whenever
    * the flag is true, and this method creates it when caching is turned on.
    */
   void setCacheAction(boolean cache) {
   	m_FileCacheFlag = cache;
   	// create the cache when enabled, clear it when disabled
   	if ( m_FileCacheFlag ) {
   		if ( null == m_hScreenCacheSet ) {
   			m_hScreenCacheSet = new HashMap();
   		}
   	} else {
   		if ( null != m_hScreenCacheSet ) {
   			m_hScreenCacheSet.clear();
   		}
   	}
   }
   protected boolean flushCache() {
   /**
	 * intended to clear the cache when we selectively know it is a different
	 * environment for the application to get screens
	 */
   	boolean bRes = true;
   	
   	if ( null != m_hScreenCacheSet ) {
		m_hScreenCacheSet.clear();
	}   	
   	return bRes;
   }
  	/**
  	 * The cache key is the upper-cased name, "@" and Path as passed, e.g. "LOGON@scr\a.txt", so
  	 * other spellings of the same path get their own entries. A hit ignores resetDefaults and
  	 * returns the cached Vector itself, so changes the caller makes to it stay in the cache.
  	 */
  	protected Vector grabScreen(boolean resetDefaults, String Path, String Desired) {
		/**
		 * fetches screen from the cache, or from path\file
		 * when it is not cached
		 */
		Vector vRet = null;
		String sKey = "";
		
		// screens tend to repeat, so caching saves reading the file again
		String sNow = Desired.toUpperCase();
		// check cache
		if ( m_FileCacheFlag ) {
				// name + file is key
				sKey = sNow + "@" + Path;
				if ( m_hScreenCacheSet.containsKey(sKey) ) {
					// use and bail
					ScreenCacheItem ob = (ScreenCacheItem)m_hScreenCacheSet.get(sKey);
					vRet = ob.m_Screen;
					// restore elements for scanning forward
					m_NextScreenInFile = ob.m_NextScreenInFile;
					// default path and file will only be set by this process after an 'ok' full file
					// so this is safe to apply here.
					m_DefaultPath = ob.m_DefaultPath;
					m_DefaultFile = ob.m_DefaultFile;					
					return vRet;
				}
		} 
		if ( null == vRet ) {
			vRet = readScreenFromFile(resetDefaults, Path, sNow);
			if ( m_FileCacheFlag ) {
				// readScreenFromFile always returns a Vector, so a screen that was not found is
				// cached as an empty one.
				if ( null != vRet ) {
					// A copy is stored, so changes to the Vector returned on this miss do not
					// reach the cache.
					ScreenCacheItem ob = new ScreenCacheItem(new Vector(vRet), m_NextScreenInFile, m_DefaultPath, m_DefaultFile);
					m_hScreenCacheSet.put(sKey, ob);
					 
				}
			}
		}
		return vRet;
	}
	/**
	 * Search order is Path as given, then Path under the remembered folder, then the remembered
	 * folder and file whatever Path says. The remembered pair changes only when resetPath is true
	 * and one of the first two lookups succeeds. Always returns a Vector, empty when the file or
	 * screen is missing. Element 0 is the header line, kept untrimmed, and later lines are
	 * trimmed.
	 */
	protected Vector readScreenFromFile(boolean resetPath, String Path, String Desired) {
		/**
		 * grab up a screen with the desired name out of the file
		 */
		boolean bRet = true;
		Vector vScreen = new Vector();
		// uninitialized error preset
		String sStage = "begin";
		// slash code if needed
		if ( m_UNIXSlashMode ) {
			// The cache key in grabScreen uses Path as it was before this conversion.
			Path = Path.replace('\\', File.separatorChar);
		}
		if ( m_TracingFiles ) {
			System.out.println("readScreenFromFile *Begin (" + Desired + ") filename (" + Path + ")");
		}
		// no next screen in file found yet
		m_NextScreenInFile = "";
		try {
			File fBigFile = null;
			fBigFile = new File(Path);
			sStage = "file desc";
			if ( fBigFile.exists() ) {
				// file found at straight path
				sStage = "exists";
				if ( resetPath ) {
					// remember default path - only do this when
					// the scanning is from the beginning and not looking for further
					String sTmpDF = fBigFile.getCanonicalPath();
					// The part of the canonical path before its last separator, e.g.
					// "/data/scr/a.txt" gives "/data/scr".
					String sFolder = sTmpDF.substring(0,  sTmpDF.lastIndexOf(File.separator));
					sStage = "separator";
					// found ok, remember the real location for the next search
					if ( m_TracingFiles ) {
						System.out.println("\tfound good path, saved [" + sFolder + "] and [" + fBigFile.getName() + "]");
					}
					m_DefaultPath = sFolder;
					m_DefaultFile = fBigFile.getName();
				}
			} else {
				// attempt to use prior default path
				sStage = "build";
				fBigFile = new File(m_DefaultPath, Path);
				if ( fBigFile.exists() ) {
					sStage = "exists2";
					// file found at default path, now save full default path
					if ( resetPath ) {
						// remember default path - only do this when
						// the scanning is from the beginning and not looking for further
						String sTmpDF = fBigFile.getCanonicalPath();
						String sFolder = sTmpDF.substring(0,  sTmpDF.lastIndexOf(File.separator));
						sStage = "separator2";
						if ( m_TracingFiles ) {
							System.out.println("\tfound good path, kept [" + sFolder + "] saved [" + fBigFile.getName() + "]");
						}
						// found ok, remember the real location for the next search
						m_DefaultPath = sFolder;
						m_DefaultFile = fBigFile.getName();
					}
				} else {
					// look in default path with default name
					sStage = "defaultage";
					fBigFile = new File(m_DefaultPath, m_DefaultFile);
					if ( !fBigFile.exists() ) {
						// !primary, !prior
						if ( m_TracingFiles ) {
							System.out.println("\ttrying defaults all the way[" + m_DefaultPath + "][" + m_DefaultFile + "]");
						}
						// all searches failed; none such
						bRet = false;
					}
				}
			}
			if ( bRet ) {
				// file found, scan to screen
				sStage = "havefile";
				// A header matches when the upper-cased line begins with "[NAME]" or "[NAME,". So
				// "[logon,2]" matches LOGON, while "[LOGON2]" and an indented header do not.
				// Desired must already be upper case, as grabScreen supplies it.
				String sScreenToFind = "[" + Desired;
				int iOut = 0;
				BufferedReader br = null;
				try {
					br = new BufferedReader( new FileReader(fBigFile));
					String sLine;
					sStage = "linereader";					
					// find the requested screen
					while ( null != (sLine = br.readLine()) &&
							sLine.toUpperCase().indexOf(sScreenToFind + "]") != 0 && sLine.toUpperCase().indexOf(sScreenToFind + ",") != 0 );
					
					// check exit for EOF
					if ( null == sLine ) {
						iOut = 1;
					}
					sStage = "stopwhile";					
					if ( iOut != 0 ) {
						System.out.println("  HIT EOF WHILE READING FOR SCREEN - BAD SCREEN NAME");
					} else {
						// write capture of this screen
						vScreen.addElement(sLine);
					}
					
					sStage = "towhilenotdone";
					// read the rest of the screen
					while ( iOut == 0 ) {
						sLine = br.readLine();
						if ( null == sLine ) {
							iOut = 1;		// end of file
						} else {
							sLine = sLine.trim();
							if ( sLine.length() < 1 ) {
								iOut = 1;		// end of screen
							} else {
								// add anything inside here
								vScreen.addElement(sLine);
							}
						}
					}
					// move to next screen unless end of file was hit
					if ( null != sLine ) {
						sStage = "readtonext";
						// look for "[nxtscrn]" or "[nxtscrn,..."
						iOut = 0;
						// Skips lines until the first one starting with "[". Its name runs to the
						// first "," or else to "]" and keeps its case, so "[Menu,x]" gives "Menu".
						// A bracket line with neither leaves the name empty but still ends the
						// scan.
						while ( iOut == 0 ) {
							sLine = br.readLine();
							if ( null == sLine ) {
								iOut = 1;
							} else {
								// scan for next screen
								iBegin = 0;
								iEnd = 0;
								if ( sLine.startsWith("[")) {
									
									// done after this line
									iOut = 1;
									iBegin = sLine.indexOf("[") + 1;
									if (( iBegin > 0 ) &&
										(( iEnd = sLine.indexOf(",", iBegin)) < 0 )) {
										iEnd = sLine.indexOf("]", iBegin);
									}
									if ( iEnd > 0 ) {
										sStage = "lookingfurther";
										m_NextScreenInFile = sLine.substring(iBegin, iEnd);
									// end pick off next screen
									}
								// end [ ... ]
								}
							}
							// end read to end of file
						}
						// end possible next screen
					}
				} catch (Exception e) {
					// run-time exception
					System.out.println("read param error " + e.getMessage() + " : " + sStage);
				}
				// clean up
				sStage = "closereader";					
				if ( null != br ) br.close();
			} else {
				// file not found
				System.out.println("readScreenFromFile error: " + Path + " not found.");
			}
		} catch (Exception e) {
			// unhandled error
			System.out.println("Error handling " + Path + " for " + Desired + " : " + e.getMessage() + " : " + sStage);
		}
		if ( m_TracingFiles ) {
			System.out.println("readScreenFromFile *End (" + Desired + ") filename (" + Path + ")");
		}
		// return entire screen
		return vScreen;	
	}
 	/**
 	 * Conversion stops at the first tab or run of three spaces, whichever comes first, so "41
 	 * 42\tAB" gives {0x41, 0x42}. Pairs may be separated by single spaces or run together, and
 	 * "4142" gives the same two bytes.
 	 */
 	protected byte[] convertHexTextToByteArray(String sReadIn) {
		/**
		 * easy mapper from hex text to a bytes array
		 * will always return something, an empty byte[] if nothing else
		 */
		if ( m_TracingScreens ) {
			System.out.print("converting ");
			System.out.println("[" + sReadIn + "]");
		}		
		// scoot the bytes in a stream, and return the byte array
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		boolean bOut = false;
		int iAdd = 0;
		int iLen = sReadIn.length();
		// stop at either a tab or three spaces
		int iTab = sReadIn.indexOf(0x9);
		int iSpc = sReadIn.indexOf("   ");
		if ( iTab > -1 && iTab < iLen ) {
			iLen = iTab;
		}
		if ( iSpc > -1 && iSpc < iLen ) {
			iLen = iSpc;
		}
		
		// each pair of hex digits becomes one byte
		int ix = 0;
		while ( ix < iLen && bOut == false ) {
			char cTmp = sReadIn.charAt(ix++);
			switch ( cTmp ) {
				case (char)0x09:
				 // last thing on the line
				 bOut = true;
				 break;
				case ' ':
				 // separator, reset the value
				 iAdd = 0;
				 break;
				default:
				 // With "4F", the digit 4 shifted left by 4 is 0x40, and adding F (15) gives 0x4F.
				 // Lower-case 'a' takes the upper-case branch yet still yields 10, because 'a' -
				 // 'A' is 32 and 32 & 0x0F is 0. Characters are not checked to be hex digits.
				 iAdd = (cTmp > '9') ? 
				 ((cTmp > 'a') ? ((byte)cTmp - 'a' & 0x0F) + 0x0A
				   // upper case
				   : ((byte)cTmp - 'A' & 0x0F) + 0x0A) 
				  // 0-9
				  : (byte)cTmp - '0' & 0x0F;
				 // shift by the bits first
				 iAdd <<= 4;
				 // low nibble comes from the next char
				 cTmp = sReadIn.charAt(ix++);
				 iAdd = (cTmp > '9') ? 
				 ((cTmp > 'a') ? iAdd + ((byte)cTmp - 'a' & 0x0F) + 0x0A
				   // upper case
				   : iAdd + ((byte)cTmp - 'A' & 0x0F) + 0x0A) 
				  // 0-9
				  : iAdd + ((byte)cTmp - '0' & 0x0F);
				 os.write((byte)iAdd);
				 break;
			}
		}
		return os.toByteArray();
	}
	 
}
