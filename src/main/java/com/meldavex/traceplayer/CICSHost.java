/*
 * Serves a CICS host that has no telnet handshake: startModeAction reads the first screen data
 * directly. The reply parser finds a four-byte marker in the input buffer. It then steps over
 * fixed-width header fields, whose widths are the static constants, to extract a program name and
 * payload into m_Program, m_Payload and m_PayloadOffset. The two-argument overload runs the same
 * parse on another buffer. interpretAidByte always answers "?", and renegotiateConnection accepts
 * every line.
 */
package com.meldavex.traceplayer;

public class CICSHost extends HostHandler
{
   
   /**
    * These are the byte widths of the header fields after the marker, listed in the order the
    * parser adds them to its offset.
    */
   static int FUNCTIONSIZE = 4;
   static int SESSIONIDSIZE = 24;
   static int PAYLOADSIZE = 4;
   static int USERIDSIZE = 8;
   static int PASSWORDSIZE = 8;
   static int CLIENTIPSIZE = 4;
   static int PROGRAMNAMESIZE = 8;
   static int TRANSACTIONIDSIZE = 4;
   static int SYSTEMIDSIZE = 4;
   static int RECCOMAREALEN = 4;
      
   public CICSHost()
   {
      m_HostType = CICS;
   }

   /**
    * A failed screen read sets m_RunState to 2 and returns false; success sets m_ActionMode to 0.
    */
   protected boolean startModeAction()
   {
      boolean result = true;
      if (readScreenData(false, true, m_FetchFile, m_FetchScreen)) m_ActionMode = 0;
      else
      {
         result = false;
         m_RunState = 2;
      }

      
      return result;
   }

   protected String interpretAidByte(byte aid)
   {
      String s = "?";
      return s;
   }

   /**
    * Swaps the given buffer into m_InputArray and m_InputSize, parses it, then restores the
    * previous buffer. The parsed program, payload and fields still replace the shared values.
    */
   protected int decompileUserResponse(byte[] inputArray, int inputSize)
   {
      byte[] savedArray = m_InputArray;
      int savedSize = m_InputSize;
      m_InputArray = inputArray;
      m_InputSize = inputSize;
      int result = decompileUserResponse();
      m_InputSize = savedSize;
      m_InputArray = savedArray;
      return result;
   }


   protected int decompileUserResponse()
   {
      int keepGoing = 1;
      ResponseField newfield = null;
      int i = 0;
      // Cursor and AID get fixed values. Program and payload are emptied first, so a reply without
      // the marker leaves them blank.
      m_CursorRow = 0;
      m_CursorColumn = 0;
      m_ResponseAID = (byte)0xff;
      m_ResponseFields.clear();
      m_Program = "";
      m_Payload = "";

      
      // find start of data, marked by "DPLS" in EBCDIC
      int startofdata = -1;
      // Because of the bound i < m_InputSize - 4, the marker is found only if at least one byte
      // follows it. The first match wins.
      for (i = 0; i < m_InputSize - 4  && -1 == startofdata; i++)
      {
         if ((byte)0xc4 == m_InputArray[i] && (byte)0xd7 == m_InputArray[i+1] &&
               (byte)0xd3 == m_InputArray[i+2] && (byte)0xe2 == m_InputArray[i+3]) 
         {
            startofdata = i;
         }
      }
      
      // With no marker the method returns 0 and the field list stays empty.
      if (-1 == startofdata) return 0;
      
      if (m_bTraceInputs) System.out.println ("decompileUserResponse of "+m_InputSize+" bytes.");
      // layout after the marker: function, session id, payload length, user id, password,
      // client ip, program name, transaction id, system id, commarea length, payload
      int pos = startofdata + FUNCTIONSIZE+ SESSIONIDSIZE;
      int length = 0;
      if (pos + PAYLOADSIZE <= m_InputSize)
      {
         // Four bytes are read big-endian, so 00 00 01 2C gives 300. If fewer than four bytes
         // remain, the length stays 0.
         length = ((m_InputArray[pos + 3] &0xff) + ((m_InputArray[pos + 2]&0xff) *256) + ((m_InputArray[pos + 1]&0xff) *65536) + ((m_InputArray[pos]&0xff)*16777216));    

      }
      if (m_bTraceRules) System.out.println ("    payload length is "+length);
      
      String programname = "";
      // Offsets are worked out from the marker. With the marker at index 10, the length is at 38
      // and the program name at 62; the name is 8 bytes, cut short at the end of the buffer.
      pos =  pos + PAYLOADSIZE + USERIDSIZE + PASSWORDSIZE + CLIENTIPSIZE;
      for (i = 0; (i < PROGRAMNAMESIZE && i < m_InputSize - pos); i ++)
      {
         programname = programname + etoa37[m_InputArray[pos + i]&0xff];
      }
      if (m_bTraceRules) System.out.println ("    program Name is "+programname);
      m_Program = programname;
      
      String payload = "";
      // Continuing that example, the payload runs from index 82 to the end of the buffer, and 82
      // is stored in m_PayloadOffset. If the buffer is shorter, the payload is empty.
      pos = pos + PROGRAMNAMESIZE + TRANSACTIONIDSIZE + SYSTEMIDSIZE + RECCOMAREALEN;
      m_PayloadOffset = pos;


      for (i = pos; i < m_InputSize; i ++)
      {
         payload = payload + etoa37[m_InputArray[i]&0xff];
      }
      if (m_bTraceRules) System.out.println ("    payload is >"+payload+"<");
      // The payload is stored upper-cased; the trace line above shows it before the case change.
      m_Payload = payload.toUpperCase();
      
      newfield = new ResponseField("todotest", 1 , 1);
      m_ResponseFields.addElement(newfield);   

         
      return keepGoing;        
   }


   /**
    * Returns true for every line without sending anything.
    */
   protected boolean renegotiateConnection(String line)
   {
      return true;
   }









}
