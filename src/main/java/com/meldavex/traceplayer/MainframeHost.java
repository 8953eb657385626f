package com.meldavex.traceplayer;

import java.io.IOException;

/**
 * Plays and records 3270 terminal sessions: negotiates TN3270 or TN3270E over telnet and turns
 * captured input buffers into an AID, a cursor position and positioned response fields.
 */
public class MainframeHost extends HostHandler
{
  // Telnet negotiation sequences ...
  static byte[]  DoTN3270E                      = {(byte)0xff, (byte)0xfd, (byte)0x28};
  static byte[]  DoSendTerm                     = {(byte)0xff, (byte)0xfa, (byte)0x28, (byte)0x08, (byte)0x02, (byte)0xff, (byte)0xf0};
  /**
   * This array through DoReadPartitionQuery is used only by setConnectionTN3270.
   */
  static byte[]  DoTN3270EAndTermNegotiation    = {(byte)0xff, (byte)0xfe, (byte)0x28, (byte)0xff, (byte)0xfd, (byte)0x18};
  static byte[]  DoTerminalAndSend              = {(byte)0xff, (byte)0xfa, (byte)0x18, (byte)0x01, (byte)0xff, (byte)0xf0};
  static byte[]  DoWillEndOfRecord                = {(byte)0xff, (byte)0xfd, (byte)0x19, (byte)0xff, (byte)0xfb, (byte)0x19};
  static byte[]  DoWillXmitBin                  = {(byte)0xff, (byte)0xfd, (byte)0x00, (byte)0xff, (byte)0xfb, (byte)0x00};
  static byte[]  DoReadPartitionQuery                    = {(byte)0xff, (byte)0xfd, (byte)0x00, (byte)0xff, (byte)0xfb, (byte)0x00, (byte)0x11, (byte)0x00, (byte)0x06, 
                                                   (byte)0x40, (byte)0x00, (byte)0xf1, (byte)0xc2, (byte)0x00, (byte)0x05, (byte)0x01, (byte)0xff, (byte)0xff, 
                                                   (byte)0x02, (byte)0xff, (byte)0xef};
  /**
   * This array and DoLastEThing are used only by setConnectionTN3270E. DoTN3270E and DoSendTerm
   * are shared by both handshakes.
   */
  static byte[]  DoDeviceName                   = {(byte)0xff, (byte)0xfa, (byte)0x28, (byte)0x02, (byte)0x04, (byte)0x49, (byte)0x42, (byte)0x4d, (byte)0x2d,
                                                   (byte)0x33, (byte)0x32, (byte)0x37, (byte)0x38, (byte)0x2d, (byte)0x32, (byte)0x2d, (byte)0x45, (byte)0x01,
                                                   (byte)0x54, (byte)0x50, (byte)0x43, (byte)0xc1, (byte)0xe8, (byte)0xc5, (byte)0x52, (byte)0xff, (byte)0xf0};
  static byte[]  DoLastEThing                   = {(byte)0xff, (byte)0xfa, (byte)0x28, (byte)0x03, (byte)0x04, (byte)0x00, (byte)0x02, (byte)0x04, (byte)0xff, (byte)0xf0};
  
  public static final int MODE_NONE             = 0;
  public static final int MODE_TN3270           = 1;  
  public static final int MODE_TN3270E          = 2;  
  
  private int m_CurrentConnectionMode           = MODE_NONE;
  
  //////////////////////
  // constructor ...
  //////////////////////
  public MainframeHost()
  {
    m_HostType = MAINFRAME;
  }

  //////////////////////////////////////////////////////
  // do host-specific actions to start play/record ...
  //////////////////////////////////////////////////////
  protected boolean startModeAction()
  {
    // A negotiation file replaces the handshake, so the mode is taken as TN3270 without sending
    // anything. m_RunState becomes 2 only when the screen fetch fails, not when negotiation fails.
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
  * Interpret AID byte (from a screen dump) into a string mnemonic.
  * useful for debugging.
  */
  protected String interpretAidByte( byte b3270AID )
  {
    // Unlisted bytes, including the 0 AID set for a TN3270E buffer starting with 7, map to "?".
    String sResult = "?";
    switch ( b3270AID )
    {
      case (byte)0x7d: sResult = "ENTER";  break;
      case (byte)0x6d: sResult = "CLEAR";  break;

      case (byte)0xf1: sResult = "PF1";  break;
      case (byte)0xf2: sResult = "PF2";  break;
      case (byte)0xf3: sResult = "PF3";  break;
      case (byte)0xf4: sResult = "PF4";  break;
      case (byte)0xf5: sResult = "PF5";  break;
      case (byte)0xf6: sResult = "PF6";  break;
      case (byte)0xf7: sResult = "PF7";  break;
      case (byte)0xf8: sResult = "PF8";  break;
      case (byte)0xf9: sResult = "PF9";  break;

      case (byte)0x7a: sResult = "PF10";  break;
      case (byte)0x7b: sResult = "PF11";  break;
      case (byte)0x7c: sResult = "PF12";  break;

      case (byte)0xc1: sResult = "PF13";  break;
      case (byte)0xc2: sResult = "PF14";  break;
      case (byte)0xc3: sResult = "PF15";  break;
      case (byte)0xc4: sResult = "PF16";  break;
      case (byte)0xc5: sResult = "PF17";  break;
      case (byte)0xc6: sResult = "PF18";  break;
      case (byte)0xc7: sResult = "PF19";  break;
      case (byte)0xc8: sResult = "PF20";  break;
      case (byte)0xc9: sResult = "PF21";  break;

      case (byte)0x4A: sResult = "PF22";  break;
      case (byte)0x4B: sResult = "PF23";  break;
      case (byte)0x4C: sResult = "PF24";  break;

      case (byte)0x6c: sResult = "PA1";  break;
      case (byte)0x6e: sResult = "PA2";  break;
      case (byte)0x6b: sResult = "PA3";  break;
    }
    return(sResult);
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
    // Swaps the given buffer, size and mode into the fields the no-argument overload reads, then
    // puts the caller's values back.
    int nResult = 1;
    // save some globals while we use the data fields
    byte bSaveInput[] = m_InputArray;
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
      // A first byte of 136 (0x88) is reported as the AID with return code 3, and no fields are
      // parsed.
      System.out.println( "This appears to be a structured field buffer" );
      m_ResponseAID = m_InputArray[0];
      m_CursorPosition = 0;
      m_ResponseFields.clear();
      return(3);
    }     
    
    // if this is the result of a TN3270E negotiation block (from a script) ...
    if ( (MODE_TN3270E == m_CurrentConnectionMode) && (8 == m_InputSize) && (0==m_InputArray[5]) )
    {
      // An 8-byte TN3270E buffer with byte 5 zero counts as a negotiation reply. Its first byte
      // becomes the AID and no fields are parsed.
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
         // The 0xFF mask makes the byte an index from 0 to 255. Without it, bytes 0x80 and above
         // would give negative indexes into etoa37.
         sInputAscii = sInputAscii + etoa37[m_InputArray[nIdx]&0x00FF];
      }
      System.out.println( "    input is "+sInputAscii );
      sInputAscii = "";
    }
    
    // special case - a single AID byte
    if ( m_InputSize == 1 )
    {
      // A lone byte is only the AID, for example 0x7d, with no cursor address or fields.
      m_ResponseAID = m_InputArray[0];
      m_CursorPosition = 0;
      m_ResponseFields.clear();
      return(1);
    }
    
    // else, we find a sequence of response-fields ...
    
    // a TN3270E buffer may carry a header before the data ...
    nIdx = 0; int nShiftPos = 0;
    // The header length is guessed only in TN3270E and only for buffers longer than 4 bytes. 0xff
    // at index 4 gives 6, or 7 when index 6 is also 0xff. 0xff at index 5 gives 6, a nonzero index
    // 1 gives 0, and anything else gives 5. In other modes the data starts at 0.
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
      // A TN3270E buffer whose first byte is 7 has no AID or cursor bytes, so parsing starts right
      // at the header offset without the +3.
      m_CursorPosition = 0;
      m_ResponseAID = (byte)0;
    }
    else
    {
      // The AID and two address bytes follow the header. For example, 7d 40 c5 is ENTER with the
      // cursor at 64*0 + 5 = 5.
      int nAid   = (m_InputArray[nShiftPos]&0x00FF);
      int nPosHi = (m_InputArray[nShiftPos+1]&0x00FF);
      int nPosLo = (m_InputArray[nShiftPos+2]&0x00FF);
      m_ResponseAID = (byte)(nAid);
      // compute the cursor position from the two 6-bit address bytes ...
      m_CursorPosition = 64 * (nPosHi&0x3F) + (nPosLo&0x3F);
      // Step past the three bytes just read so field parsing starts after them.
      nShiftPos+=3;
    }
    m_ResponseFields.clear();

    if ( m_bTraceInputs )
    {
      System.out.println( "    decompile cursorposition = (" +m_CursorPosition+ ")" );
    }
    
    // parse the response buffer into a sequence of response-fields, each at a certain position
    int nState = 0;
    // 0x11 opens a field with two address bytes, and 0xff drops itself and the next byte. Any
    // other byte is text appended to the open field.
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
            // The field counts as open (nState 1) even before any text, so an address with no text
            // is still emitted as an empty field.
            nIdx += 2;
            nState = 1;
          }
          else
          {
            // Fewer than two bytes follow this 0x11, so no field is opened and the result becomes
            // 0. Parsing still continues, and the remaining byte is read as text.
            nState = 0;
            nResult = 0;
            System.out.println( "FATAL ERROR - response not in neat bundle" );
          }
          sResponse = "";
          break;

        // This is 0xff as a signed byte. At the last position there is nothing left to skip.
        case -1:  // ignore next byte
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
      // Emit the field still open at the end of the buffer; without this the last field would be
      // lost.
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
        
    // TN3270E is tested first because "TN3270" also matches it. A name with neither returns false
    // and leaves the mode unchanged.
    boolean bResult = true;
    if ( sHostName.indexOf("TN3270E") > -1 )
    {
      bResult = setConnectionTN3270E(bModeOnly);
    }
    else if ( sHostName.indexOf( "TN3270" ) > -1 )
    {
      bResult = setConnectionTN3270(bModeOnly);
    }
    else
       bResult = false;
    
    return bResult;
  }
  
  //////////////////////////////////////////////////////////////////
  // Do a TN3270 connection negotiation handshake (i.e., telnet)
  ///////////////////////////////////////////////////////////////////
  private boolean setConnectionTN3270( boolean bModeOnly )
  {
    boolean bResult = true;
    
    if ( bResult )
    {
      // see if we're already 3270 ...
      if ( MODE_TN3270 == m_CurrentConnectionMode )
      {
        // Already TN3270, so no bytes are sent.
        return bResult;
      } 
      
      if ( bModeOnly )
      {
        // no handshake wanted, just take the mode
        m_CurrentConnectionMode = MODE_TN3270;
        return true;
      }

      try
      {
        // drop the socket if already in 3270e ...
        if ( MODE_TN3270E == m_CurrentConnectionMode )
        {
          // From TN3270E there is no in-place switch. The socket is closed, m_KeepRunning is
          // cleared, and true is returned with the mode left at MODE_NONE.
          m_CurrentConnectionMode = MODE_NONE;
          System.out.println( "About to drop socket so we can renegotiate, will have error writing" );
          m_KeepRunning = false;
          m_Socket.close();
          return(true);
        }
        //  send the following: > ff fd 28
        m_OutputStream.write(DoTN3270E);
        // Each step writes, flushes, then reads the host's reply before the next write, keeping
        // both sides in step.
        m_OutputStream.flush();
        readMinimumResponse(m_InputStream,"term stuff (expecting > FF FB 28<",3, 200);

        m_OutputStream.write(DoSendTerm);
        m_OutputStream.flush();
        readMinimumResponse(m_InputStream,"term stuff (expecting > FF FA 28 02 07 49 42 4D 2D 33 32 37 38 2D 32 2D 45 FF F0 <",18, 200);

        // ff fe 28 ff fd 18
        m_OutputStream.write(DoTN3270EAndTermNegotiation);
        m_OutputStream.flush();
        readMinimumResponse(m_InputStream,"probably two responses(FF FC 28 FF FB 18)",5, 200);

        m_OutputStream.write(DoTerminalAndSend);
        m_OutputStream.flush();
        readMinimumResponse(m_InputStream,"term/send(FF FA 18 00 49 42 4D 2D 33 32 37 38 2D 32 2D 45 FF F0)", 16,200);

        //  ff fd 19 ff fb 19 ff fd 00 ff fb 00
        m_OutputStream.write(DoWillEndOfRecord);
        // Two requests go out in one flush, and a single reply read covers both.
        m_OutputStream.write(DoWillXmitBin);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream,"byte mac, bin (FF FB 19 FF FD 19 FF FB 00 FF FD 00)",12, 200);

        m_OutputStream.write(DoReadPartitionQuery);
        m_OutputStream.flush();
        readMinimumResponse(m_InputStream,"150 bytes of something like (88 00 0E 81 80 80 99 97 85 86 8C 87 A6 88 81 00)",100, 200);
      }
      catch( IOStreamHandler.DisconnectException eDisconnect )
      {
        System.out.println( "disconnect during negotiation of TN3270" );
        bResult = false;
      }
      catch( IOException ie )
      {
        System.out.println("ioexception in MainframeHost"+ie.getMessage());
        bResult = false;
      }
    }
    // Any disconnect or IOException leaves the mode at MODE_NONE.
    if ( bResult ) 
      m_CurrentConnectionMode = MODE_TN3270;
    else     
      m_CurrentConnectionMode = MODE_NONE;
   
    return(bResult);
  }
  
  //////////////////////////////////////////////////////////////////
  // Do a TN3270E 'connection negotiation' handshake (i.e., telnet)
  ///////////////////////////////////////////////////////////////////
  private boolean setConnectionTN3270E( boolean bModeOnly )
  {
    boolean bResult = true;
    
    if ( bResult )
    {
      // see if we're already in 3270e ...
      if ( MODE_TN3270E == m_CurrentConnectionMode )
      {
        return bResult;
      }
      
      if ( bModeOnly )
      {
        m_CurrentConnectionMode = MODE_TN3270E;
        return bResult;
      }
      
      try
      {
        //  send the following: > ff fd 28
        m_OutputStream.write(DoTN3270E);
        // Same order as the TN3270 handshake, except that no reply is read after DoLastEThing.
        this.readMinimumResponse(m_InputStream,"term stuff (expecting > FF FB 28<",3, 200);

        m_OutputStream.write(DoSendTerm);
        this.readMinimumResponse(m_InputStream,"term stuff (expecting > FF FA 28 02 07 49 42 4D 2D 33 32 37 38 2D 32 2D 45 FF F0 <",18, 200);

        m_OutputStream.write(DoDeviceName);
        m_OutputStream.flush();
        this.readMinimumResponse(m_InputStream,"probably two responses(FF FA 28 03 07 02 00 04 FF F0)",9, 200);

        //  ff fa 28 03 04 00 02 04 ff f0
        m_OutputStream.write(DoLastEThing);
        m_OutputStream.flush();
      }
      catch( IOStreamHandler.DisconnectException eDisconnect )
      {
        System.out.println( "disconnect during negotiation of TN3270E" );
        bResult = false;
      }
      catch( IOException ie )
      {
        System.out.println("ioexception in MainframeHost"+ie.getMessage());
        bResult = false;
      }
    }
    if ( bResult ) 
      m_CurrentConnectionMode = MODE_TN3270E;
    else
      m_CurrentConnectionMode = MODE_NONE;
   
    return(bResult);
  }
  
}
