/*
 * Writes trace text to one file named at construction. openFile creates the file through
 * FileWriter and reports by its result whether writing can go ahead. writeString and writeLine
 * append text and flush it. closeFile closes the file and clears the writer.
 */
package com.meldavex.traceplayer;

import java.io.FileWriter;
import java.io.IOException;

public class TraceWriter 
{
	String		m_FileName = "";
	FileWriter	m_LineWriter = null;
	
	public TraceWriter( String outputName )
	{
		m_FileName = outputName;
	}
	
	public boolean openFile()
	{
		// Stays false unless the FileWriter was created, so a failed open is reported and returns
		// false.
		boolean noErrorsRecorded = false;
		
		try
		{
			m_LineWriter = new FileWriter( m_FileName );
			noErrorsRecorded = true;
		} 
		catch( IOException e )
		{
			System.out.println( "unable to open file [" + m_FileName + "] " + e.getMessage() );
		}
		
		return noErrorsRecorded;
	}
	
	public void closeFile()
	{
		try
		{
			if (m_LineWriter != null)
			{
				m_LineWriter.close();
				m_LineWriter = null;
			}
		}  
		catch( Exception e )
		{ 
			System.out.println( "close exception " + e.getMessage() );
		}
	}

	public void writeLine( String line )
	{
		// Ends the line with the platform line separator.
		writeString( line + System.getProperty("line.separator") );
	}

	// each write reaches the file at once: some callers never close the writer
	public void writeString( String text )
	{
		try
		{
			m_LineWriter.write( text );
			m_LineWriter.flush();
		}
		catch( IOException e )
		{
			System.out.println( "write error " + e.getMessage() + " : " + m_FileName );
		}
	}
}
