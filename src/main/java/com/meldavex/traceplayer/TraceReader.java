/*
 * Wraps a text file as a sequence of lines: openFile opens it, each nextLine call reads one line,
 * and closeFile releases it. Failures are printed rather than thrown.
 */
package com.meldavex.traceplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TraceReader 
{
	String		m_FileName = "";
	File 		m_File = null;
	BufferedReader 	m_LineReader = null;
	String 			m_strLine = null;
	
	/**
	 * Only records the name; openFile must succeed before nextLine is called.
	 */
	public TraceReader( String inputName )
	{
		m_FileName = inputName;
	}
	
	public boolean openFile( String inputName )
	{
		m_FileName = inputName;
		return openFile();
	}
		
	public boolean openFile()
	{
		boolean noErrorsRecorded = false;
		
		try
		{
			m_File = new File(m_FileName);
			
			if (m_File.exists()) 
			{
                m_LineReader = new BufferedReader( new FileReader(m_File) );
                noErrorsRecorded = true;
			}
			else
			{
				System.out.println( "unable to open file [" + m_FileName + "]"  );
			}
		} 
		catch( IOException e )
		{
			System.out.println( "read param error " + 
						e.getMessage() + " : " );
			
			closeFile();
		}
		
		return noErrorsRecorded;
	}
	
	public void closeFile()
	{
		try
		{
			if (m_LineReader != null)
			{
				m_LineReader.close();
				// Clearing the reader makes a second closeFile call do nothing.
				m_LineReader = null;
			}
		}  
		catch( Exception e )
		{ 
			System.out.println( "close exception " + e.getMessage() );
		}
	}

	/**
	 * Returns null at end of file, as BufferedReader.readLine does, and also after a read error,
	 * in which case the file has already been closed.
	 */
	public String nextLine()
	{
		try
		{
			m_strLine = m_LineReader.readLine();
		}
		catch( IOException e )
		{
			System.out.println( "read param error " + 
						e.getMessage() + " : " );
			
			closeFile();
			m_strLine = null;
		}

		return m_strLine;
	}
	
}
