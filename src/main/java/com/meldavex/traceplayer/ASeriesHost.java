/*
 * Plays the A Series host side of a session and tracks the telnet mode in m_CurrentConnectionMode,
 * which also decides how user replies are parsed. startModeAction either sets the mode from a
 * negotiation file or runs the exchange in setConnectionT27, then reads the first screen data.
 * renegotiateConnection switches to TN3270E when a line asks for it. setConnectionT27 closes the
 * socket when called in TN3270E mode so the session can start again. The reply parser fills the
 * shared AID, cursor address and addressed text fields of HostHandler.
 */
package com.meldavex.traceplayer;

import java.io.IOException;

/**
 * Host handler for A Series hosts, negotiating T27 or TN3270E over telnet.
 */
public class ASeriesHost extends HostHandler
{

   static byte[] DoTN3270E = {(byte)0xff, (byte)0xfd, 0x28 };                // do tn3270 extensions
   static byte[] DoT27 = {(byte)0xff, (byte)0xfd, 0x03,                      // do suppress go ahead
                          (byte)0xff, (byte)0xfb, 0x03,                      // will suppress go ahead
                          (byte)0xff, (byte)0xfd, 0x18,                      // do terminal type
                          (byte)0xff, (byte)0xfd, 0x17  };
                          
   static byte[] DoSendTerm = { (byte)0xff, (byte)0xfa, 0x28, 0x08, 
         0x02, (byte)0xff, (byte)0xf0 };     // request the device type
   static byte[] DoSendTermT27 = {(byte)0xff, (byte)0xfa, 0x18, 0x01, (byte)0xff, (byte)0xf0 };         // terminal type send
   static byte[] DoTN3270EAndTermNegotiation =  { (byte) 0xff, (byte) 0xfe, 0x28, (byte)0xff, (byte) 0xfd, 0x18 };                           
   static byte[] DoFinalT27Negotiation = { (byte)0xff, (byte)0xfd, 0x19, (byte)0xff, (byte)0xfb, 0x19, (byte)0xff, (byte)0xfd, 0x00,
         (byte)0xff, (byte)0xfb, 0x00};
   static byte[] DoTerminalAndSend = {(byte)0xff, (byte)0xfa, 0x18, 0x01, (byte)0xff, (byte)0xf0 }; 
   static byte[] DoWillEndOfRecord = {(byte)0xff, (byte)0xfd, 0x19, (byte)0xff, (byte)0xfb, 0x19}; 
   static byte[] DoWillXmitBin = {(byte)0xff, (byte)0xfd, 0x00, (byte)0xff, (byte)0xfb, 0x00};
   static byte[] DoReadPartitionQuery = {(byte)0xff, (byte)0xfd, 0x00, (byte)0xff, (byte)0xfb, 0x00, 
         0x11, 0x00, 0x06, 0x40, 0x00, (byte)0xf1, (byte)0xc2, 0x00, 0x05, 0x01, (byte)0xff,
         (byte)0xff, 0x02, (byte)0xff, (byte)0xef };


   static byte[] DoDeviceName = { (byte)0xff, (byte)0xfa, 0x28, 0x02, 0x04, 0x49, 0x42, 0x4D, 0x2D, 0x33, 
                       0x32, 0x37, 0x38, 0x2D, 0x32, 0x2D, 0x45, 
                       0x01, 0x54, 0x50, 0x43, (byte)0xc1, (byte)0xe8, 
                       (byte)0xc5, 0x52, (byte)0xff, (byte)0xf0 };

   static byte[] DoLastEThing =  { (byte)0xff, (byte)0xfa, 0x28, 0x03, 0x04, 0x00,
       0x02, 0x04, (byte)0xff, (byte)0xf0 };



   /**
    * These are the values of m_CurrentConnectionMode. MODE_TN3270E changes where reply data
    * starts, and MODE_T27 makes setConnectionT27 return at once.
    */
   public static final int MODE_NONE = 0;
   public static final int MODE_TN3270 = 1;
   public static final int MODE_TN3270E = 2;
   public static final int MODE_T27 = 3;
   
   /**
    * Starts as MODE_NONE. It is set by startModeAction and the two setConnection methods, and read
    * by the reply parser.
    */
   private int m_CurrentConnectionMode = MODE_NONE; // what mode are we in currently: tn3270, tn3270e, t27


   public ASeriesHost()
   {
      m_CurrentConnectionMode = MODE_NONE;
      m_HostType = ASERIES;
   }

   /**
    * With a negotiation file, the mode becomes MODE_TN3270 with no bytes sent. Otherwise
    * setConnectionT27(false) runs the exchange. Only a failed screen read sets m_RunState to 2; a
    * failed exchange just prints a message and returns false.
    */
   protected boolean startModeAction()
   {
      boolean result = true;
      if (m_NegotiationFile.length() > 0)
      {
         m_CurrentConnectionMode = MODE_TN3270;
         if (readScreenData(false, true, m_FetchFile, m_FetchScreen)) m_ActionMode = 1;
         else
         {
            result = false;
            m_RunState = 2;
         }
      }
      else 
      {
     
         if (setConnectionT27(false))
         {
            if (!readScreenData(false, true, m_FetchFile, m_FetchScreen)) 
            {
               m_RunState = 2;
               result = false;
            }
            else m_ActionMode = 1;
         }
         else
         {
            System.out.println("Error negotiating TN3270");
            result = false;
         }
      }
      return result;
   }


   /**
    * Only two AID bytes are recognised; every other value gives "?".
    */
   protected String interpretAidByte(byte aid)
   {
      String s = "?";
      switch (aid)
      {
         case (byte) 0x27: s = "SPECIFY"; break;
         case (byte) 0x7d: s = "ENTER"; break;
      }
      return s;
   }

   protected int decompileUserResponse()
   {
      int keepGoing = 1;
      int i = 0;
      int responseAddress = 0;

      String s = "";
      int nextfield = 0;
      ResponseField newfield = null;
         
      if (m_bTraceInputs) 
      {
         for (int ix = 0; ix < m_InputSize; ix ++)
         {
            s = s + etoa37[m_InputArray[ix]&0xff];
         }
         System.out.println ("	input is "+s);
         s = "";
      }


      // Outside TN3270E mode startindex stays 0, so the AID is byte 0, the cursor is bytes 1 and
      // 2, and fields start at 3.
      int startindex = 0;
      // In TN3270E mode data starts at index 5, and each 0xff found at a checked position moves
      // the start one byte later. A 0xff at index 4 leads to a check of index 6, giving 7 or 6;
      // otherwise index 5 is checked, giving 6 or 5.
      if (MODE_TN3270E == m_CurrentConnectionMode)
      {
         if ((byte)0xff == m_InputArray[4])
         {
            if ((byte)0xff == m_InputArray[6]) startindex = 7;
            else startindex = 6;
         }
         else
         {
            if ((byte)0xff == m_InputArray[5]) startindex = 6;
            else startindex = 5;
         }

      }
      
      if ((MODE_TN3270E == m_CurrentConnectionMode) && (7 == m_InputArray[0]))
      {
            // tn3270e header with data type 7: no aid or cursor to read
            m_CursorPosition = 0;
            m_ResponseAID = 0;
      }
      else
      {
         m_ResponseAID = m_InputArray[startindex];
         // The cursor address treats the low six bits of two bytes as base-64 digits. Bytes 0x45
         // and 0x4A give 5*64 + 10 = 330.
         m_CursorPosition = ((m_InputArray[startindex + 1]&0x3f)*64) + ((m_InputArray[startindex + 2]&0x3f));
         // Moves past the AID and both cursor bytes so the field loop begins at the first field
         // byte.
         startindex += 3;
      }
            
      // Cleared so each reply yields only its own fields.
      m_ResponseFields.clear();
      if (m_bTraceInputs) System.out.println ("	decompile cursorposition = ("+m_CursorPosition+")");
      for (i = startindex; i < m_InputSize; i++)
      {
         byte b = m_InputArray[i];
         switch (b)
         {
            // A 0xff skips the byte after it, so an escaped 0x11 never starts a field. A lone 0xff
            // as the last byte is dropped.
            case (byte)0xff:
               if (i < m_InputSize - 1) i ++;
               break;
            // A 0x11 saves the pending field with its address and text, then reads a new address
            // from the next two bytes by the same base-64 rule.
            case (byte)0x11:
               if (0 != nextfield)
               {
                  if (m_bTraceInputs) System.out.println ("	response at ("+responseAddress+") text ("+s+")");
                  newfield = new ResponseField(responseAddress, s);
                  m_ResponseFields.addElement(newfield);
                  nextfield = 0;
                  
               }
               // If fewer than two bytes follow, the return value becomes 0. The loop does not
               // test it, so any remaining byte is still read as text.
               if (i< m_InputSize-2) 
               {
               // calculate the address
                  responseAddress = ((m_InputArray[i + 1]&0x3f)*64) + ((m_InputArray[i + 2]&0x3f));
                  i += 2;
                  nextfield = 1;
               }
               else 
               {
                  keepGoing = 0;
                  System.out.println("FATAL ERROR - response not in neat bundle");
               }
               s = "";
               break;
            // Text bytes are appended to the current field and mark it pending. Text before any
            // 0x11 is stored at address 0.
            default:
               s = s + etoa37[m_InputArray[i]&0xff];
               nextfield = 1;
               break;
         }
      }

      // Saves the last field, which would otherwise be stored only when another 0x11 arrived.
      if (0 != nextfield)
      {
         if (m_bTraceInputs) System.out.println ("response at ("+responseAddress+") text ("+s+")");
         newfield = new ResponseField(responseAddress, s);
         m_ResponseFields.addElement(newfield);
         nextfield = 0;
      }
      
      return keepGoing;        
   }


   /**
    * Only a line containing "TN3270E" changes anything. A "*" anywhere in that line sets the mode
    * without sending bytes. Every other line returns true.
    */
   protected boolean renegotiateConnection(String line)
   {
      boolean result = true;
      boolean star = (line.indexOf("*") > -1);
      if (line.indexOf("TN3270E") > -1) result = setConnectionTN3270E(star);
      return result;   
   }


   /**
    * Returns true at once in MODE_T27, or when forceT27 is true after only setting MODE_T27. Its
    * one caller, startModeAction, passes false.
    */
   private boolean setConnectionT27(boolean forceT27)
   {
      boolean ok = true;

      if (MODE_T27 == m_CurrentConnectionMode) return true;
         
      if (forceT27) 
      {
         m_CurrentConnectionMode = MODE_T27;
         return true;
      }

      
      try
      {
         // From MODE_TN3270E it resets the mode to MODE_NONE, clears m_KeepRunning and closes
         // m_Socket, then returns true without sending anything. The session must then be
         // connected again.
         if (MODE_TN3270E == m_CurrentConnectionMode)
         {
            m_CurrentConnectionMode = MODE_NONE;
            System.out.println("About to drop socket so we can renegotiate, will have error writing");
            m_KeepRunning = false;
            m_Socket.close();
            return true;
         }
         
         // Three request and reply steps run in fixed order, each flushed before its read, with
         // counts of 12, 12 and 1 passed to readMinimumResponse.
         m_OutputStream.write(DoT27);
         m_OutputStream.flush();
         readMinimumResponse(m_InputStream, "term stuff (expecting > FF FB ..... FF F0<", 12, 200);
         
         m_OutputStream.write(DoSendTermT27);
         m_OutputStream.flush();
         readMinimumResponse(m_InputStream, "term stuff (expecting > FF FA 18 ......  <", 12, 200);
         
         m_OutputStream.write(DoFinalT27Negotiation);
         m_OutputStream.flush();
         readMinimumResponse(m_InputStream, "probably two responses(FF FC 28 FF FB 18)", 1, 200);
         
      }

      catch (IOStreamHandler.DisconnectException de)
      {
         System.out.println("disconnect during negotiation of TN3270");
         ok = false;
      }

      catch (IOException e)
      {
         System.out.println("ioexception in MainframeHost"+e.getMessage());   
         ok = false;      
      }
      // A completed exchange records MODE_TN3270, not MODE_T27. A disconnect or I/O exception
      // records MODE_NONE and returns false.
      if (ok) m_CurrentConnectionMode = MODE_TN3270;
      else m_CurrentConnectionMode = MODE_NONE;
      return ok;
   }

   
   
   /**
    * Returns true at once if already in MODE_TN3270E. When forceE is true it sets that mode
    * without sending any bytes.
    */
   private boolean setConnectionTN3270E(boolean forceE)
   {
      boolean ok = true;

      if (MODE_TN3270E == m_CurrentConnectionMode) return true;
         
      if (forceE) 
      {
         m_CurrentConnectionMode = MODE_TN3270E;
         return true;
      }
      
      try
      {
         // Sends four messages in order and reads a reply after each of the first three.
         // DoLastEThing is written and flushed with no reply read here.
         m_OutputStream.write(DoTN3270E);
         readMinimumResponse(m_InputStream, "term stuff (expecting > FF FB 28<", 3, 200);            
         
         m_OutputStream.write(DoSendTerm);
         readMinimumResponse(m_InputStream, "term stuff (expecting > FF FA 28 02 07 49 42 4D 2D 33 32 37 38 2D 32 2D 45 FF F0 <", 18, 200);            
         
         m_OutputStream.write(DoDeviceName);
         m_OutputStream.flush();
         readMinimumResponse(m_InputStream, "probably two responses(FF FA 28 03 07 02 00 04 FF F0)", 9, 200);    

         m_OutputStream.write(DoLastEThing);  
         m_OutputStream.flush();
      }
      catch (IOStreamHandler.DisconnectException de)
      {
         System.out.println("disconnect during negotiation of TN3270E");
         ok = false;
      }

      catch (IOException e)
      {
         System.out.println("ioexception in MainframeHost"+e.getMessage());   
         ok = false;      
      }
      // Success records MODE_TN3270E. Either exception leaves MODE_NONE, which setConnectionT27
      // treats as a fresh start.
      if (ok) m_CurrentConnectionMode = MODE_TN3270E;
      else m_CurrentConnectionMode = MODE_NONE;
      return ok;
   }
}
