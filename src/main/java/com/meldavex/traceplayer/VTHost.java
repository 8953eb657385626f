package com.meldavex.traceplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Host handler for VT (character mode telnet) sessions.  There is no negotiation in code:
 * the NEGOTIATE screens of the VT trace do it.  The user types a byte at a time; the bytes
 * collect until they equal the bytes of a screen's
 *    [VTRULE:userInputBytes(tokens)echoInput(true|false),spec]
 * (that rule's spec is next) or no rule can match them any more (DEFAULT, else the next
 * screen in the file).  A token 0xNN is one byte, any other token its characters.
 * A NUL or LF right after a CR is ignored on both sides.
 */
public class VTHost extends HostHandler
{
  private ByteArrayOutputStream m_Typed = new ByteArrayOutputStream();  // bytes typed at this screen
  private boolean m_LastWasCR = false;
  private String m_RuleSpec = null;                                     // spec of the rule that matched

  public VTHost()
  {
    m_HostType = VT;
  }

  protected boolean startModeAction()
  {
    if (readScreenData(false, true, m_FetchFile, m_FetchScreen))
    {
      m_ActionMode = 1;
      return true;
    }
    m_RunState = 2;
    return false;
  }

  protected String interpretAidByte(byte aid)
  {
    return "?";
  }

  // collect the typed bytes; 1 once a rule matched them or none can
  protected int decompileUserResponse()
  {
    for (int i = 0; i < m_InputSize; i++)
    {
      byte b = m_InputArray[i];
      boolean bIgnore = m_LastWasCR && (0 == b || '\n' == b);
      m_LastWasCR = ('\r' == b);
      if (bIgnore) continue;
      m_Typed.write(b);
      byte[] typed = m_Typed.toByteArray();

      boolean bCanMatch = false;
      boolean bEcho = false;
      String sMatched = null;
      for (int j = 1; j < m_Screen.size(); j++)
      {
        String sLine = (String)m_Screen.elementAt(j);
        String sUp = sLine.toUpperCase();
        if (!sUp.startsWith("[VTRULE:")) continue;
        byte[] rule = ruleBytes(grabValue(sLine, "USERINPUTBYTES("));
        if (rule.length < typed.length) continue;
        boolean bPrefix = true;
        for (int k = 0; k < typed.length && bPrefix; k++) bPrefix = (rule[k] == typed[k]);
        if (!bPrefix) continue;
        bCanMatch = true;
        bEcho = bEcho || sUp.indexOf("ECHOINPUT(TRUE") > -1;
        if (rule.length == typed.length && null == sMatched) sMatched = specOf(sLine);
      }
      if (bEcho)
      {
        try
        {
          m_OutputStream.write(b);
          m_OutputStream.flush();
        }
        catch (IOException ioe)
        {
          System.out.println("unable to echo to " + m_ClientID + ": " + ioe.getMessage());
        }
      }
      if (null != sMatched || !bCanMatch)
      {
        if (m_bTraceRules) System.out.println("VT input " + m_Typed.toString() + (null != sMatched ? " matches, next " + sMatched : " matches no rule"));
        m_RuleSpec = sMatched;
        m_Typed.reset();
        return 1;
      }
    }
    return 0;
  }

  protected String findRuleSpec()
  {
    return m_RuleSpec;
  }

  // the bytes of the rule's tokens, without a NUL or LF after a CR
  private static byte[] ruleBytes(String tokens)
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    StringTokenizer st = new StringTokenizer(tokens);
    while (st.hasMoreTokens())
    {
      String sToken = st.nextToken();
      if (4 == sToken.length() && sToken.toUpperCase().startsWith("0X")
          && Character.digit(sToken.charAt(2), 16) > -1 && Character.digit(sToken.charAt(3), 16) > -1)
      {
        os.write(Integer.parseInt(sToken.substring(2), 16));
      }
      else
      {
        for (int i = 0; i < sToken.length(); i++) os.write(sToken.charAt(i));
      }
    }
    byte[] raw = os.toByteArray();
    os.reset();
    for (int i = 0; i < raw.length; i++)
    {
      if (i > 0 && '\r' == raw[i - 1] && (0 == raw[i] || '\n' == raw[i])) continue;
      os.write(raw[i]);
    }
    return os.toByteArray();
  }

  protected boolean renegotiateConnection(String line)
  {
    return true;
  }
}
