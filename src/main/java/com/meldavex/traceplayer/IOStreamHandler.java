/*
 * Reads host replies into the shared buffer m_InputArray and its count m_InputSize, which
 * subclasses then decode. readMinimumResponse calls readResponse repeatedly until enough bytes
 * arrive or its attempt limit runs out. Its returned total counts bytes across all calls, while
 * m_InputArray holds only the bytes of the latest call. End of stream and unexpected errors
 * surface as DisconnectException, and the flags set by setTracing control the hex dumps and size
 * messages.
 */
package com.meldavex.traceplayer;

import java.io.InputStream;
import java.io.InterruptedIOException;

/**
  * this class does the work of communicating with the host.
  */
public class IOStreamHandler {

  /**
   * Signals that the stream ended or a read failed; m_Message holds the reason, either
   * "Disconnected" or the text of the underlying exception.
   */
  static class DisconnectException extends Exception {
     IOStreamHandler owner;
    public String m_Message;

    public DisconnectException(IOStreamHandler owner, String msg) {
      this.owner = owner;
      m_Message = msg;
    }
  }

  /**
   * Hex digits indexed by a nibble, used to print bytes as two hex characters; for example 0x3A
   * gives letterset[3] and letterset[10], "3A".
   */
  static char[] letterset = new char[]{
                    '0',
                    '1',
                    '2',
                    '3',
                    '4',
                    '5',
                    '6',
                    '7',
                    '8',
                    '9',
                    'A',
                    'B',
                    'C',
                    'D',
                    'E',
                    'F'
                };

    /**
     * Filled by the latest readResponse call; m_InputSize counts the valid bytes in it.
     */
    protected byte m_InputArray[];
    protected int m_InputSize;


      // general trace control for input.
    // used bymany routines in the IOStreamHandler and subclasses
    protected boolean m_bTraceInputs = false;
    protected boolean m_bTraceInputsAll = false;

   // set the mode of the host.
    protected int m_HostType;


		// variables to set during initialization
		protected boolean m_bTraceScreens;
		protected boolean m_bTraceRules;
		protected boolean m_bTraceRulesAll;
		protected boolean m_bTracingFiles;
		protected boolean m_bTraceLogic;
		protected boolean m_bTraceUsers;

  // what kind of host is this?
    public static final int UNKNOWN=0;
    public static final int MAINFRAME=1;
    public static final int AS400=2;
    public static final int U2200=3;
    public static final int ASERIES=4;
    public static final int VT=5;
    public static final int CICS=6;
    public static final int IMS=7;
    // printer mode.
    public static final int MAINFRAMEPRINTER=8;

    public static final int SNIFFERHOST=20;
    //-------------------------------------------------------------------
    // set some tracing params
    //-------------------------------------------------------------------
    protected void setTracing(String txt)
    {
        // Because "INPUTSALL" contains "INPUTS", asking for full input tracing also turns on basic
        // input tracing.
        m_bTraceInputs = (-1 != txt.indexOf("INPUTS")) ? true : false;
        m_bTraceInputsAll = (-1 != txt.indexOf("INPUTSALL")) ? true : false;
	}

  protected int readMinimumResponse(InputStream in,
                                String source,
                                int size,
                                int iterlimit) throws DisconnectException
  {
	int nLen = 0;
	int cn = 0;
	try
    {

    	// For example, size 55 with iterlimit 200 allows up to 200 reads with a 50 ms pause after
    	// each, so ten seconds of pauses at most. Falling short is not an error; the caller just
    	// gets the smaller count.
    	while ( nLen < size && cn < iterlimit)
    	{
    		nLen += readResponse(in, source, false);
            try  {
              // An interrupt here only prints a message, and the loop goes on.
              Thread.sleep( 50);
            } catch (InterruptedException e){
              System.out.println("sleep for retry read response interrupted: " + e.getMessage());
            }
          // note: the helper read response will do the binary trace if appropriate.
    		cn++;
    	}

    }
    catch(DisconnectException de)
    {
    	throw de;
    }

    if ( m_bTraceInputsAll)
    {
      System.out.println("readMinimumResponse done, size = ("+nLen + ")");
    }

    return nLen;
  }


  protected int readResponse(InputStream in, String source) throws DisconnectException {
	System.out.println("readResponse - old style");
	return readResponse(in, source, false);
  }
  protected int readResponse(InputStream in, String source, boolean doitagain)
      throws DisconnectException {

    boolean bDone = false;
    int nRead = 0;

    // A fresh buffer on every call, so bytes from earlier calls are no longer held here.
    m_InputArray = new byte[8192];
    m_InputSize = 0;

    try
    {
      while (bDone == false)
      {
        nRead = 0;
        int nCnt=0;
        if (in.available() != 0)
        {
          nRead = in.read(m_InputArray, m_InputSize, m_InputArray.length - m_InputSize);
        }
        else
        {
          // pause briefly before the blocking read
          if(m_HostType == U2200 || !doitagain)
          {
            try{Thread.sleep(50);}
            catch(Exception e){}
          }
          nRead = in.read(m_InputArray, m_InputSize, m_InputArray.length - m_InputSize);

        }
        // read returns -1 at end of stream, which is reported as a disconnect.
        if( -1 == nRead) {
          m_InputSize = nRead;
          bDone = true;
          throw new DisconnectException(this, "Disconnected");
        } else if (0 < nRead) {
	      if (m_bTraceInputs) {
	      	System.out.println(">>> readResponse");
	      }
          m_InputSize += nRead;
          if ( m_bTraceInputsAll) {
            System.out.println(source + " reading " + nRead + " bytes.");
          }
          int cnt=0;
          // The hex dump shows at most 500 bytes of this chunk, sixteen to a line, while
          // m_InputSize above already counts every byte read.
          for (nCnt = 0; nCnt < nRead && nCnt < 500; nCnt++) {
            cnt++;
            if ( m_bTraceInputs) {
              System.out.print( "0x"
                         +letterset[(m_InputArray[m_InputSize-nRead+nCnt]&0xF0)>>4]
                         +letterset[m_InputArray[m_InputSize-nRead+nCnt]&0xF]+" ");
              if (cnt>15) {
                if (nCnt<nRead-1) System.out.println();
                cnt=0;
              }
            }
          }
	      if (nRead>nCnt && m_bTraceInputs){
	        System.out.println("buffer over "+nCnt+"chars");
	      }
        }
        // U2200 hosts keep reading until a single read brings more than one byte; every other host
        // stops after one pass.
        if (m_HostType != U2200 || nRead > 1) {
          bDone = true;
        }
      }
    }
    catch (DisconnectException ex)
    {
      if(m_bTraceInputs)
        System.out.println("Disconnection on Conversation");
      throw ex;
    }
    catch(java.io.InterruptedIOException e)
    {
    }
    catch (Exception e)
    {
      // Any other failure is printed and rethrown as a disconnect carrying its text.
      System.out.println("readResponse Exception "+e.toString());
      throw new DisconnectException(this, e.toString());
    }

    if ( m_bTraceInputs) {
      if ( m_InputSize > 0) {
        System.out.println("");
        System.out.println("<<< readResponse done, size = ("+ m_InputSize + ")");
      }
    }

    // Bytes gathered by this call only; an interrupted read returns whatever arrived before it.
    return m_InputSize;
  }
}
