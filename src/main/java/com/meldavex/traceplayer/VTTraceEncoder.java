package com.meldavex.traceplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The VTTraceEncoder reads a full RDT trace file (or any telnet trace file) and
 * encodes it such that it can be used with the VT TracePlayer.  In short, a VT
 * TracePlayer trace file is the same as regular RDT trace file with some added
 * information: block names, minimum response sizes and navigation rules built
 * from the user input.
 */
   public class VTTraceEncoder
   {
      private TraceReader m_traceReader = null;
      private TraceWriter m_traceWriter = null;

      private int m_negotiationCount = 0;
      private int m_blockCount = 0;
      private int m_mode = MODE_STANDARD;
      /**
       * Total bytes of client negotiation replies since the last MINRESPONSE line.
       */
      private int m_minResponse = 0;

      /**
       * Collects the out-bound user input so that the echoed bytes at the start
       * of the following in-bound block can be recognized and trimmed before
       * the navigation rule is written.
       */
      private ByteArrayOutputStream m_userInputBuffer = new ByteArrayOutputStream();
      /**
       * Index of the next user input byte expected in the echo. It ranges from 0 to the buffer
       * size and equals the size once the whole input has been echoed.
       */
      private int m_userInputEchoOffset = 0;

      private boolean m_trimLag = false;
      private String m_blockPrefix = "";

      private static final int MODE_STANDARD = 1;
      private static final int MODE_NEGOTIATE = 2;

      private static final String BLOCK_TAG = "BLOCK";
      private static final String NEGOTIATE_TAG = "NEGOTIATE_";


      /**
       * The trace reader for the input and the trace writer for the output
       * must be supplied to the constructor of the trace encoder.
       */
      public VTTraceEncoder(TraceReader traceReader, TraceWriter traceWriter)
      {
         m_traceReader = traceReader;
         m_traceWriter = traceWriter;
      }


      /**
       * The main entry point used to encode the trace.
       */
      public boolean encodeTrace()
      {
         boolean resume = true;
         boolean success = true;


         // Initialize the counters.
         m_negotiationCount = 0;
         // Resetting lets a second call number blocks from 0 again.
         m_blockCount = 0;
         m_mode = MODE_STANDARD;
         m_minResponse = 0;
         m_userInputBuffer.reset();
         m_userInputEchoOffset = 0;

         // The logic is this: read each <block> (as a set of ASCII lines) using
         // the getNextBlock() method.  Once a block is returned, it can be either
         // a "<receiving>" or a "<sending>" block.
         //
         // receiving block: if the block contains a negotiation, it is output as a negotiation block;
         //                  otherwise it is output as a regular block
         // sending block: in negotiate mode, a negotiation is counted towards the minimum response;
         //                any other sent data is collected as user input for the navigation rules
         while (resume)
         {
            VTBlock block = getNextBlock();
            if (block != null)
            {
               // What type of block have we received...
               switch (block.getBlockType())
               {
                  // Blocks of unknown type never reach here, because VTBlock rejects them.
                  case VTBlock.BLOCK_TYPE_READ:
                     resume = processReadTelnetBlock(block);
                     break;
                  case VTBlock.BLOCK_TYPE_WRITE:
                     resume = processWriteTelnetBlock(block);
                     break;
               }
            }
            else
            {
               // getNextBlock returns null only when the reader has no more lines and no block
               // lines are pending.
               resume = processEOF();
            }
         }

         return success;
      }


      /**
       * Sets the prefix prepended to the names of the standard blocks.
       */
      public void setBlockPrefix(String prefix)
      {
         // Applies to standard block names and navigation rule targets, not to NEGOTIATE_ blocks.
         // It must be set before encodeTrace.
         m_blockPrefix = prefix;
      }


      /**
       * When set to true, the lag tag is omitted from the output block headers.
       */
      public void setTrimLag(boolean trimLag)
      {
         m_trimLag = trimLag;
      }


      /**
       * Handles the processing logic needed to determine if a given sequence of bytes
       * is negotiation/ invalid  or if the data should be sent as a standard block.
       */
      private boolean processReadTelnetBlock(VTBlock block)
      {
         boolean resume = true;

         if (m_mode == MODE_STANDARD)
         {
            // Needs to handle the input
            // echo bytes.
            if (m_userInputBuffer.size() > 0)
            {
               // Remove the echo'd bytes.
               // Note CR and CR-NULL differences...
               byte[] bytes = block.getBytes();
               ByteArrayOutputStream strippedBytes = new ByteArrayOutputStream();

               // This call moves m_userInputEchoOffset, which the checks below and the echoInput
               // flag of the rule depend on.
               int nInputBytesToTrim = getInputEchoLength(bytes);
               if (nInputBytesToTrim > 0)
               {
                  if (nInputBytesToTrim < bytes.length)
                  {
                     strippedBytes.write(bytes, nInputBytesToTrim, bytes.length - nInputBytesToTrim);
                  }
               }
               else
               {
                  try
                  {
                     strippedBytes.write(bytes);
                  }
                  catch (IOException ioe)
                  {
                     ioe.printStackTrace();
                  }
               }

               // A block made up only of echoed bytes is dropped. The user input and the advanced
               // offset are kept, so the next read block continues the echo match.
               if (strippedBytes.size() > 0)
               {
                  // We have data.
                  // Commit the navigation rule.
                  // Trim it.  It has been verified as part of
                  // an echo, so forget the bytes.
                  if ((m_userInputEchoOffset == m_userInputBuffer.size()))
                  {
                     // The whole user input was echoed.
                     block.trimLeadingBytes(nInputBytesToTrim);
                  }
                  else if ((m_userInputEchoOffset == m_userInputBuffer.size() - 1))
                  {
                     // Everything but the last byte was echoed:
                     // accept it if that byte is a trailing NULL.

                     byte[] userInputBytes = m_userInputBuffer.toByteArray();
                     // Example: input "ls\r\0" echoed as "ls\r\n" stops one byte short. The
                     // trailing NULL is counted as echoed before the rule is written, so the rule
                     // reports echoInput(true).
                     if (userInputBytes[userInputBytes.length - 1] == (byte) 0)
                     {
                        // This is a NULL byte.
                        m_userInputEchoOffset++;
                        block.trimLeadingBytes(nInputBytesToTrim);
                     }
                  }

                  // Uses the current count, which is the number outputStandardBlock gives the next
                  // standard block. It must run before internalProcessReadTelnetBlock increments
                  // that count.
                  outputNavigationRule(m_blockCount);

                  // Re-initialize the buffers because we are
                  // sending a trace block now.
                  m_userInputBuffer.reset();
                  m_userInputEchoOffset = 0;

                  resume = internalProcessReadTelnetBlock(block);
               }
            }
            else
            {
               resume = internalProcessReadTelnetBlock(block);
            }
         }
         else if (m_mode == MODE_NEGOTIATE)
         {
            resume = internalProcessReadTelnetBlock(block);
         }
         else
         {
            // ERROR:
            resume = false;
         }

         return resume;
      }


      private boolean processWriteTelnetBlock(VTBlock block)
      {
         boolean resume = true;
         boolean updateState = false;
         byte[] bytes = block.getBytes();

         if (m_mode == MODE_STANDARD)
         {
            // In standard mode every write block is collected, including ones with 0xFF bytes, and
            // successive writes accumulate until the next read block.
            updateState = true;
         }
         else if (m_mode == MODE_NEGOTIATE)
         {
            // In negotiate mode, client negotiation replies are not stored as user input; only
            // their byte count is summed for the MINRESPONSE line.
            if (block.containsNegotiation() == true)
            {
               // Yes!
               // Wait for the next block...
               m_minResponse += bytes.length;
               updateState = false;
            }
            else
            {
               // Determine if any of the negotiation responses
               // must be called.  If so, write them out at this point.
               if (m_minResponse > 0)
               {
                  // The pending MINRESPONSE is written before the mode change, so it follows the
                  // negotiation blocks it answers.
                  outputMinResponse();
                  m_minResponse = 0;
               }

               // Collect the user input and
               // return to standard mode.
               updateState = true;
               m_mode = MODE_STANDARD;
            }
         }
         else
         {
            // ERROR:
            resume = false;
         }

         if (updateState)
         {
            // User input.
            try
            {
               m_userInputBuffer.write(bytes);
            }
            catch (Exception eio)
            {
               eio.printStackTrace();
            }
         }

         return resume;
      }


      private boolean processEOF()
      {
         if (this.m_minResponse > 0)
         {
            outputMinResponse();
            m_minResponse = 0;
         }

         // User input with no following read block gets a rule back to the first standard block,
         // number 0 with the prefix.
         if (m_userInputBuffer.size() > 0)
         {
            // The minresponse command has been output, so
            // output the last navigation rule.
            outputNavigationRule(0);
            m_userInputBuffer.reset();
            m_userInputEchoOffset = 0;
         }

         // Setup the DEFAULT,*DISCONNECT navigation rule at the end
         // to ensure that things terminate nicely.
         outputDefaultNavigationRule(-1);

         // Always false, so encodeTrace stops after the first call.
         return false;
      }


      private boolean internalProcessReadTelnetBlock(VTBlock block)
      {
         boolean resume = true;

         if (block.containsNegotiation())
         {
            // This reflects the case where you have negotiation.

            // if in standard mode, you are now in negotiate mode
            // if in negotiate mode, you stay in negotiate mode
            if (m_mode == MODE_STANDARD)
            {
               m_mode = MODE_NEGOTIATE;
            }
            else if (m_mode == MODE_NEGOTIATE)
            {
               // Determine if any of the negotiation responses
               // must be called.  If so, write them out at this point.
               if (m_minResponse > 0)
               {
                  // A further negotiation read closes the previous reply count, so each
                  // MINRESPONSE line falls between the negotiation blocks it belongs to.
                  outputMinResponse();
                  m_minResponse = 0;
               }
            }
            else
            {
               resume = false;
               // ERROR:
               // close the trace encoding.
            }

            // If everything is proceeding normally...
            if (resume)
            {
               outputNegotiationBlock(block);
            }
         }
         else
         {
            // This reflects the case where you do NOT have negotiation.

            // if in standard mode, you stay in standard mode
            // if in negotiate mode, you are now in normal mode
            if (m_mode == MODE_STANDARD)
            {
            }
            else if (m_mode == MODE_NEGOTIATE)
            {
               // Determine if any of the negotiation responses
               // must be called.  If so, write them out at this point.
               if (m_minResponse > 0)
               {
                  outputMinResponse();
                  m_minResponse = 0;
               }

               m_mode = MODE_STANDARD;
            }
            else
            {
               // ERROR:
               // close the trace encoding.
               resume = false;
            }

            // If everything is proceeding normally...
            if (resume)
            {
               outputStandardBlock(block);
            }
         }

         return resume;
      }


      private VTBlock getNextBlock()
      {
         boolean readBlock = false;
         String line = "";
         Vector blockLines = new Vector();

         // A block ends with at least one blank line.
         // Once the end of the block is reached (EITHER at the EOF or simply a
         // blank line), then create the block which will parse out the header,
         // determine if negotiation exists, and then handle the actual content.
         while (!readBlock)
         {
            line = m_traceReader.nextLine();
            if (line != null)
            {
               line = line.trim();
               // Blank lines before a block do not end it, so runs of blank lines never produce an
               // empty block.
               if (line.length() <= 0)
               {
                  // End of block (blank lines before it are passed over).
                  readBlock = blockLines.size() > 0;
               }
               else
               {
                  blockLines.add(line);
               }
            }
            else
            {
               // End of document.
               readBlock = true;
            }
         }

         VTBlock block = null;
         if (blockLines.size() > 0)
         {
            // The constructor throws IllegalArgumentException for a block with no recognized
            // header or no bytes. Nothing here catches it, so it leaves encodeTrace.
            block = new VTBlock(blockLines);
         }

         return block;
      }


      /**
       * Counts how many leading bytes of a read block repeat the user input. It starts at
       * m_userInputEchoOffset and stops at the first mismatch or at the end of either array. It
       * advances m_userInputEchoOffset as it goes, so an echo split over several read blocks
       * resumes where the last one stopped. Example: input "ls\r\0" against a block starting
       * "ls\r\n" returns 3 and leaves the offset at 3.
       */
      private int getInputEchoLength(byte[] bytes)
      {
         boolean isEcho = true;
         int offset = 0;
         int readOffset = 0;
         byte[] inputBytes = m_userInputBuffer.toByteArray();

         offset = m_userInputEchoOffset;
         for (; offset < inputBytes.length && isEcho; offset++)
         {
            isEcho = false;

            if (readOffset < bytes.length)
            {
               // same byte?
               if (bytes[readOffset] == inputBytes[m_userInputEchoOffset])
               {
                  // Increment the READ offset
                  readOffset++;
                  // This offset, not the loop variable, indexes the input; both advance together
                  // while the bytes match.
                  m_userInputEchoOffset++;
                  isEcho = true;

               }
            }
         }

         return readOffset;
      }


      private String formatBlockBytesAsOutput(VTBlock block)
      {
         StringBuffer buffer = new StringBuffer();
         StringBuffer bufferEnd = new StringBuffer();
         byte[] bytes = block.getBytes();
         // Sixteen bytes per line, each written as " XX", then " \t" and the character column. The
         // VTBlock parser drops everything after the tab.
         int EOL_LEN = 16;

         for (int i = 0; i < bytes.length; i++)
         {
            // Build the ASCII portition of the stream.
            if (bytes[i] >= 32)
            {
               // Only 0x20 to 0x7F reach this branch; bytes 0x80 to 0xFF are negative as Java
               // bytes and get a space.
               bufferEnd.append((char) (bytes[i] & 0x0FF));
            }
            else
            {
               bufferEnd.append(" ");
            }

            // Build the HEX portion of the stream.
            buffer.append(" " + byteToHexString(bytes[i]));

            // Determine if the next string needs to added.
            if (((i + 1) % EOL_LEN) == 0)
            {
               buffer.append(" \t" + bufferEnd + "\r\n");
               bufferEnd.setLength(0);
            }
         }

         if ((bytes.length % EOL_LEN) != 0)
         {
            // At this point, the buffer needs to be padded out with extra spaces (3 spaces for each unprinted byte).
            for (int i = 0; i < EOL_LEN - (bytes.length % EOL_LEN); i++)
            {
               // Pads so the tab lines up with full lines. Example: 20 bytes leave 4 on the last
               // line and 12 × 3 = 36 spaces.
               buffer.append("   ");
            }

            // Also append the remainder.
            buffer.append(" \t" + bufferEnd + "\r\n");
         }

         return buffer.toString();
      }


      private String byteToHexString(byte b)
      {
         // Integer.toHexString sign-extends negative bytes: (byte) 0xFF gives "FFFFFFFF", which is
         // cut to "FF". 0x0A gives "a", which is padded to "0A".
         String temp = Integer.toHexString(b).toUpperCase();
         if (temp.length() == 1)
         {
            temp = "0" + temp;
         }
         else if (temp.length() > 2)
         {
            temp = temp.substring(temp.length() - 2);
         }

         return temp;
      }


      private void outputNegotiationBlock(VTBlock block)
      {
         // Negotiation and standard blocks are numbered independently, each from 0.
         String blockHeader = NEGOTIATE_TAG + m_negotiationCount++;
         outputBlock(block, blockHeader);
      }


      private void outputStandardBlock(VTBlock block)
      {
         String blockHeader = m_blockPrefix + BLOCK_TAG + m_blockCount++;
         outputBlock(block, blockHeader);
      }


      private void outputBlock(VTBlock block, String blockName)
      {
         // Output the header data appropriately.
         m_traceWriter.writeLine("");
         // The leading blank line ends the previous block, which is how getNextBlock splits blocks
         // when this output is read back.
         m_traceWriter.writeLine(block.getHeader());

         // Handle the lag tag.
         String lagTag = "";
         lagTag += "[" + blockName;

         // The lag is written for all but negotiation blocks,
         // unless trimming of the lag has been requested.
         if (!m_trimLag && !block.containsNegotiation())
         {
            // Negotiation blocks never carry a lag, whatever setTrimLag says.
            lagTag += ",lag(" + block.getLag() + ")";
         }
         lagTag += "]";

         m_traceWriter.writeLine(lagTag);

         // Output the block data.
         m_traceWriter.writeString(formatBlockBytesAsOutput(block));
      }


      private void outputMinResponse()
      {
         m_traceWriter.writeLine("[MINRESPONSE(" + m_minResponse + ")]");
      }


      private void outputNavigationRule(int blockNumber)
      {
         // Printable bytes are written as characters.  Control bytes, space,
         // bytes of 127 and above and ')' (right parenthesis) are written
         // as hex values.
         StringBuffer buffer = new StringBuffer();

         boolean echoInputBytes = false;
         buffer.append("[vtRule:userInputBytes(");

         // First, add the user input bytes
         byte[] inputBytes = m_userInputBuffer.toByteArray();
         for (int i = 0; i < inputBytes.length; i++)
         {
            String byteValue = "";
            // This is a signed comparison: bytes 0x80 to 0xFF are negative and fall under the
            // first test, so only 0x21 to 0x7E other than ')' stay as characters. A ')' would
            // otherwise close the userInputBytes( field early. Example: "ls\r" is written as "l s
            // 0x0D".
            if ((inputBytes[i] <= (byte) 32) || (inputBytes[i] >= (byte) 127) || (inputBytes[i] == (byte) 0x29))
            {
               byteValue += "0x" + byteToHexString(inputBytes[i]);
            }
            else
            {
               byteValue += "" + (char) inputBytes[i];
            }

            buffer.append((((i > 0) ? " " : "") + byteValue));
         }

         // Finally, add the echoInput field.
         if (m_userInputEchoOffset == m_userInputBuffer.size())
         {
            echoInputBytes = true;
         }

         buffer.append(")echoInput(" + ((echoInputBytes) ? "true" : "false"));
         // Targets always carry the prefix, matching the names that outputStandardBlock writes.
         buffer.append("),").append(m_blockPrefix).append(BLOCK_TAG).append(blockNumber).append("]");
         m_traceWriter.writeLine(buffer.toString());
      }


      private void outputDefaultNavigationRule(int blockNumber)
      {
         String nextBlock = "";

         if (blockNumber < 0)
         {
            nextBlock = "*DISCONNECT";
         }
         else
         {
            nextBlock = m_blockPrefix + BLOCK_TAG + blockNumber;
         }

         m_traceWriter.writeLine("[DEFAULT," + nextBlock + "]");
      }


      private class VTBlock
      {
         private boolean m_containsNegotiation = false;
         private String m_header = "";
         private int m_lag = 0;
         private int m_blockType = BLOCK_TYPE_UNKNOWN;
         private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

         private static final int BLOCK_TYPE_UNKNOWN = 0;
         private static final int BLOCK_TYPE_READ = 1;
         private static final int BLOCK_TYPE_WRITE = 2;


         public VTBlock(Vector blockLines)
         {
            // Parse the data and store what we need per block.
            // Store the length and the byte values as well.
            for (int i = 0; i < blockLines.size(); i++)
            {
               // Parse up this header's line data.
               // Check the content for appropriate data now.
               String line = (String) blockLines.get(i);
               line = line.trim();

               // Handle the line now.
               if (line.startsWith("<"))
               {
                  // This block is a header.
                  if (m_header.length() == 0)
                  {
                     // Only the first '<' line becomes the header. A header holding both a read
                     // and a write tag is typed as read.
                     m_header = line;

                     // Determine the type of data stored
                     // in this block.
                     if ((m_header.indexOf("<readTelnet") != -1) ||
                           (m_header.indexOf("<receiving") != -1)
                        )
                     {
                        m_blockType = BLOCK_TYPE_READ;
                     }
                     else if ((m_header.indexOf("<writeTelnet") != -1) ||
                           (m_header.indexOf("<sending") != -1)
                        )
                     {
                        m_blockType = BLOCK_TYPE_WRITE;
                     }
                  }
                  else
                  {
                     // Already set this value.
                  }
               }
               else if (line.startsWith("["))
               {
                  String tag = ",lag(";
                  int tagOffset = line.indexOf(tag);
                  if (tagOffset != -1)
                  {
                     String lagValue = line.substring(tagOffset + tag.length());
                     tagOffset = lagValue.indexOf(")");
                     if (tagOffset != -1)
                     {
                        lagValue = lagValue.substring(0, tagOffset);
                     }

                     // A lag value that is not a decimal integer throws NumberFormatException,
                     // which is not caught here.
                     m_lag = Integer.parseInt(lagValue);
                  }

               }
               else
               {
                  // Is it empty?
                  if (line.length() > 0)
                  {
                     // This is a byte representation.
                     // Should be parsed.
                     //
                     // Strip out everything after and including the tab.
                     int tabOffset = line.indexOf('\t');
                     // Lines were trimmed, so a tab is never at offset 0.
                     if (tabOffset > 0)
                     {
                        line = line.substring(0, tabOffset);
                     }

                     // Strip a leading '>' marker.
                     if (line.startsWith(">"))
                     {
                        line = line.substring(1);
                     }

                     // The remaining data should only include the byte values.
                     StringTokenizer tokenizer = new StringTokenizer(line);
                     while (tokenizer.hasMoreTokens())
                     {
                        String byteToken = tokenizer.nextToken().trim();
                        if (byteToken.length() > 0)
                        {
                           try
                           {
                              int byteVal = Integer.valueOf(byteToken, 16).intValue();
                              // ByteArrayOutputStream.write keeps only the low 8 bits, so a token
                              // above FF is stored truncated.
                              m_bytes.write(byteVal);

                              // 0xFF is the telnet IAC byte. Any occurrence anywhere in the block
                              // marks the whole block as negotiation.
                              if ((byte) byteVal == (byte) 0xFF)
                              {
                                 m_containsNegotiation = true;
                              }
                           }
                           catch (NumberFormatException nfe)
                           {
                              // A token that is not hex is skipped, and the rest of the line is
                              // still parsed.
                              nfe.printStackTrace();
                           }
                        }
                     }
                  }
               }
            }


            // Conclude by validating the state of the block:
            // it needs a known block type and at least one byte.
            if ((m_blockType == BLOCK_TYPE_UNKNOWN) || (m_bytes.size() == 0))
            {
               throw new IllegalArgumentException("Invalid block type!  Trace file is not valid.");
            }
         }


         public String getHeader()
         {
            return m_header;
         }


         public int getLag()
         {
            return m_lag;
         }


         public byte[] getBytes()
         {
            // Returns a fresh copy, so callers keep the bytes as they were before any later
            // trimLeadingBytes.
            return m_bytes.toByteArray();
         }


         public int getBlockType()
         {
            return m_blockType;
         }


         public boolean containsNegotiation()
         {
            return m_containsNegotiation;
         }


         public void trimLeadingBytes(int nBytesToTrim)
         {
            // Trimming the whole length or more leaves the block empty.
            if (nBytesToTrim < m_bytes.size())
            {
               byte[] leaderBytes = m_bytes.toByteArray();
               m_bytes.reset();
               m_bytes.write(leaderBytes, nBytesToTrim, leaderBytes.length - nBytesToTrim);
            }
            else
            {
               m_bytes.reset();
            }
         }
      }
   }
