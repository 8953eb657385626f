/*
 * Plays the AS400 host side of a session. Unless a negotiation file is set, startModeAction sends
 * seven fixed byte arrays in order, reading a reply after each one, and then reads the first
 * screen data. User replies in the shared input buffer are parsed into a cursor row and column, an
 * AID byte and a list of ResponseField entries. These are held in HostHandler fields that other
 * code reads. interpretAidByte maps an AID byte to a key name, and renegotiateConnection accepts
 * any line without acting on it.
 */
package com.meldavex.traceplayer;

import java.io.IOException;

public class AS400Host extends HostHandler
{

   /**
    * startModeAction writes the screen arrays verbatim in index order, screen0 first, and waits
    * for a reply after each one.
    */
   static byte[] screen0 = { (byte)0xff, (byte)0xfd, 0x27,
                           (byte)0xff, (byte)0xfd, 0x18
                          };

   static byte[] screen1 = {(byte)0xff, (byte)0xfa, 0x27, 0x01, 0x03, 0x49, 0x42, 0x4d, 0x52, 0x53,
                           0x45, 0x45, 0x44, 0x5c, 0x0d, 0x6d, 0x16, 0x6a, (byte)0xfe, 0x2a,
                           0x7b, 0x00, 0x03, (byte)0xff, (byte)0xf0
                          };

   static byte[] screen2 = {(byte)0xff, (byte)0xfa, 0x18, 0x01, (byte)0xff, (byte)0xf0};

   static byte[] screen3 = {(byte)0xff, (byte)0xfd, 0x19};

   static byte[] screen4 = {(byte)0xff, (byte)0xfb, 0x19};

   static byte[] screen5 = {(byte)0xff, (byte)0xfd, 0x00};

   static byte[] screen6 = {(byte)0xff, (byte)0xfb, 0x00};


   public AS400Host()
   {
      m_HostType = AS400;
   }

   /**
    * Returns false when the handshake or the first screen read fails. A failed screen read also
    * sets m_RunState to 2, while an I/O failure during the handshake only prints a message and
    * leaves m_RunState unchanged.
    */
   protected boolean startModeAction()
   {
      boolean result = true;
      // A non-empty m_NegotiationFile skips the live handshake and goes straight to reading screen
      // data.
      if (m_NegotiationFile.length() > 0)
      {
         if (readScreenData(false, true, m_FetchFile, m_FetchScreen)) m_ActionMode = 1;
         else
         {
            result = false;
            m_RunState = 2;
         }
      }
      else
      {
         try
         {
            // Each write is flushed before the read so the host has the bytes before
            // readMinimumResponse is called. The call gets a step label and a byte count, for
            // example 6 after screen0 and 55 after screen1.
            m_OutputStream.write(screen0);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen0", 6, 200);

            m_OutputStream.write(screen1);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen1", 55, 200);

            m_OutputStream.write(screen2);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen2", 16, 200);
            
            m_OutputStream.write(screen3);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen3", 3, 200);

            m_OutputStream.write(screen4);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen4", 3, 200);

            m_OutputStream.write(screen5);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen5", 3, 200);
            
            m_OutputStream.write(screen6);
            m_OutputStream.flush();
            readMinimumResponse(m_InputStream, "screen6", 3, 200);
            
            // Reached only when all seven write and read steps finished without an exception.
            if (readScreenData(false, true, m_FetchFile, m_FetchScreen)) m_ActionMode = 1;
            else
            {
               result = false;
               m_RunState = 2;
            }            

         }
         catch (IOStreamHandler.DisconnectException de)
         {
            System.out.println("disconnect during negotiation of TN5250");
            result = false;
         }

         catch (IOException e)
         {
             System.out.println("ioexception in as400host");
             result = false;
         }
      }
      return result;
         
   }


   /**
    * Any byte not listed below, including every value outside the known keys, yields "?".
    */
   protected String interpretAidByte(byte aid)
   {
      String s = "?";
      switch (aid)
      {
         case (byte)0xf1: s = "ENTER"; break;
         case (byte)0x3f: s = "AUTOENTER"; break;
         case (byte)0xf3: s = "HELP"; break;
         case  0x31: s = "PF1"; break;
         case  0x32: s = "PF2"; break;
         case  0x33: s = "PF3"; break;
         case  0x34: s = "PF4"; break;
         case  0x35: s = "PF5"; break;
         case  0x36: s = "PF6"; break;
         case  0x37: s = "PF7"; break;
         case  0x38: s = "PF8"; break;
         case  0x39: s = "PF9"; break;
         case  0x3a: s = "PF10"; break;
         case  0x3b: s = "PF11"; break;
         case  0x3c: s = "PF12"; break;
         case  (byte)0xb1: s = "PF13"; break;
         case  (byte)0xb2: s = "PF14"; break;
         case  (byte)0xb3: s = "PF15"; break;
         case  (byte)0xb4: s = "PF16"; break;
         case  (byte)0xb5: s = "PF17"; break;
         case  (byte)0xb6: s = "PF18"; break;
         case  (byte)0xb7: s = "PF19"; break;
         case  (byte)0xb8: s = "PF20"; break;
         case  (byte)0xb9: s = "PF21"; break;
         case  (byte)0xba: s = "PF22"; break;
         case  (byte)0xbb: s = "PF23"; break;
         case  (byte)0xbc: s = "PF24"; break;
         case  (byte)0xbd: s = "CLEAR"; break;
         case  (byte)0xf4: s = "ROLLDOWN"; break;
         case  (byte)0xf5: s = "ROLLUP"; break;
      }
      return s;
   }

   /**
    * Swaps the given buffer into m_InputArray and m_InputSize, parses it, then restores the
    * previous buffer. The parsed cursor, AID and fields still replace the shared values.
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
      int i = 0;
      byte row = 0;
      byte column = 0;
      String s = "";
      int nextfield = 0;
      ResponseField newfield = null;
      // The trace converts the whole buffer through etoa37. Masking with 0xff keeps negative bytes
      // as indexes 128 to 255.
      if (m_bTraceInputs) 
      {
         for (int ix = 0; ix < m_InputSize; ix ++)
         {
            s = s + etoa37[m_InputArray[ix]&0xff];
         }
         System.out.println ("	input is "+s);
         s = "";
      }

      // The layout uses fixed offsets: cursor row at index 10, column at 11, AID at 12, and fields
      // from 13 on. A buffer shorter than 13 bytes throws ArrayIndexOutOfBoundsException here.
      m_CursorRow = m_InputArray[10];
      m_CursorColumn = m_InputArray[11];
      if (m_bTraceInputs) System.out.println ("decompile cursorposition ("+m_CursorRow+")("+m_CursorColumn+")");
         
      m_ResponseAID = m_InputArray[12];
      
      // Cleared before parsing so fields from the previous reply do not carry over.
      m_ResponseFields.clear();
      
      for (i = 13; i < m_InputSize && 1 == keepGoing; i++)
      {
         byte b = m_InputArray[i];
         switch (b)
         {
            // A 0xff byte makes the loop skip the byte after it, so that pair is neither text nor
            // a field start. A lone 0xff as the last byte is dropped.
            case (byte)0xff:
               if (i < m_InputSize - 1) i ++;
               break;
            // A 0x11 byte saves any pending field, then reads the next two bytes as row and
            // column. For example, 11 05 0A followed by two text bytes yields one field at row 5,
            // column 10 holding two translated characters.
            case (byte)0x11:
               if (0 != nextfield)
               {
                  if (m_bTraceInputs) System.out.println ("	response at ("+row+")("+column+")("+s+")");
                  newfield = new ResponseField(s, row , column);
                  m_ResponseFields.addElement(newfield);
                  nextfield = 0;
               }
               // If fewer than two bytes follow the 0x11, parsing stops and the method returns 0.
               // Any field already pending was saved just above.
               if (i< m_InputSize-2) 
               {
                  row = m_InputArray[i+1];
                  column = m_InputArray[i+2];
                  i+=2;
                  nextfield = 1;
               }
               else keepGoing = 0;
               s = "";
               break;
            // Text bytes are appended to the current field and mark it pending, so text before any
            // 0x11 forms a field at row 0, column 0.
            default:
               s = s + etoa37[m_InputArray[i]&0xff];
               nextfield = 1;
               break;
         }
      }

      // Saves the last field, which would otherwise be stored only when another 0x11 arrived.
      if (0 != nextfield)
      {
         if (m_bTraceInputs) System.out.println ("response at ("+row+")("+column+")("+s+")");
         newfield = new ResponseField(s, row , column);
         m_ResponseFields.addElement(newfield);
         nextfield = 0;
      }
      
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
