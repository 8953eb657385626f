package com.meldavex.traceplayer;

/**
  * one field of a user response: its text and where it starts on the screen,
  * either as a 3270 buffer address or as a 5250 row and column (from 1).
  */
public class ResponseField
{
	protected int		m_Position = -1;	// buffer address, -1 when row and column are given
	protected int		m_Row = 0;
	protected int		m_Column = 0;
	protected String	m_Text = "";

	public ResponseField( int position, String text )
	{
		m_Position = position;
		m_Text = text;
	}

	public ResponseField( String text, int row, int column )
	{
		m_Text = text;
		m_Row = row;
		m_Column = column;
	}
}
