package com.meldavex.traceplayer;

/**
 * Per-line marks for a trace line, written out as one text line by stringValue.
 */
public class Annotation
{
   protected int    m_LineNumber; // line number from trc file
   protected String m_Label; // context label from tnd file
   protected boolean  m_BeginBlock; // first line of a context
   protected boolean m_EndBlock;   // last line of a context
   protected boolean   m_RealEnd; // last line of a context that is followed by another context
   protected boolean m_ContinuePoint; // first line of this context is same as last line of if m_context					
   protected boolean m_ResponsePoint;       // is this a user entry point?
   protected boolean m_AutoResponsePoint;    // does this responsepoint auto-return to AS400
   
   /**
    * The rules-only constructor stores 99 here.
    */
   protected int    m_ConnectionMode; // one of TN or TN3270 or None

   protected String m_ReplyLine; // what to reply
   protected String m_NegotiateLine; // what to put into the negotiate file
   protected String m_RuleLine;  // all of the rules in one string


   
   public Annotation(int line, boolean beginBlock, boolean endBlock, boolean realEnd, boolean responsePoint, int connectionMode, boolean autoresponsepoint)
   {                  
      m_LineNumber = line;
      m_Label = "";
      m_BeginBlock = beginBlock;
      m_EndBlock = endBlock;
      m_RealEnd = realEnd;
      m_ResponsePoint = responsePoint;
      m_AutoResponsePoint = autoresponsepoint;
      m_ConnectionMode = connectionMode;
      m_ContinuePoint = false;

      
      // Null strings print as empty in stringValue.
      m_NegotiateLine = null; 
      m_ReplyLine = null;
      m_RuleLine = null;
   } 

   /**
    * Rule-only annotation. Reply and negotiate lines are empty strings rather than null.
    */
   public Annotation(int line, String rules)
   {
      m_LineNumber = line;
      m_Label = "";
      m_BeginBlock = false;
      m_EndBlock = false;
      m_RealEnd = false;
      m_ResponsePoint = false;
      m_AutoResponsePoint = false;
      m_ConnectionMode = 99;
      m_ContinuePoint = false;
      m_ReplyLine = "";
      m_RuleLine = rules;
      m_NegotiateLine = "";
   }
    
   public Annotation(int line, String label, boolean beginBlock, boolean endBlock, boolean realEnd, boolean responsePoint, boolean autoresponsePoint, int connectionMode, String negotiateline, String replystring)
   {
      m_LineNumber = line;
      m_Label = label;
      m_BeginBlock = beginBlock;
      m_EndBlock = endBlock;
      m_RealEnd = realEnd;
      m_ResponsePoint = responsePoint;
      m_AutoResponsePoint = autoresponsePoint;
      m_ConnectionMode = connectionMode;
      m_ContinuePoint = false;

      m_ReplyLine = replystring;
      m_RuleLine = null;
      m_NegotiateLine = negotiateline;
   }
   
   /**
    * Every flag prints either a fixed word or the same number of blanks, so columns line up across
    * lines. An empty label prints as nine spaces. m_Label must not be null, since length() is
    * called on it.
    */
   public String stringValue()
   {
      String s =
         "v1.0 : line \t"
            + m_LineNumber
            + "\t"
            + (m_Label.length() > 0 ? m_Label : "         ")
            + (m_BeginBlock ? " begin   " : "         ")
            + (m_EndBlock ? " end     " : "         ")
            + (m_RealEnd ? " realend " : "         ")
            + (m_ResponsePoint ? " response" : "         ")
            + (m_AutoResponsePoint ? " autoresponse" : "             ")
            + (m_ContinuePoint ? " continue" : "         ")
            + "["
            + m_ConnectionMode
            + "]"
            + "<"+(null == m_NegotiateLine ? "" : m_NegotiateLine)+">"
            + "<"+(null == m_ReplyLine ? "" : m_ReplyLine)+">"
            + "<"+(null == m_RuleLine ? "" : m_RuleLine)+">";
      return s;
   }
   
   


}
