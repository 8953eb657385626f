package com.meldavex.traceplayer;

import java.io.IOException;

public class IMSHost extends HostHandler {

  static byte [] screen0={
  (byte)0x0FF, (byte)0x0FD,   0x27, 
  (byte)0x0FF, (byte)0x0FD,   0x18
  };
  
  static byte [] screen1={
  (byte)0x0FF, (byte)0x0FA,   0x27, 
  0x01 ,  0x03,       73,
          66,         77,
          82,         83,
          69,         69,
          68,       0x5C,
        0x0D,       0x6D,
        0x16,       0x6A,
        (byte)0x0FE,       0x2A,
        0x7B,      0x00,      0x03,      (byte)0x0FF,      (byte)0x0F0
  };
  
  static byte [] screen2={
  (byte)0x0FF, (byte)0x0FA,   0x18, 
  0x01,  (byte)0x0FF,   (byte)0x0F0
  };  

  static byte [] screen3={
  (byte)0x0FF, (byte)0x0FD,   0x19
  };  

  static byte [] screen4={
  (byte)0x0FF, (byte)0x0FB,   0x19
  };  

  static byte [] screen5={
  (byte)0x0FF, (byte)0x0FD,   0x00
  };  

  static byte [] screen6={
  (byte)0x0FF, (byte)0x0FB,   0x00
  };  

  public IMSHost() {
    super();
    m_HostType = IOStreamHandler.IMS;
  }
  
  /**
   * If a negotiation file name is set, the logon data comes from the fetch file with no exchange
   * with the host. Otherwise the fixed sequences are sent in order, each followed by a wait for a
   * minimum reply. A failed logon read sets m_RunState to 2.
   */
  protected boolean startModeAction(){
    boolean bSuccess = true;

	if (0<m_NegotiationFile.length()) {
	  // get the logon data from the fetch file
	  if ( readScreenData(false, true, m_FetchFile, m_FetchScreen)){
	    m_ActionMode = 1;
	  } else {
	    bSuccess = false;
	    m_RunState = 2;
	  }
	} else {
	  try {
        m_OutputStream.write(screen0);
        m_OutputStream.flush();

        // Waits for at least 6 bytes or 200 polls of at least 50 ms each, so roughly 10 s or more.
        // A short reply is not treated as an error, and the next sequence is sent anyway.
        readMinimumResponse( m_InputStream, "screen0", 6, 200);

        m_OutputStream.write(screen1);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream, "screen1", 55, 200);

        m_OutputStream.write(screen2);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream, "screen2", 16, 200);

        m_OutputStream.write(screen3);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream, "screen3", 3, 200);

        m_OutputStream.write(screen4);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream, "screen4", 3, 200);

        m_OutputStream.write(screen5);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream, "screen5", 3, 200);

        m_OutputStream.write(screen6);
        m_OutputStream.flush();
        readMinimumResponse( m_InputStream, "screen6", 3, 200);

        // get the logon data from emulator.
		if ( readScreenData(false, true, m_FetchFile, m_FetchScreen)){
		  // done with computer side of the conversation
		} else {
		  bSuccess = false;
		  m_RunState = 2;
		}
	  } catch (IOStreamHandler.DisconnectException de) {
	    System.out.println("disconnect during negotiation of TN5250");
	    bSuccess = false;
	  } catch (java.io.IOException ioe) {
	    System.out.println("ioexception in IMShost");
	    bSuccess = false;
	  }
	}
	
    return bSuccess;
  }

  /**
   * Masking with 0xFF lets signed bytes such as 0xF1 match the unsigned case labels. Any unlisted
   * value yields "?".
   */
  protected String interpretAidByte( byte aid) {
	String sAID = "?";
	switch(aid&0xFF) {
	  case 0x31: sAID = "PF1";break;
	  case 0x32: sAID = "PF2";break;
	  case 0x33: sAID = "PF3";break;
	  case 0x34: sAID = "PF4";break;
	  case 0x35: sAID = "PF5";break;
	  case 0x36: sAID = "PF6";break;
	  case 0x37: sAID = "PF7";break;
	  case 0x38: sAID = "PF8";break;
	  case 0x39: sAID = "PF9";break;
	  case 0x3a: sAID = "PF10";break;
	  case 0x3b: sAID = "PF11";break;
	  case 0x3c: sAID = "PF12";break;
	  case 0xb1: sAID = "PF13";break;
	  case 0xb2: sAID = "PF14";break;
	  case 0xb3: sAID = "PF15";break;
	  case 0xb4: sAID = "PF16";break;
	  case 0xb5: sAID = "PF17";break;
	  case 0xb6: sAID = "PF18";break;
	  case 0xb7: sAID = "PF19";break;
	  case 0xb8: sAID = "PF20";break;
	  case 0xb9: sAID = "PF21";break;
	  case 0xba: sAID = "PF22";break;
	  case 0xbb: sAID = "PF23";break;
	  case 0xbc: sAID = "PF24";break;
	  case 0xf1: sAID = "ENTER";break;
	  case 0x3f: sAID = "AUTOENTER";break;
	  case 0xf3: sAID = "HELP";break;
	  case 0xf5: sAID = "ROLLUP";break;
	  case 0xf4: sAID = "ROLLDOWN";break;
	  case 0xbd: sAID = "CLEAR";break;
	  default:
      	break;
	}
    return sAID;
  }

/**
 * Parses the caller's buffer by swapping it into m_InputArray and m_InputSize. The previous buffer
 * and size are then restored, so the last host read stays in place.
 */
protected int decompileUserResponse(byte inputArray[], int inputSize)
  {
  	byte savedArray[]=m_InputArray;
  	int savedSize=m_InputSize;
    m_InputArray=inputArray;
    m_InputSize=inputSize;
    int ret=decompileUserResponse();
	m_InputArray=savedArray;
	m_InputSize=savedSize;
	return ret;
  }

  /**
   * Expects the cursor row and column at bytes 10 and 11 and the AID at byte 12, so input must be
   * at least 13 bytes. From byte 13 each field starts with 0x11 followed by its row and column.
   * m_ResponseFields is cleared and refilled. Returns 1 on success, or 0 when an 0x11 lacks its
   * two address bytes.
   */
  protected int decompileUserResponse()
  {
    int nReturnValue = 1;
    byte fieldY = 0;
    byte fieldX = 0;
    int startoffield = 0;
    int nLength = m_InputSize;
	int j;
	String response = "";
     if(m_bTraceInputs)
     {
     	 for(j=0; j < nLength;j++)
     	 {
     	    // Indexing with &0xff keeps the table index in 0..255 for negative bytes.
     	    response += etoa37[m_InputArray[j]&0xff];
     	 }
     	 System.out.println("\tinput is "+response);
     	 response="";
    }
    // decode the user input data
    
    m_CursorRow = m_InputArray[10];
    m_CursorColumn = m_InputArray[11];
     if(m_bTraceInputs)
       System.out.println("decompile cursorposition ("+m_CursorRow+")("+m_CursorColumn+")");

    m_ResponseAID = m_InputArray[12];

    m_ResponseFields.clear();

    startoffield = 0;
    // field data starts after the cursor position and the aid byte
    for (int i = 13; 0 < nLength && i < nLength && 
nReturnValue == 1; i++)
    {
          j = m_InputArray[i] & 0xff;
          switch ((byte) j)
          {
          // an 0xFF byte is skipped together with the byte after it
          //--------------------------------------------
          case (byte) 0xff:
            // An 0xFF in the last position is skipped on its own.
            if (i < (nLength-1))
            {
              i++;
            }
            break;

          // if the byte is the field start indicator, it marks the
          //  beginning of the next field
          //--------------------------------------------
          case 0x11:
            // if we see another field start, this may be the end of the current field so
            //  add a line to the return data for the previous field.
            //--------------------------------------------
            if (startoffield==1)
            {
	    	  if(m_bTraceInputs)
	            System.out.println("\tresponse at ("+fieldY+")("+fieldX+")("+response+")");

              ResponseField fD = new ResponseField(response, fieldY, fieldX);
              m_ResponseFields.addElement(fD);
              startoffield = 0;
            }
            //--------------------------------------------
            // next 2 bytes mark the start of the current field and which screen row
            // and column the field starts at.
            //--------------------------------------------
            if (i < (nLength-2))
            {
              fieldY = m_InputArray[i+1];
              fieldX = m_InputArray[i+2];
              i += 2;
              startoffield = 1;
            }
            else
            {
              // end of the input must mean we have an improperly composed input
              //  and thus it marks the end of the bad stuff
              //--------------------------------------------
              nReturnValue = 0;
            }
            response = "";
            break;

          default:
            // every byte has to come in here to be checked so convert
            //  the character to its ASCII equivalent and add it to the
            //  current field's return string. the next time through
            //  we check to see if we have the next field.
            response += etoa37[m_InputArray[i]&0xff];
            // Data before any 0x11 is still collected, tagged with the initial row 0 and column 0.
            startoffield = 1;
         }
       }
       //--------------------------------------------
       // at the end of the reply data the leftover field is put out to the
       // return data.
       //--------------------------------------------
       if (startoffield==1)
       {
       	  if(m_bTraceInputs)
          	System.out.println("response at ("+fieldY+")("+fieldX+")("+response+")");
          
          ResponseField fD = new ResponseField(response, fieldY, fieldX);
          m_ResponseFields.addElement(fD);
          startoffield = 0;
       }

    return nReturnValue;
  }




  /**
   * Always succeeds, with nothing renegotiated for this host.
   */
  protected boolean renegotiateConnection(String line){return true;}
}
