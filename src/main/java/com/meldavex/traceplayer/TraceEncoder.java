/*
 * Rewrites a recorded trace file into a groomed one. The output starts with a header giving the
 * grooming time and connection type. For VT connections the rest is handed to VTTraceEncoder.
 * Otherwise any negotiation rules are written, followed by a line-by-line copy of the input in
 * which annotations insert continue, rule, negotiate and reply lines and rename block headers. The
 * setters for block prefix, connection type and first names feed the header and rewriting, so they
 * take effect only if called before encodeTrace. Annotations are consumed in list order against a
 * running line counter; an entry whose line number has already passed fires on the next line read.
 */
package com.meldavex.traceplayer;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class TraceEncoder
{


	protected TraceReader		m_TraceReader;
	protected String 			m_InputFile;

	protected Vector 			m_AnnotationList;
	protected Vector			m_NegotiationList;

	protected TraceWriter 		m_TraceWriter;
	protected String 			m_OutputFile;

	protected String			m_TraceParameters;
	protected boolean			m_bTrimmingLag;
	protected String			m_BlockPrefix;
	protected int				m_ConnectionType;
	protected String 			m_FirstNegotiationName;
	protected String 			m_FirstBlockName;


	/**
	 * Every field is cleared first and then the inputs are set, so prefix, type and first names
	 * start empty or zero.
	 */
	public TraceEncoder (String InputFile, String OutputFile, String TraceParameters, Vector AnnotationList, Vector NegotiationList, boolean LagTrim)
	{

		m_TraceReader = null;
		m_InputFile = null;

		m_AnnotationList = null;
		m_NegotiationList = null;

		m_TraceWriter = null;
		m_OutputFile = null;

		m_TraceParameters = "";
		m_BlockPrefix = "";
		m_ConnectionType = 0;
		m_FirstNegotiationName = "";
		m_FirstBlockName = "";

		m_InputFile = InputFile;
		m_OutputFile = OutputFile;
		m_TraceParameters = TraceParameters;

		m_AnnotationList = AnnotationList;
		m_NegotiationList = NegotiationList;
		m_bTrimmingLag = LagTrim;
	}


	/**
	 * Replaces the inputs kept from the constructor and runs the same encoding.
	 */
	public boolean encodeTrace (String InputFile, String OutputFile, String TraceParameters, Vector AnnotationList, Vector NegotiationList, boolean LagTrim)
	{

		m_InputFile = InputFile;
		m_OutputFile = OutputFile;
		m_TraceParameters = TraceParameters;

		m_AnnotationList = AnnotationList;
		m_NegotiationList = NegotiationList;
		m_bTrimmingLag = LagTrim;
		return encodeTrace ();
	}


	public void setBlockPrefix (String BlockPrefix)
	{
		m_BlockPrefix = BlockPrefix;
	}


	public void setConnectionType (int ConnectionType)
	{
		m_ConnectionType = ConnectionType;
	}

	public void setFirstNegotiationName (String FirstNegotiationName)
	{
		m_FirstNegotiationName = FirstNegotiationName;
	}

	public void setFirstBlockName (String FirstBlockName)
	{
		m_FirstBlockName = FirstBlockName;
	}


	public boolean encodeTrace ()
	{


		boolean result = true;
		String connectionname = "";
		// Counts input lines from 1 and is compared with each annotation's m_LineNumber.
		int currentline = 1;
		int currentannotationnumber = 0;
		int currentannotationindex = 0;
		int numberofannotations = m_AnnotationList.size ();
		Annotation currentannotation = null;
		String linedata = "";
		int typelen = 0;

		m_TraceReader = new TraceReader (m_InputFile);
		// If the input cannot be opened, no output is created. If the output cannot be opened, the
		// input is closed before returning false.
		if (!m_TraceReader.openFile ())
		{
			return false;
		}
		m_TraceWriter = new TraceWriter (m_OutputFile);
		if (!m_TraceWriter.openFile ())
		{
			m_TraceReader.closeFile ();
			return false;
		}


		DateFormat dateformat = DateFormat.getDateTimeInstance (DateFormat.FULL, DateFormat.FULL);

		m_TraceWriter.writeLine (":::::::::::::::::::::::::");
		linedata = ":: TRACE GROOMED ON " + dateformat.format (new Date());
		m_TraceWriter.writeLine (linedata);

		// A type not listed leaves connectionname empty, so the header reads "Type()".
		switch (m_ConnectionType)
		{
			case IOStreamHandler.MAINFRAME	: { connectionname = "MAINFRAME"; break; }
			case IOStreamHandler.AS400	: { connectionname = "AS400"; break; }
			case IOStreamHandler.U2200	: { connectionname = "U2200"; break; }
			case IOStreamHandler.ASERIES	: { connectionname = "ASERIES"; break; }
			case IOStreamHandler.VT	: { connectionname = "VT"; break; }
			case IOStreamHandler.CICS	: { connectionname = "CICS"; break; }
			case IOStreamHandler.IMS	: { connectionname = "IMS"; break; }
		}

		linedata = ":: Type(" + connectionname + ")" +
								"Negotiate(" + m_FirstNegotiationName + ")" +
								"Initial(" + m_FirstBlockName + ")";
		m_TraceWriter.writeLine (linedata);
		m_TraceWriter.writeLine (":::::::::::::::::::::::::");
		m_TraceWriter.writeLine ("");


		// For VT, the open reader and writer, with the header already written, go to
		// VTTraceEncoder and its result is returned directly, so the closing steps at the end of
		// this method do not run on this path.
		if (m_ConnectionType == IOStreamHandler.VT)
		{	// ok, let's make this work with our separate VT automation

			VTTraceEncoder vtenc = new VTTraceEncoder (m_TraceReader, m_TraceWriter);
			vtenc.setBlockPrefix (m_BlockPrefix);
			vtenc.setTrimLag (m_bTrimmingLag);
			return vtenc.encodeTrace();

		}

		try
		{

			// it's a terminal type, ready to read the trace and process annotations

			/* accept any negotiation rules and set up negotiation blocks with replies */

			if (null != m_NegotiationList)
			{
				// Each negotiation rule is written once before any trace line, followed by its
				// reply when that is non-empty; the section ends with a blank line and a
				// separator.
				for (int i = 0; i < m_NegotiationList.size(); i++)
				{
					currentannotation = (Annotation)(m_NegotiationList.elementAt (i));
					m_TraceWriter.writeLine (currentannotation.m_RuleLine);
					if (currentannotation.m_ReplyLine.length () > 0)
					{
						m_TraceWriter.writeLine (currentannotation.m_ReplyLine);
					}
				}
				m_TraceWriter.writeLine ("");
				m_TraceWriter.writeLine ("=========================");
			}


			// Only the first annotation is loaded here; each later one is loaded after the
			// previous one is used.
			if (numberofannotations > 0)
			{
				currentannotation = (Annotation)(m_AnnotationList.elementAt (currentannotationindex++));
				currentannotationnumber = currentannotation.m_LineNumber;
			}

			linedata = m_TraceReader.nextLine ();

			while (linedata !=  null)
			{

				if (null != currentannotation)
				{

					if (currentline++ < currentannotationnumber)
					{

						// write the trace data and continue
						m_TraceWriter.writeLine (linedata);

					}
					else
					{


						// line at annotation point
						if ((true == currentannotation.m_ContinuePoint) && (true == currentannotation.m_RealEnd))
						{
							m_TraceWriter.writeLine ("[CONTINUE]");
						}

						if ((true == currentannotation.m_RealEnd) && (null != currentannotation.m_RuleLine))
						{
							if (m_BlockPrefix.length () > 0)
							{

								// insert the block prefix after the last comma of the rule
								int iend = currentannotation.m_RuleLine.lastIndexOf (',') + 1;
								String rule = currentannotation.m_RuleLine.substring (0, iend) + m_BlockPrefix +
													currentannotation.m_RuleLine.substring (iend);
								m_TraceWriter.writeLine (rule);
							}
							else
							{
								// don't monkey with the 'rule' simply write it
								m_TraceWriter.writeLine (currentannotation.m_RuleLine);
							}
						}

						if (currentannotation.m_BeginBlock)
						{
							// prefix the block name; when trimming, drop everything from the first comma
							linedata = "[" + m_BlockPrefix + linedata.substring (1);
							// Example with prefix "X": "[B1,120]" becomes "[XB1,120]", and "[XB1]"
							// when trimming lag. A header with no comma makes substring throw, and
							// the catch below turns that into a false result.
							if (m_bTrimmingLag)
							{

								typelen = linedata.indexOf (",");
								linedata = linedata.substring (0, typelen) + "]";
								m_TraceWriter.writeLine (linedata);

							}
							else
							{
								// go ahead and add the prefix to the data being plotted in the trace
								m_TraceWriter.writeLine (linedata);
							}

						}
						else
						{
							m_TraceWriter.writeLine (linedata);
						}


						if (currentannotation.m_BeginBlock)
						{
							// Negotiate and reply lines follow the block header only for
							// annotations that begin a block.
							if ((null != currentannotation.m_NegotiateLine) && (currentannotation.m_NegotiateLine.length () > 0))
							{
								m_TraceWriter.writeLine (currentannotation.m_NegotiateLine);
							}
							if ((null != currentannotation.m_ReplyLine) && (currentannotation.m_ReplyLine.length () > 0))
							{
								m_TraceWriter.writeLine (currentannotation.m_ReplyLine);
							}
						}

						// get rid of the annotation we just used.
						if (currentannotationindex < numberofannotations)
						{

							currentannotation = (Annotation)(m_AnnotationList.elementAt (currentannotationindex++));
							currentannotationnumber = currentannotation.m_LineNumber;

						}
						else
						{
							currentannotation = null;
						}

					}

				} // null != current annotation
				else
				{
					// so no more annotations, merely write the line.
					m_TraceWriter.writeLine (linedata);
				}

				linedata = m_TraceReader.nextLine ();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the copy; both files are still closed and false is returned.
			System.out.println ("some exception in encodeTrace ");
			e.printStackTrace ();
			result = false;
		}

		m_TraceReader.closeFile ();
		m_TraceWriter.closeFile ();
		return result;
	}


}
