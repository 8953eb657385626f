package com.meldavex.traceplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The sniffer sits between an emulator and a real host (HostIP:HostPort): every byte either
 * side sends is passed to the other unchanged and recorded as a raw trace, the input of
 * TraceGroomer.  Each run step copies what came from either side.  Bytes from one side form
 * one block; while the telnet negotiation lasts, chunks that follow from the same side are
 * added to the same block, so that each negotiation step stays one block.  The trace goes to
 * SNIFF<time>_<port>.TRC in the trace output directory (default: java.io.tmpdir).
 */
public class SnifferHost extends HostHandler
{
  private String m_HostIP = "localhost";
  private int m_HostPort = 23;
  private String m_TraceOutputDirectory = "";
  private Socket m_HostSocket = null;
  private InputStream m_HostInputStream = null;
  private OutputStream m_HostOutputStream = null;
  private TraceWriter m_TraceWriter = null;

  private StringBuffer m_Held = new StringBuffer();                 // trace text not written yet
  private ByteArrayOutputStream m_Block = new ByteArrayOutputStream(); // bytes of the block being read
  private boolean m_BlockFromHost = false;
  private long m_BlockLag = 0;
  private long m_LastChunkTime = 0;
  private boolean m_Negotiated = false;     // a host block that does not begin with IAC was seen
  private int m_BlockCount = 0;
  private boolean m_Ebcdic = false;

  private static final String NEWLINE = System.getProperty("line.separator");

  public SnifferHost()
  {
    m_HostType = SNIFFERHOST;
  }

  public void setHostIP(String hostIP)
  {
    m_HostIP = hostIP;
  }

  public void setHostPort(int hostPort)
  {
    m_HostPort = hostPort;
  }

  public void setTraceOutputDirectory(String directory)
  {
    m_TraceOutputDirectory = directory;
  }

  // connect to the host and open the trace file
  public void Initialize()
  {
    String sDirectory = (m_TraceOutputDirectory.length() > 0) ? m_TraceOutputDirectory : System.getProperty("java.io.tmpdir");
    String sFile = new File(sDirectory, "SNIFF" + System.currentTimeMillis() + "_" + m_Port + ".TRC").getPath();
    try
    {
      m_HostSocket = new Socket(m_HostIP, m_HostPort);
      m_HostSocket.setSoTimeout(10);
      m_Socket.setSoTimeout(10);
      m_HostInputStream = m_HostSocket.getInputStream();
      m_HostOutputStream = m_HostSocket.getOutputStream();
      m_TraceWriter = new TraceWriter(sFile);
      if (!m_TraceWriter.openFile())
      {
        m_HostSocket.close();
        m_HostSocket = null;
        return;
      }
      System.out.println("sniffer " + m_HashCode + " : " + m_ClientID + " to " + m_HostIP + ":" + m_HostPort + " traced in " + sFile);
    }
    catch (IOException ioe)
    {
      System.out.println("sniffer unable to connect to " + m_HostIP + ":" + m_HostPort + " : " + ioe.getMessage());
      m_HostSocket = null;
    }
    m_LastChunkTime = System.currentTimeMillis();
  }

  protected boolean startModeAction()
  {
    return null != m_HostSocket;
  }

  // copy what either side sent to the other
  public void run(boolean more)
  {
    if (0 == m_RunState)
    {
      m_RunState = startModeAction() ? 3 : 2;
      return;
    }
    try
    {
      int nRead = readResponse(m_InputStream, "client", true);
      if (nRead > 0)
      {
        m_HostOutputStream.write(m_InputArray, 0, nRead);
        m_HostOutputStream.flush();
        record(false, m_InputArray, nRead);
      }
      nRead = readResponse(m_HostInputStream, "host", true);
      if (nRead > 0)
      {
        m_OutputStream.write(m_InputArray, 0, nRead);
        m_OutputStream.flush();
        record(true, m_InputArray, nRead);
      }
    }
    catch (DisconnectException de)
    {
      if (m_bTraceUsers) System.out.println("sniffer " + m_HashCode + " : disconnected.");
      m_RunState = 1;
    }
    catch (IOException ioe)
    {
      System.out.println("sniffer " + m_HashCode + " : " + ioe.getMessage());
      m_RunState = 1;
    }
  }

  private synchronized void record(boolean fromHost, byte[] data, int size)
  {
    long now = System.currentTimeMillis();
    boolean bIAC = (0xff == (data[0] & 0xff));
    if (!(m_Block.size() > 0 && !m_Negotiated && fromHost == m_BlockFromHost && (!fromHost || bIAC)))
    {
      closeBlock();
      m_BlockFromHost = fromHost;
      m_BlockLag = now - m_LastChunkTime;
      if (fromHost && !bIAC) m_Negotiated = true;
    }
    m_Block.write(data, 0, size);
    m_LastChunkTime = now;
  }

  // the block read so far, as raw trace text
  private void closeBlock()
  {
    byte[] data = m_Block.toByteArray();
    if (0 == data.length) return;
    m_Held.append(m_BlockFromHost ? "<receiving " : "<sending ").append(data.length).append(" bytes>").append(NEWLINE);
    if (m_BlockFromHost && m_Negotiated)
    {
      m_Held.append("[BLOCK").append(m_BlockCount++).append(",lag(").append(m_BlockLag).append(")]").append(NEWLINE);
    }
    for (int i = 0; i < data.length; i += 16)
    {
      StringBuffer sHex = new StringBuffer(">");
      StringBuffer sText = new StringBuffer();
      for (int j = i; j < data.length && j < i + 16; j++)
      {
        int b = data[j] & 0xff;
        sHex.append(' ').append(letterset[b >> 4]).append(letterset[b & 0xf]);
        sText.append((m_Ebcdic && m_Negotiated) ? etoa37[b] : (b >= 0x20 && b < 0x7f) ? (char)b : '.');
      }
      m_Held.append(sHex).append(" \t").append(sText).append(NEWLINE);
    }
    m_Held.append(NEWLINE);
    m_Block.reset();
  }

  // write what is held to the trace file
  private synchronized void flushTrace()
  {
    closeBlock();
    if (null != m_TraceWriter && m_Held.length() > 0)
    {
      m_TraceWriter.writeString(m_Held.toString());
      m_Held.setLength(0);
    }
  }

  public void snifferOperation(String operation)
  {
    if (operation.indexOf("FLUSH") > -1)
    {
      flushTrace();
    }
    else if (operation.indexOf("ANSII") > -1)
    {
      m_Ebcdic = false;
    }
    else if (operation.indexOf("EBCDIC") > -1)
    {
      m_Ebcdic = true;
    }
  }

  // at disconnect: write the rest, close both sides
  public void finalize() throws IOException
  {
    flushTrace();
    if (null != m_TraceWriter) m_TraceWriter.closeFile();
    m_TraceWriter = null;
    if (null != m_HostSocket) m_HostSocket.close();
    super.finalize();
  }

  protected String interpretAidByte(byte aid)
  {
    return "?";
  }

  protected int decompileUserResponse()
  {
    return 0;
  }

  protected boolean renegotiateConnection(String line)
  {
    return true;
  }
}
