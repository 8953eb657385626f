/*
 * Runs one trace through two stages. A TraceAnalyzer reads the input file and collects analysis
 * and negotiation data, and then a TraceEncoder writes the output file from that data, set up
 * according to the connection type the analyzer reports. The five-argument processTrace stores the
 * settings in fields before the no-argument one runs, and the block prefix must be set beforehand
 * through setBlockPrefix. The getters delegate to the analyzer that processTrace creates.
 */
package com.meldavex.traceplayer;

import java.util.Vector;

public class TraceProcessor 
{
	private String 			m_InputFile = "";
	private String			m_OutputFile = "";
	private String			m_TraceParameters = "";
	private String			m_HostType = "";
	private boolean			m_TrimLag = false;
	private String			m_BlockPrefix = "";

	private TraceAnalyzer	m_TraceAnalyzer = null;
	private TraceEncoder	m_TraceEncoder = null;

	public TraceProcessor()
	{
		m_InputFile = "";
		m_OutputFile = "";
		m_TraceParameters = "";
		m_HostType = "";
		m_TrimLag = false;
	}

	/**
	 * Stores the settings so processTrace() can run directly; the block prefix stays empty unless
	 * it is set.
	 */
	public TraceProcessor( String inputFile, String outputFile, String traceParams, String hostType, boolean trimLag )
	{
		m_InputFile = inputFile;
		m_OutputFile = outputFile;
		m_TraceParameters = traceParams;
		m_HostType = hostType;
		m_TrimLag = trimLag;
	}

	public boolean processTrace( String inputFile, String outputFile, String traceParams, String hostType, boolean trimLag )
	{
		boolean returnValue = false;

		m_InputFile = inputFile;
		m_OutputFile = outputFile;
		m_TraceParameters = traceParams;
		m_HostType = hostType;
		m_TrimLag = trimLag;

		returnValue = processTrace();

		return returnValue;
	}
	
	public void setBlockPrefix( String blockPrefix )
	{
		m_BlockPrefix =  blockPrefix;
	}

	/**
	 * Valid only after processTrace has created the analyzer; before that the field is null and
	 * this throws NullPointerException.
	 */
	public int getConnectionType()
	{
		return m_TraceAnalyzer.getConnectionType();
	}
	
	protected String getFirstNegotiationName()
	{
		return m_TraceAnalyzer.getFirstNegotiationName();
	}

	protected String getFirstBlockName()
	{
		// For example, prefix "XYZ" with analyzer block name "BLOCK1" gives "XYZBLOCK1".
		return m_BlockPrefix + m_TraceAnalyzer.getFirstBlockName();
	}

	public boolean processTrace()
	{
		boolean 	noErrorsRecorded = true;
		Vector   	analysisVector = null;
		Vector  	negotiationVector = null;

		m_TraceAnalyzer = new TraceAnalyzer( m_InputFile, m_TraceParameters, m_HostType );

		// If analysis fails, no encoder is built and false is returned.
		if (true == m_TraceAnalyzer.analyzeTrace())
		{
			analysisVector = m_TraceAnalyzer.getAnalysis();
			negotiationVector = m_TraceAnalyzer.getNegotiation();

			// some connection types are encoded without analysis and/or negotiation data
			switch( m_TraceAnalyzer.getConnectionType() )
			{
				case IOStreamHandler.VT: 
				{
					analysisVector = new Vector();
					negotiationVector = new Vector();
					break;
				}

				case IOStreamHandler.CICS: 
				{
					analysisVector = new Vector();
					break;
				}
			}

			m_TraceEncoder = new TraceEncoder( m_InputFile, m_OutputFile, m_TraceParameters, analysisVector, negotiationVector, m_TrimLag );

			switch( m_TraceAnalyzer.getConnectionType() )
			{
				case IOStreamHandler.MAINFRAME: 
				case IOStreamHandler.AS400:
				case IOStreamHandler.ASERIES:
				case IOStreamHandler.VT:
				{
					m_TraceEncoder.setBlockPrefix(m_BlockPrefix);
					m_TraceEncoder.setConnectionType(m_TraceAnalyzer.getConnectionType());
					m_TraceEncoder.setFirstNegotiationName(m_TraceAnalyzer.getFirstNegotiationName());
					m_TraceEncoder.setFirstBlockName(getFirstBlockName());
					noErrorsRecorded = m_TraceEncoder.encodeTrace();
					break;
				}
				// CICS output gets no prefix and no negotiation name, and it uses the analyzer's
				// unprefixed block name. A connection type in neither group creates the encoder
				// but returns true without encoding.
				case IOStreamHandler.CICS:
				{
					m_TraceEncoder.setConnectionType(m_TraceAnalyzer.getConnectionType());
					m_TraceEncoder.setBlockPrefix("");
					m_TraceEncoder.setFirstNegotiationName("");
					m_TraceEncoder.setFirstBlockName(m_TraceAnalyzer.getFirstBlockName());
					noErrorsRecorded = m_TraceEncoder.encodeTrace();
					break;
				}
			}
		}
		else
		{
			noErrorsRecorded = false;
		}
		
		return noErrorsRecorded;
	}
}
