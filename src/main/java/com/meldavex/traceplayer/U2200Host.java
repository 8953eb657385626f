package com.meldavex.traceplayer;

/**
 * Host handler for Unisys 2200 (UTS) terminals.  There is no telnet negotiation in code: the
 * -U2200NEGOTIATE screen, when one is given, else the -U2200INIT screen is sent at once.
 *
 * A client message, as this class reads it:
 *    byte 0          the key: 0x0D ENTER, 0x07 MSGW, 0x81 - 0x96 PF1 - PF22
 *    bytes 1, 2      cursor row and column, from 1
 *    then per field  0x11, the row and column (from 1) where the field starts, the field's text in ASCII
 */
public class U2200Host extends HostHandler
{
  public U2200Host()
  {
    m_HostType = U2200;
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
    int nKey = aid & 0xff;
    if (0x0d == nKey) return "ENTER";
    if (0x07 == nKey) return "MSGW";
    if (nKey > 0x80 && nKey <= 0x96) return "PF" + (nKey - 0x80);
    return "?";
  }

  protected int decompileUserResponse()
  {
    if (m_InputSize < 3) return 0;
    m_ResponseAID = m_InputArray[0];
    m_CursorRow = m_InputArray[1];
    m_CursorColumn = m_InputArray[2];
    m_ResponseFields.clear();

    ResponseField field = null;
    for (int i = 3; i < m_InputSize; i++)
    {
      if (0x11 == m_InputArray[i] && i + 2 < m_InputSize)
      {
        field = new ResponseField("", m_InputArray[i + 1], m_InputArray[i + 2]);
        m_ResponseFields.addElement(field);
        i += 2;
      }
      else if (null != field)
      {
        field.m_Text += (char)(m_InputArray[i] & 0xff);
      }
    }
    if (m_bTraceInputs) System.out.println("U2200 key " + interpretAidByte(m_ResponseAID) + " cursor (" + m_CursorRow + ")(" + m_CursorColumn + ") " + m_ResponseFields.size() + " fields");
    return 1;
  }

  protected boolean renegotiateConnection(String line)
  {
    return true;
  }
}
