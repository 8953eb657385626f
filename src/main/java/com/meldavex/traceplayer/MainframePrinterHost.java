package com.meldavex.traceplayer;

/**
 * Printer-session variant. It parses buffers the same way as MainframeHost, but sends no handshake
 * and does not name AID bytes.
 */
public class MainframePrinterHost extends HostHandler
{
  public static final int MODE_NONE             = 0;
  public static final int MODE_TN3270           = 1;  
  public static final int MODE_TN3270E          = 2;  
  
  private int m_CurrentConnectionMode = MODE_NONE;
  
  //////////////////////////////////////////////////
  // constructor ...
  //////////////////////////////////////////////////
  public MainframePrinterHost()
  {
    m_HostType = MAINFRAME;
  }

  //////////////////////////////////////////////////////
  // do host-specific actions to start play/record ...
  //////////////////////////////////////////////////////
  protected boolean startModeAction()
  {
    boolean bResult = true;

    // 3270 terminal negotiation ...
    if ( m_NegotiationFile.length() > 0 ) 
    {  
      // if you use a negotiation file, assume it includes the TN3270 handshake
      m_CurrentConnectionMode = MODE_TN3270;
  
      // now get the 'raw data' screen
      if ( readScreenData(false,true, m_FetchFile, m_FetchScreen) )
        m_ActionMode = 1;
      else
      {
        bResult = false;
        m_RunState = 2;
      }
    }
    else     // do TN3270 protocol negotiation
    {
      // This always returns true, and here the mode stays at MODE_NONE.
      if ( setConnectionTN3270(false) )
      {   
        // now get the 'raw data' screen
        if ( readScreenData(false,true, m_FetchFile, m_FetchScreen) )
          m_ActionMode = 1;
        else
        {
          m_RunState = 2;
          bResult = false;
        }
      }
      else
      {
        System.out.println( "Error negotiating TN3270" );
        bResult = false;
      }
    }
    return bResult;
  }

  /**
  * AID bytes are not interpreted for printer sessions.
  */
  protected String interpretAidByte( byte b3270AID )
  {
    return "?";
  }

  //////////////////////////////////////////////////////////////////////////
  //  Convert a partial input array into a sequence of response-fields.
  //      Cursor position and AID (action key) are set.
  //      This is called when the file contains partial input strings (to
  //      be combined into a single 'response').  We fake the i/o data
  //      fields by swapping 'em in, calling the method (below), then
  //      swapping them back.
  ///////////////////////////////////////////////////////////////////////
  protected int decompileUserResponse(byte bInputFields[], int nInputSize, int nNewConnMode)
  {
    int nResult = 1;
    // save some globals while we use the data fields
    byte bSaveInput[] = m_InputArray;
    // Save the caller's buffer, size and mode so they can be put back after the no-argument
    // overload runs.
    int nSaveConnMode = m_CurrentConnectionMode;
    int nSaveSize = m_InputSize;
    // replace 'em w/ the partial fields ...
    m_InputArray = bInputFields;
    m_CurrentConnectionMode = nNewConnMode;
    m_InputSize = nInputSize;
    // call the (usual) method 
    nResult = decompileUserResponse();
    // restore ...
    m_InputSize = nSaveSize;
    m_CurrentConnectionMode = nSaveConnMode;
    m_InputArray = bSaveInput;

    return(nResult);
  }

  ////////////////////////////////////////////////////////////////////
  //  Convert input array into a sequence of response-fields.
  //      Cursor position and AID (action key) are set.
  //      Utilize m_InputArray[], m_InputSize.
  ///////////////////////////////////////////////////////////////////
  protected int decompileUserResponse()
  {
    // Returns 3 for a structured-field buffer, 0 if a 0x11 order lacks its two address bytes, and
    // 1 otherwise.
    int nResult = 1;
    int nIdx = 0;
    int nFieldPos = 0;
    int nAttr;
    String sInputAscii = "";
    String sResponse = "";
    ResponseField eField = null;

    // check for special case/early input ...
    if ( (136 == (m_InputArray[0]&0x00FF)) )
    {
      System.out.println( "This appears to be a structured field buffer" );
      m_ResponseAID = m_InputArray[0];
      m_CursorPosition = 0;
      m_ResponseFields.clear();
      return(3);
    }     
    
    // if this is the result of a TN3270E negotiation block (from a script) ...
    if ( (MODE_TN3270E == m_CurrentConnectionMode) && (8 == m_InputSize) && (0==m_InputArray[5]) )
    {
      if ( m_bTraceInputs ) System.out.println( "This appears to be an auto-reply block" );
      m_ResponseAID = m_InputArray[0];
      m_CursorPosition = 0;
      m_ResponseFields.clear();
      return(1);
    }

    // if tracing, make an ascii string that represents the input ...
    if ( m_bTraceInputs )
    {
      for ( nIdx=0; nIdx<m_InputSize; nIdx++)
      {
         sInputAscii = sInputAscii + etoa37[m_InputArray[nIdx]&0x00FF];
      }
      System.out.println( "    input is "+sInputAscii );
      sInputAscii = "";
    }
    
    // special case - a single AID byte
    if ( m_InputSize == 1 )
    {
      m_ResponseAID = m_InputArray[0];
      m_CursorPosition = 0;
      m_ResponseFields.clear();
      return(1);
    }
    
    // else, we find a sequence of response-fields ...
    // a TN3270E buffer may carry a header before the data ...
    nIdx = 0; int nShiftPos = 0;
    // This branch runs only when the mode is TN3270E, which happens only through the
    // three-argument overload.
    if ( MODE_TN3270E == m_CurrentConnectionMode )
    {
      // this may be the start of the buffer (without the additional headers)
      if ( m_InputSize > 4 )
      {
        // some buffers have '3000f5c3' at the start, some have 'ff000400f5c3', some have 'ffffff000400f5c3'
        if ( 0xff == (m_InputArray[4]&0x00FF) )
        {
          if ( 0xff == (m_InputArray[6]&0x00FF) )
          {
            nShiftPos = 7;
          }
          else
          {
            nShiftPos = 6;
          }
        }
        else if ( 0xff == (m_InputArray[5]&0x00FF) )
          nShiftPos = 6;
        else if ( 0 != m_InputArray[1] )
        {
          // OLD - TN3270E without the header
          nShiftPos = 0;
          System.out.println( "OLD - TN3270E without the header" );
        }
        else
          nShiftPos = 5;
      }
    }
    // here's where the 'real' logic starts ...
    if ( (MODE_TN3270E == m_CurrentConnectionMode)&&(7 == (m_InputArray[0]&0x00FF) ) )
    {
      m_CursorPosition = 0;
      m_ResponseAID = (byte)0;
    }
    else
    {
      // For example, 7d 40 c5 gives AID 0x7d and cursor 64*0 + 5 = 5.
      int nAid   = (m_InputArray[nShiftPos]&0x00FF);
      int nPosHi = (m_InputArray[nShiftPos+1]&0x00FF);
      int nPosLo = (m_InputArray[nShiftPos+2]&0x00FF);
      m_ResponseAID = (byte)(nAid);
      // compute the cursor position from the two 6-bit address bytes ...
      m_CursorPosition = 64 * (nPosHi&0x3F) + (nPosLo&0x3F);
      nShiftPos+=3;
    }
    m_ResponseFields.clear();

    if ( m_bTraceInputs )
    {
      System.out.println( "    decompile cursorposition = (" +m_CursorPosition+ ")" );
    }
    
    // parse the response buffer into a sequence of response-fields, each at a certain position
    int nState = 0;
    for( nIdx = nShiftPos; nIdx < m_InputSize; nIdx++ )
    {
      // get the next element of the response bundle ...
      nAttr = m_InputArray[nIdx]&0xFF;

      switch( (byte)nAttr )
      {
        case (byte)0x11:  // next position (response field)
          // close the last string ...
          if ( nState == 1 )
          {
            if ( m_bTraceInputs ) System.out.println( "    response at ("+nFieldPos+") text (" + sResponse + ")" );
            eField = new ResponseField( nFieldPos, sResponse);  // int, string
            m_ResponseFields.addElement(eField);
            nState = 0;
          }
          // get the new position on the screen ...
          if ( nIdx < (m_InputSize - 2) )
          {
            // compute the 'position' from the two address bytes ...
            nFieldPos = 64 * ((m_InputArray[nIdx+1]&0x003F)) + ((m_InputArray[nIdx+2]&0x003F));
            // The field counts as open even before any text, so an address with no text is still
            // emitted as an empty field.
            nIdx += 2;
            nState = 1;
          }
          else
          {
            nState = 0;
            nResult = 0;
            System.out.println( "FATAL ERROR - response not in neat bundle" );
          }
          sResponse = "";
          break;

        case -1:  // ignore next byte
          // This is 0xff as a signed byte. At the last position there is nothing left to skip.
          if ( nIdx < (m_InputSize-1) ) nIdx++;  // skip this byte
          break;
          
        default:
          // response field - get the response text (string) from the bundle...
          sResponse = sResponse + etoa37[nAttr];
          nState = 1;
          break;
      }
    }
    // this may be the termination of the response bundle ...
    if ( nState == 1 )
    {
      if ( m_bTraceInputs ) System.out.println( "    response at ("+nFieldPos+") text (" + sResponse + ")" );
      eField = new ResponseField( nFieldPos, sResponse);  // int, string
      m_ResponseFields.addElement(eField);
      sResponse = "";
      nState = 0;
    }
    return( nResult );
  }

  /**
  * When we do a playback with a different host, we want either TN3270 or TN3270E
  */
  protected boolean renegotiateConnection( String sHostName )
  {
    // a '*' means only switch the mode, without a handshake
    boolean bModeOnly = sHostName.indexOf("*") > -1;
        
    boolean bResult = true;
    // TN3270E is matched as a case-sensitive substring. TN3270 matches only as the whole name,
    // ignoring case, so "TN3270*" returns false. Neither branch changes the connection mode.
    if ( sHostName.indexOf("TN3270E") > -1 )
      bResult = setConnectionTN3270E(bModeOnly);
    else if ( sHostName.equalsIgnoreCase( "TN3270" ) )
      bResult = setConnectionTN3270(bModeOnly);
    else
       bResult = false;
    
    return bResult;
  }
  
  // nothing to negotiate for TN3270; always succeeds
  private boolean setConnectionTN3270( boolean bModeOnly )
  {
    // bModeOnly is ignored, and no bytes are sent.
    return true;
  }

  // nothing to negotiate for TN3270E; always succeeds
  private boolean setConnectionTN3270E( boolean bModeOnly )
  {
    return true;
  }
  
}
