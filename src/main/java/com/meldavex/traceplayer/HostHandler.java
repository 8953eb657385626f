/*
 * Plays the screens of a groomed trace to one connected emulator, one short step for each call of
 * run(more). The first step hands over to the subclass's startModeAction(). Later steps either
 * wait out the current screen's lag and send it (playScreen), or read the client's reply and pick
 * the next screen. The reply is chosen from the screen's [RULE:], [DEFAULT] and timer annotations.
 * m_RunState and m_ActionMode carry the state from one step to the next. goToSpec loads each next
 * screen through m_Fetcher and arms mode 1. Subclasses supply the mode start, AID names, reply
 * parsing and renegotiation.
 */
package com.meldavex.traceplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.Vector;

/**
  * HostHandler plays a groomed trace to one connected emulator.  The thread pool calls
  * run(more) again and again; each call does one short step: start the host mode,
  * play the current screen once its lag is over, or look at what the client sent and
  * pick the next screen from the screen's annotations.
  */
public abstract class HostHandler extends IOStreamHandler
{
  // identification of the connection for the console (LIST, KILL)
  public String m_HashCode = "";
  /**
   * Remote port of the client socket, filled in by setSocketConnection.
   */
  public String m_Port = "";
  public String m_ClientID = "";

  /**
   * stillNeedsWork keeps a handler in the pool only while this is 0 or 3.
   */
  public int m_RunState = 0;      // 0 not started, 1 done, 2 failed, 3 running
  /**
   * run checks 11 first and ends the connection. goToSpec sets 1. playScreen sets 0 when no
   * annotation names a next screen.
   */
  public int m_ActionMode = 0;    // 0 wait for the client, 1 play the current screen, 11 drop
  /**
   * Cleared by finalize, which makes stillNeedsWork false whatever the run state is.
   */
  protected boolean m_KeepRunning = true;

  protected Socket m_Socket = null;
  protected OutputStream m_OutputStream = null;
  protected InputStream m_InputStream = null;

  // where the screens come from
  protected String m_NegotiationSpec = "";
  /**
   * Specs take the form "screen@file" or a freq(...) list, resolved by setFetchSpec.
   */
  protected String m_InitSpec = "";
  protected String m_NegotiationFile = "";
  protected String m_FetchFile = "";
  protected String m_FetchScreen = "";
  /**
   * Element 0 is the header line read by screenLag. Elements from 1 on are annotations and data
   * lines.
   */
  protected Vector m_Screen = new Vector();        // lines of the current screen
  /**
   * Copied from the fetcher after each read. goToSpec("") follows it, and when it is empty the
   * connection is dropped.
   */
  protected String m_NextScreenInFile = "";
  /**
   * Set to "screen@file" by a rule with DROPANCHOR(). A later rule with WEIGHANCHOR() goes back
   * there.
   */
  protected String m_Anchor = "";                  // return point of DROPANCHOR()
  protected ScreenFetcher m_Fetcher = new ScreenFetcher();

  // the decompiled user response
  protected byte m_ResponseAID = 0;
  /**
   * rowColumn turns it into row and column by dividing by the screen width.
   */
  protected int m_CursorPosition = 0;              // 3270 buffer address
  protected int m_CursorRow = 0;                   // 5250 style, from 1
  protected int m_CursorColumn = 0;
  protected Vector m_ResponseFields = new Vector();
  protected String m_Program = "";
  protected String m_Payload = "";
  /**
   * Index in m_InputArray where the PAYLOADX search starts.
   */
  protected int m_PayloadOffset = 0;

  // play settings
  protected int m_TimeoutMinutes = 10;
  /**
   * Lags in ms below this value are not waited for at all.
   */
  protected int m_LagThreshold = 250;
  protected int m_LagPercentage = 100;

  // play state
  protected long m_PlayTime = 0;                   // when the current screen's lag is over; 0 not set
  /**
   * Base for the host-initiated and inactivity timers.
   */
  protected long m_SentTime = 0;                   // when the last screen was sent
  /**
   * Base for the timeout; replies refresh it too.
   */
  protected long m_LastActivity = 0;               // last screen sent or response read
  protected int m_BlocksSent = 0;
  /**
   * Set by ALWAYSREPLY. After each play it arms m_SkipAutoReply, so the reply that starts the
   * client's next input is dropped.
   */
  protected boolean m_AlwaysReply = false;
  protected boolean m_SkipAutoReply = false;
  /**
   * With FREQ(3), the 3rd, 6th, 9th ... played screen is followed by the broadcast screen.
   */
  protected int m_BroadcastFrequency = 0;
  protected int m_BroadcastCount = 0;
  protected String m_BroadcastSpec = "";
  /**
   * In ms. The spec is cleared at each playScreen, so it only applies to the screen that declares
   * it.
   */
  protected long m_HostInitiatedCycle = 0;
  protected String m_HostInitiatedSpec = "";
  /**
   * In ms. The spec is not cleared per screen; it stays until another INACTIVITYRELOCATE
   * annotation replaces it.
   */
  protected long m_InactivityDelay = 0;
  protected String m_InactivitySpec = "";

  /**
   * Shared by all handlers for random lags and freq(...) choices.
   */
  private static Random m_Random = new Random();

  // EBCDIC code page 37 to text, '.' outside the printable range
  protected static char[] etoa37 = new char[256];
  /**
   * Decodes every byte value 0..255 through the IBM037 charset once, so a conversion is a table
   * lookup. Results outside 0x20..0x7e become '.', which keeps trace text on one printable line.
   */
  static
  {
    byte[] b = new byte[256];
    for (int i = 0; i < 256; i++) b[i] = (byte)i;
    String s = new String(b, Charset.forName("IBM037"));
    for (int i = 0; i < 256; i++)
    {
      char c = s.charAt(i);
      etoa37[i] = (c >= 0x20 && c < 0x7f) ? c : '.';
    }
  }

  public HostHandler()
  {
    // The identity hash serves as the id shown by LIST and used by KILL.
    m_HashCode = String.valueOf(hashCode());
  }

  /**
   * A false result marks the start as failed, unless the hook already moved m_RunState away from
   * 3.
   */
  protected abstract boolean startModeAction();
  protected abstract String interpretAidByte(byte aid);
  /**
   * Fills m_ResponseAID, the cursor, m_ResponseFields and payload from m_InputArray.
   * waitForResponse acts only on a result of 1.
   */
  protected abstract int decompileUserResponse();
  protected abstract boolean renegotiateConnection(String line);

  //////////////////////////////////////
  // set up by the listener
  //////////////////////////////////////
  public void setTraceParameters(String txt)
  {
    // These are substring tests, so "RULESALL" also turns on RULES.
    setTracing(txt);
    m_bTraceScreens = -1 != txt.indexOf("SCREENS");
    m_bTraceRules = -1 != txt.indexOf("RULES");
    m_bTraceRulesAll = -1 != txt.indexOf("RULESALL");
    m_bTracingFiles = -1 != txt.indexOf("FILES");
    m_bTraceLogic = -1 != txt.indexOf("LOGIC");
    m_bTraceUsers = -1 != txt.indexOf("USERS");
    m_Fetcher.setTracing(txt);
  }

  public void setSocketConnection(Socket s)
  {
    m_Socket = s;
    m_Port = String.valueOf(s.getPort());
  }

  public void setOutputStream(OutputStream out)
  {
    m_OutputStream = out;
  }

  public void setInputStream(InputStream in)
  {
    m_InputStream = in;
  }

  /**
   * Keeps the text after the first '/'. With no '/', indexOf gives -1 and the substring starts at
   * 0, so the whole id is kept.
   */
  public void setClientID(String id)
  {
    // InetAddress.toString gives "name/address"
    m_ClientID = id.substring(id.indexOf('/') + 1);
  }

  public void setNegotiationSpec(String spec)
  {
    m_NegotiationSpec = spec;
  }

  public void setInitSpec(String spec)
  {
    m_InitSpec = spec;
  }

  public void setTimeoutMinutes(int minutes)
  {
    m_TimeoutMinutes = minutes;
  }

  public void setLagThreshold(int ms)
  {
    m_LagThreshold = ms;
  }

  public void setLagPercentage(int percent)
  {
    m_LagPercentage = percent;
  }

  public void setCacheAction(boolean cache)
  {
    m_Fetcher.setCacheAction(cache);
  }

  // the first screen: the negotiation screen when there is one, else the init screen
  public void Initialize()
  {
    // The init spec is read first, so a negotiation spec without "@file" takes its file from the
    // init screen through splitSpec. The negotiation spec then overrides the screen and file.
    setFetchSpec(m_InitSpec);
    if (m_NegotiationSpec.length() > 0)
    {
      setFetchSpec(m_NegotiationSpec);
      m_NegotiationFile = m_FetchFile;
    }
  }

  public void snifferOperation(String operation)
  {
    // Handlers that are not sniffers only report the request.
    System.out.println("SNIFFER(" + operation + ") : object " + m_HashCode + " is a "
                       + getClass().getSimpleName() + ", no sniffer.");
  }

  //////////////////////////////////////
  // for the thread pool and the console
  //////////////////////////////////////
  public boolean stillNeedsWork()
  {
    return m_KeepRunning && (0 == m_RunState || 3 == m_RunState);
  }

  /**
   * Closes the input stream, the output stream and the socket in that order, each only when it was
   * set.
   */
  public void finalize() throws IOException
  {
    if (m_bTraceUsers) System.out.println("closing connection of " + m_ClientID + " port " + m_Port);
    m_KeepRunning = false;
    if (null != m_InputStream) m_InputStream.close();
    if (null != m_OutputStream) m_OutputStream.close();
    if (null != m_Socket) m_Socket.close();
  }

  public static String HHInformationHeader()
  {
    return "object      port   client           type                   screen@file  blocks";
  }

  public String listHHInformation()
  {
    // Column widths match HHInformationHeader.
    return pad(m_HashCode, 12) + pad(m_Port, 7) + pad(m_ClientID, 17) + pad(getClass().getSimpleName(), 23)
           + m_FetchScreen + "@" + m_FetchFile + "  " + m_BlocksSent;
  }

  private static String pad(String s, int width)
  {
    StringBuffer sb = new StringBuffer(s);
    // The do-while always adds at least one space, so a value as wide as its column stays apart
    // from the next one. For example, pad("12345", 7) gives "12345  ".
    do sb.append(' '); while (sb.length() < width);
    return sb.toString();
  }

  //////////////////////////////////////
  // one step of the conversation
  //////////////////////////////////////
  public void run(boolean more)
  {
    long now = System.currentTimeMillis();
    // Checked outside the try, before any other state, so a drop needs no I/O.
    if (11 == m_ActionMode)
    {
      System.out.println("object " + m_HashCode + " (" + m_ClientID + " port " + m_Port + ") dropped.");
      m_RunState = 1;
      return;
    }
    try
    {
      if (0 == m_RunState)
      {
        if (m_bTraceUsers) System.out.println("connection from " + m_ClientID + " port " + m_Port + " object " + m_HashCode);
        m_RunState = 3;
        m_SentTime = now;
        m_LastActivity = now;
        // The state is set to 3 before the hook runs, so the hook may end the connection itself.
        if (!startModeAction() && 3 == m_RunState) m_RunState = 2;
      }
      else if (1 == m_ActionMode)
      {
        // The lag is computed once per screen; later steps only compare the clock with it.
        if (0 == m_PlayTime) m_PlayTime = now + screenLag();
        if (now >= m_PlayTime)
        {
          m_PlayTime = 0;
          playScreen();
        }
      }
      else
      {
        waitForResponse(now, more);
      }
    }
    catch (DisconnectException de)
    {
      if (m_bTraceUsers) System.out.println("client " + m_ClientID + " port " + m_Port + " disconnected.");
      // A client disconnect counts as a normal end (1), not a failure (2).
      m_RunState = 1;
    }
    catch (IOException ioe)
    {
      System.out.println("connection of " + m_ClientID + " port " + m_Port + " lost: " + ioe.getMessage());
      m_RunState = 1;
    }
  }

  // the lag of the current screen in ms, after the threshold and the lag percentage
  private long screenLag()
  {
    // The header is matched in upper case, so lag(...) and LAG(...) are both read.
    String sHead = ((String)m_Screen.elementAt(0)).toUpperCase();
    if (-1 == sHead.indexOf("LAG(")) return 0;
    int nLag = intValue(grabValue(sHead, "LAG("));
    // With LAG(*), a random lag from LOW to HIGH inclusive is used. LOW(100) HIGH(300) calls
    // nextInt(201), giving 100..300. max(1, ...) keeps nextInt from throwing when HIGH is below
    // LOW.
    if (sHead.indexOf("LAG(*") > -1)
    {
      int nLow = intValue(grabValue(sHead, "LOW("));
      nLag = nLow + m_Random.nextInt(Math.max(1, intValue(grabValue(sHead, "HIGH(")) - nLow + 1));
    }
    // With a threshold of 250, a lag of 200 gives 0. A lag of 1000 at 50 percent gives 500 ms.
    if (nLag < m_LagThreshold) return 0;
    return (long)nLag * m_LagPercentage / 100;
  }

  // act on the annotations, send the data, then decide what comes next
  private void playScreen() throws IOException, DisconnectException
  {
    // Annotations are collected before sending. Only the first CONTINUE and the first DEFAULT
    // count.
    String sMinimum = null;
    String sContinue = null;
    String sDefault = null;
    boolean bEndNegotiation = false;

    if (m_bTraceScreens) System.out.println("playing " + m_FetchScreen + "@" + m_FetchFile + " to " + m_ClientID + " port " + m_Port);
    m_HostInitiatedSpec = "";
    for (int i = 1; i < m_Screen.size(); i++)
    {
      String sLine = (String)m_Screen.elementAt(i);
      String sUp = sLine.toUpperCase();
      if (sUp.startsWith("[RENEGOTIATE("))
      {
        // The renegotiation result is only traced; playing goes on either way.
        boolean bOk = renegotiateConnection(grabValue(sUp, "RENEGOTIATE("));
        if (m_bTraceLogic) System.out.println("renegotiate " + sLine + (bOk ? " done" : " failed"));
      }
      else if (sUp.startsWith("[ALWAYSREPLY("))
      {
        m_AlwaysReply = sUp.startsWith("[ALWAYSREPLY(ON");
      }
      else if (sUp.startsWith("[HOSTBROADCAST:"))
      {
        // OFF stops broadcasts. The spec is still taken, and the counter restarts.
        m_BroadcastFrequency = (sUp.indexOf("OFF") > -1) ? 0 : intValue(grabValue(sUp, "FREQ("));
        m_BroadcastSpec = specOf(sLine);
        m_BroadcastCount = 0;
      }
      else if (sUp.startsWith("[HOSTINITIATED:"))
      {
        m_HostInitiatedCycle = intValue(grabValue(sUp, "CYCLE("));
        m_HostInitiatedSpec = specOf(sLine);
      }
      else if (sUp.startsWith("[INACTIVITYRELOCATE:"))
      {
        m_InactivityDelay = intValue(grabValue(sUp, "DELAY("));
        // Without a comma there is no spec part, so inactivity ends the connection.
        m_InactivitySpec = (-1 == sUp.indexOf(',')) ? "*DISCONNECT" : specOf(sLine);
      }
      else if (sUp.startsWith("[MINRESPONSE("))
      {
        sMinimum = grabValue(sUp, "MINRESPONSE(");
      }
      else if (sUp.startsWith("[ENDNEGOTIATION"))
      {
        bEndNegotiation = true;
      }
      else if (sUp.startsWith("[CONTINUE") && null == sContinue)
      {
        sContinue = specOf(sLine);
      }
      else if (sUp.startsWith("[DEFAULT") && null == sDefault)
      {
        sDefault = specOf(sLine);
      }
    }

    // The data goes out after the annotations, so renegotiation happens before the screen reaches
    // the client.
    sendScreenData(m_Screen);
    m_BlocksSent++;
    // A broadcast goes through readScreenData(true, ...), which sends it at once and leaves
    // m_Screen unchanged.
    if (m_BroadcastFrequency > 0 && 0 == ++m_BroadcastCount % m_BroadcastFrequency)
    {
      String[] sBroadcast = splitSpec(chooseSpec(m_BroadcastSpec));
      readScreenData(true, false, sBroadcast[1], sBroadcast[0]);
    }
    m_SentTime = System.currentTimeMillis();
    m_LastActivity = m_SentTime;
    m_SkipAutoReply = m_AlwaysReply;

    // Precedence is MINRESPONSE, then ENDNEGOTIATION, then CONTINUE, then waiting for the client.
    // After the minimum read, ending negotiation goes to the init spec; otherwise DEFAULT, else
    // the next screen in the file.
    if (null != sMinimum)
    {
      readMinimumResponse(m_InputStream, m_ClientID, intValue(sMinimum), 200);
      goToSpec(bEndNegotiation ? m_InitSpec : (null != sDefault ? sDefault : ""));
    }
    else if (bEndNegotiation)
    {
      goToSpec(m_InitSpec);
    }
    else if (null != sContinue)
    {
      goToSpec(sContinue);
    }
    else
    {
      // The next screen is left to the client's reply.
      m_ActionMode = 0;
    }
  }

  // send the data lines of a screen in one write
  private void sendScreenData(Vector vScreen) throws IOException
  {
    // Buffered so the whole screen reaches the client in a single write and flush.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    for (int i = 1; i < vScreen.size(); i++)
    {
      String sLine = (String)vScreen.elementAt(i);
      // Dump lines carry a ">" prefix. Only lines that then start with a hex digit are data, so
      // "[" annotations are skipped.
      if (sLine.startsWith(">")) sLine = sLine.substring(1).trim();
      if (sLine.length() > 0 && Character.digit(sLine.charAt(0), 16) > -1)
      {
        os.write(m_Fetcher.convertHexTextToByteArray(sLine));
      }
    }
    m_OutputStream.write(os.toByteArray());
    m_OutputStream.flush();
  }

  private void waitForResponse(long now, boolean more) throws DisconnectException
  {
    // A positive count means bytes arrived. Otherwise the timers below are checked.
    if (readResponse(m_InputStream, m_ClientID, more) > 0)
    {
      m_LastActivity = now;
      int nResult = decompileUserResponse();
      if (1 == nResult && m_SkipAutoReply)
      {
        m_SkipAutoReply = false;
        if (m_bTraceLogic) System.out.println("automatic reply dropped");
        // what came after the reply's IAC EOR in the same read is the response
        int nEnd = 1;
        while (nEnd < m_InputSize && !((byte)0xff == m_InputArray[nEnd - 1] && (byte)0xef == m_InputArray[nEnd])) nEnd++;
        m_InputSize = Math.max(0, m_InputSize - nEnd - 1);
        if (0 == m_InputSize) return;
        System.arraycopy(m_InputArray, nEnd + 1, m_InputArray, 0, m_InputSize);
        nResult = decompileUserResponse();
      }
      // Any other result leaves the screen as it is and keeps waiting.
      if (1 != nResult)
      {
        if (m_bTraceLogic) System.out.println("response passed over (" + nResult + ")");
      }
      else
      {
        // Order of choice: the first rule that holds, then DEFAULT, then the next screen in the
        // file.
        String sSpec = findRuleSpec();
        if (null == sSpec)
        {
          sSpec = annotationSpec("[DEFAULT");
          if (m_bTraceRules) System.out.println("no rule holds, " + (null == sSpec ? "next screen in file" : "default " + sSpec));
        }
        goToSpec(null == sSpec ? "" : sSpec);
      }
    }
    else if (m_HostInitiatedSpec.length() > 0 && now - m_SentTime >= m_HostInitiatedCycle)
    {
      // Measured from the last send, so a reply that leads to a new screen restarts it.
      if (m_bTraceLogic) System.out.println("host initiated " + m_HostInitiatedSpec);
      goToSpec(m_HostInitiatedSpec);
    }
    else if (m_InactivitySpec.length() > 0 && now - m_SentTime >= m_InactivityDelay)
    {
      if (m_bTraceLogic) System.out.println("inactivity relocate " + m_InactivitySpec);
      goToSpec(m_InactivitySpec);
    }
    else if (m_TimeoutMinutes >= 0 && now - m_LastActivity >= m_TimeoutMinutes * 60000L)
    {
      // Measured from the last activity; for example, 10 minutes means 600000 ms.
      System.out.println("no response from " + m_ClientID + " port " + m_Port + " for " + m_TimeoutMinutes + " minutes: dropping the connection.");
      m_RunState = 1;
    }
  }

  // the spec of the first rule that holds, or null
  protected String findRuleSpec()
  {
    // Rules are kept in screen order. Included rules take the place of their INCLUDERULES line.
    Vector vRules = new Vector();
    for (int i = 1; i < m_Screen.size(); i++)
    {
      String sLine = (String)m_Screen.elementAt(i);
      String sUp = sLine.toUpperCase();
      if (sUp.startsWith("[RULE:"))
      {
        vRules.addElement(sLine);
      }
      else if (sUp.startsWith("[INCLUDERULES"))
      {
        // one layer: the included screen's own INCLUDERULES are not followed
        String[] sInclude = splitSpec(specOf(sLine));
        // Only "[RULE:" lines of the included screen are taken; a missing screen adds none.
        Vector vIncluded = m_Fetcher.grabScreen(false, sInclude[1], sInclude[0]);
        for (int j = 1; null != vIncluded && j < vIncluded.size(); j++)
        {
          if (((String)vIncluded.elementAt(j)).toUpperCase().startsWith("[RULE:")) vRules.addElement(vIncluded.elementAt(j));
        }
      }
    }
    for (int i = 0; i < vRules.size(); i++)
    {
      String sRule = (String)vRules.elementAt(i);
      String sUp = sRule.toUpperCase();
      boolean bHolds = true;
      // The conditions lie between "[RULE:" (6 characters) and the first comma outside
      // parentheses, split on '&'. "[RULE:KEY(ENTER)&TEXT(Y),MENU@F]" gives KEY(ENTER) and
      // TEXT(Y). The spec is taken from the unchanged line, so its case is kept.
      String[] sConditions = sUp.substring(6, 6 + specComma(sUp.substring(6))).split("&");
      // All conditions must hold; the loop stops at the first false one.
      for (int j = 0; j < sConditions.length && bHolds; j++)
      {
        bHolds = conditionHolds(sConditions[j]);
      }
      if (m_bTraceRulesAll) System.out.println("rule " + sRule + (bHolds ? " holds" : " does not hold"));
      if (bHolds)
      {
        String sSpec = specOf(sRule);
        // WEIGHANCHOR is applied before DROPANCHOR, so a rule with both goes to the old anchor and
        // then records the current screen.
        if (sUp.indexOf("WEIGHANCHOR(") > -1 && m_Anchor.length() > 0) sSpec = m_Anchor;
        if (sUp.indexOf("DROPANCHOR(") > -1) m_Anchor = m_FetchScreen + "@" + m_FetchFile;
        if (m_bTraceRules) System.out.println("rule " + sRule + " leads to " + sSpec);
        return sSpec;
      }
    }
    return null;
  }

  // one test of a rule with its qualifiers; the text is upper case
  private boolean conditionHolds(String sCondition)
  {
    // The screen width defaults to 80 columns when SCR(...) is not given.
    int nWidth = (sCondition.indexOf("SCR(") > -1) ? intValue(grabValue(sCondition, "SCR(")) : 80;
    boolean bRow = sCondition.indexOf("ROW(") > -1;
    boolean bColumn = sCondition.indexOf("COL(") > -1;
    int nRow = intValue(grabValue(sCondition, "ROW("));
    int nColumn = intValue(grabValue(sCondition, "COL("));
    // MAINFRAME and ASERIES positions are buffer addresses; other host types give row and column.
    boolean bAddress = (MAINFRAME == m_HostType || ASERIES == m_HostType);

    // The AID name is compared ignoring case, and the cursor is checked only for the ROW/COL
    // qualifiers present.
    if (sCondition.indexOf("KEY(") > -1)
    {
      int[] nCursor = rowColumn(bAddress, m_CursorPosition, m_CursorRow, m_CursorColumn, nWidth);
      return interpretAidByte(m_ResponseAID).equalsIgnoreCase(grabValue(sCondition, "KEY("))
             && (!bRow || nCursor[0] == nRow) && (!bColumn || nCursor[1] == nColumn);
    }
    // 0 means TEXT (prefix), 1 means TEXTX (exact), 2 means TEXTS (contained), and -1 means no
    // text test. TEXT(AB) holds for the field "ABC", TEXTX(AB) does not.
    int nTest = (sCondition.indexOf("TEXTX(") > -1) ? 1 : (sCondition.indexOf("TEXTS(") > -1) ? 2 : (sCondition.indexOf("TEXT(") > -1) ? 0 : -1;
    if (nTest > -1)
    {
      String sText = grabValue(sCondition, (1 == nTest) ? "TEXTX(" : (2 == nTest) ? "TEXTS(" : "TEXT(");
      for (int i = 0; i < m_ResponseFields.size(); i++)
      {
        ResponseField f = (ResponseField)m_ResponseFields.elementAt(i);
        int[] nPlace = rowColumn(bAddress, f.m_Position, f.m_Row, f.m_Column, nWidth);
        String sField = f.m_Text.toUpperCase();
        // Fields outside the given row or column are skipped. The test holds if any remaining
        // field matches.
        if ((bRow && nPlace[0] != nRow) || (bColumn && nPlace[1] != nColumn)) continue;
        if ((0 == nTest && sField.startsWith(sText)) || (1 == nTest && sField.equals(sText)) || (2 == nTest && sField.indexOf(sText) > -1)) return true;
      }
      return false;
    }
    boolean bOffset = sCondition.indexOf("OFFSET(") > -1;
    int nOffset = intValue(grabValue(sCondition, "OFFSET("));
    if (sCondition.indexOf("PROGRAM(") > -1)
    {
      return m_Program.trim().equalsIgnoreCase(grabValue(sCondition, "PROGRAM("));
    }
    // The value is a list of hex bytes separated by spaces; any token that is not two hex digits
    // matches any byte. "F1 ?? F3" matches F1, anything, F3. With OFFSET only that one position is
    // tried.
    if (sCondition.indexOf("PAYLOADX(") > -1)
    {
      String[] sBytes = grabValue(sCondition, "PAYLOADX(").trim().split("\\s+");
      for (int nAt = m_PayloadOffset + nOffset; nAt + sBytes.length <= m_InputSize; nAt++)
      {
        boolean bMatch = true;
        for (int k = 0; k < sBytes.length && bMatch; k++)
        {
          bMatch = 2 != sBytes[k].length() || -1 == Character.digit(sBytes[k].charAt(0), 16) || -1 == Character.digit(sBytes[k].charAt(1), 16)
                   || (byte)Integer.parseInt(sBytes[k], 16) == m_InputArray[nAt + k];
        }
        if (bMatch) return true;
        if (bOffset) break;
      }
      return false;
    }
    if (sCondition.indexOf("PAYLOAD(") > -1)
    {
      String sText = grabValue(sCondition, "PAYLOAD(");
      // With OFFSET the text must start there; otherwise it may appear anywhere in the payload.
      return bOffset ? m_Payload.startsWith(sText, nOffset) : m_Payload.indexOf(sText) > -1;
    }
    // DROPANCHOR() or WEIGHANCHOR() alone
    return sCondition.indexOf("ANCHOR(") > -1;
  }

  // row [0] and column [1] from 1; a buffer address counts in rows of width columns
  private static int[] rowColumn(boolean bAddress, int position, int row, int column, int width)
  {
    // For a width of 80, address 165 gives row 165/80+1 = 3 and column 165%80+1 = 6.
    return bAddress ? new int[] { position / width + 1, position % width + 1 } : new int[] { row, column };
  }

  // the response in the rule language, for the groomer's suggestions
  public String renderRuleString(boolean bAddress)
  {
    // Uses a fixed width of 80 when turning buffer addresses into row and column.
    String sRule = "KEY(" + interpretAidByte(m_ResponseAID) + ")";
    for (int i = 0; i < m_ResponseFields.size(); i++)
    {
      ResponseField f = (ResponseField)m_ResponseFields.elementAt(i);
      int[] nPlace = rowColumn(bAddress, f.m_Position, f.m_Row, f.m_Column, 80);
      sRule += "&TEXT(" + f.m_Text + ")ROW(" + nPlace[0] + ")COL(" + nPlace[1] + ")";
    }
    return sRule;
  }

  //////////////////////////////////////
  // screens and specs
  //////////////////////////////////////

  // read a screen: it becomes the current screen, or, for a broadcast, its data is sent at once
  protected boolean readScreenData(boolean bBroadcast, boolean bResetPath, String file, String screen)
  {
    // A usable screen needs the header plus at least one more line.
    Vector vScreen = m_Fetcher.grabScreen(bResetPath, file, screen);
    if (null == vScreen || vScreen.size() < 2)
    {
      System.out.println("screen " + screen + "@" + file + " is missing or empty.");
      return false;
    }
    if (bBroadcast)
    {
      try
      {
        sendScreenData(vScreen);
      }
      catch (IOException ioe)
      {
        System.out.println("unable to send broadcast " + screen + "@" + file + ": " + ioe.getMessage());
        return false;
      }
      return true;
    }
    // Only a non-broadcast read replaces the current screen and its place in the file.
    m_Screen = vScreen;
    m_NextScreenInFile = m_Fetcher.m_NextScreenInFile;
    m_FetchFile = file;
    m_FetchScreen = screen;
    if (m_bTraceScreens) System.out.println("screen " + screen + "@" + file + " : " + vScreen);
    return true;
  }

  // make the screen of this spec ("" = the next one in the file) the one to play
  protected void goToSpec(String spec)
  {
    // "" follows the file order. For example, after MENU@F with m_NextScreenInFile "HELP", it
    // plays HELP.
    if (0 == spec.length())
    {
      if (0 == m_NextScreenInFile.length())
      {
        System.out.println("no screen follows " + m_FetchScreen + "@" + m_FetchFile + ": dropping " + m_ClientID + " port " + m_Port + ".");
        m_RunState = 1;
        return;
      }
      spec = m_NextScreenInFile;
    }
    if (!setFetchSpec(spec))
    {
      if (m_bTraceUsers || m_bTraceLogic) System.out.println("*DISCONNECT: dropping " + m_ClientID + " port " + m_Port + ".");
      m_RunState = 1;
    }
    else if (readScreenData(false, true, m_FetchFile, m_FetchScreen))
    {
      m_ActionMode = 1;
      m_PlayTime = 0;
    }
    else
    {
      // A screen that cannot be read fails the connection (2) rather than ending it normally.
      m_RunState = 2;
    }
  }

  // take screen and file from a spec; false when it says *DISCONNECT
  protected boolean setFetchSpec(String spec)
  {
    // *DISCONNECT is recognised in either the screen part or the file part of the chosen spec.
    String[] sPart = splitSpec(chooseSpec(spec));
    if (sPart[0].toUpperCase().startsWith("*DISCONNECT") || sPart[1].toUpperCase().startsWith("*DISCONNECT")) return false;
    m_FetchScreen = sPart[0];
    m_FetchFile = sPart[1];
    return true;
  }

  // screen [0] and file [1] of a spec; no file means the current one
  protected String[] splitSpec(String spec)
  {
    int nAt = spec.indexOf('@');
    // "MENU @ APP.TRC" gives MENU and APP.TRC, while "MENU" alone keeps the current file.
    return (nAt > -1) ? new String[] { spec.substring(0, nAt).trim(), spec.substring(nAt + 1).trim() }
                      : new String[] { spec.trim(), m_FetchFile };
  }

  // freq(a)S1@f1,freq(b)S2@f2,... picks one at random, weighted by a, b ...
  protected static String chooseSpec(String spec)
  {
    // For "freq(1)A@f,freq(3)B@f" the total is 4 and the pick is 0..3. A pick of 0 goes below 0 at
    // A; picks 1..3 land on B, so B comes up three times in four. The last choice is taken when
    // the counts run out.
    if (!spec.trim().toUpperCase().startsWith("FREQ(")) return spec;
    String[] sChoices = spec.split(",");
    int nTotal = 0;
    for (int i = 0; i < sChoices.length; i++) nTotal += intValue(grabValue(sChoices[i], "FREQ("));
    int nPick = m_Random.nextInt(Math.max(1, nTotal));
    for (int i = 0; i < sChoices.length; i++)
    {
      nPick -= intValue(grabValue(sChoices[i], "FREQ("));
      if (nPick < 0 || i == sChoices.length - 1) return sChoices[i].substring(sChoices[i].indexOf(')') + 1).trim();
    }
    return spec;
  }

  // the spec of the first annotation starting with this text, or null
  protected String annotationSpec(String start)
  {
    for (int i = 1; i < m_Screen.size(); i++)
    {
      String sLine = (String)m_Screen.elementAt(i);
      if (sLine.toUpperCase().startsWith(start)) return specOf(sLine);
    }
    return null;
  }

  // what follows the first comma outside parentheses, up to the closing bracket
  protected static String specOf(String annotation)
  {
    // "[CONTINUE,NEXT@F]" gives "NEXT@F". A comma inside parentheses, as in KEY(A,B), is passed
    // over, and a line without a comma gives "".
    int nComma = specComma(annotation);
    if (nComma >= annotation.length()) return "";
    int nEnd = annotation.lastIndexOf(']');
    return annotation.substring(nComma + 1, (nEnd > nComma) ? nEnd : annotation.length()).trim();
  }

  private static int specComma(String s)
  {
    // The depth counts open parentheses, so only a comma at the top level ends the conditions.
    int nDepth = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ('(' == c) nDepth++;
      else if (')' == c) nDepth--;
      else if (',' == c && nDepth <= 0) return i;
    }
    return s.length();
  }

  // the text between key (case ignored) and the next ')', or ""
  protected static String grabValue(String s, String key)
  {
    // The key is found ignoring case, but the value keeps its case. Without ')' the rest of the
    // string is returned; for example, ("lag(500) x", "LAG(") gives "500".
    int nStart = s.toUpperCase().indexOf(key.toUpperCase());
    if (-1 == nStart) return "";
    nStart += key.length();
    int nEnd = s.indexOf(')', nStart);
    return (nEnd > -1) ? s.substring(nStart, nEnd) : s.substring(nStart);
  }

  protected static int intValue(String s)
  {
    try
    {
      // Empty or non-numeric text gives 0, so a missing qualifier reads as 0.
      return Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
