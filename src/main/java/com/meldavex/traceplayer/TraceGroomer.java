/*
 * Command-line entry point that reads parenthesised arguments such as -INPUT(name), starts each
 * setting from a built-in default, prints the settings, and passes them to a TraceProcessor
 * through runProcessor. Each argument is offered to GrabParamValue with one prefix after another,
 * and the first prefix that yields a non-empty value takes it. If -? appears, the settings are
 * listed with their current values and no trace is processed.
 */
package com.meldavex.traceplayer;

public class TraceGroomer 
{
	public static void main( String argv[] )
	{
		String paramValue = "";
		String inputFile = "\\input.trc";
		String outputFile = "\\output.trc";
		String traceParams = "none";
		String hostType = "";				// empty: found from the trace
		// Kept as text and turned into a boolean only at the call to runProcessor, where any value
		// containing TRUE counts as true.
		String trimLag = "FALSE";
		String blockPrefix = "";
		int paramHandled = 0;
		boolean helpHasShown = false;
		String param = "";
		int paramIndex = 0;
		// Set once -OUTPUT is seen, so a later -INPUT no longer derives the output name from the
		// input name.
		boolean overrideOutputfile = false;
		TraceGroomer cvtTrace = new TraceGroomer();

		for ( paramIndex = 0; paramIndex < argv.length; paramIndex++)
		{
			paramHandled = 0;
			param = argv[paramIndex];

			if (paramHandled == 0)
			{
				paramValue = cvtTrace.GrabParamValue( param, "-TR(" );

				if (paramValue.length() > 0)
				{
					traceParams = paramValue.toUpperCase();
					paramHandled = 1;
				}	
			}
			
			if (paramHandled == 0)
			{
				paramValue = cvtTrace.GrabParamValue( param, "-INPUT(" );

				if (paramValue.length() > 0)
				{
					inputFile = paramValue;
					paramHandled = 1;
				}	

				// Unless -OUTPUT came earlier, the output name follows the input name:
				// -INPUT(c:\a.trc) gives c:\a.trc_OUT.
				if (overrideOutputfile == false)
				{
					outputFile = inputFile + "_OUT";
				}
			}
			
			if (paramHandled == 0)
			{
				paramValue = cvtTrace.GrabParamValue( param, "-OUTPUT(" );

				if (paramValue.length() > 0)
				{
					outputFile = paramValue;
					paramHandled = 1;
					overrideOutputfile = true;
				}	
			}
			
			if (paramHandled == 0)
			{
				paramValue = cvtTrace.GrabParamValue( param, "-TYPE(" );

				if (paramValue.length() > 0)
				{
					hostType = paramValue.toUpperCase();
					paramHandled = 1;
				}	
			}
			
			if (paramHandled == 0)
			{
				paramValue = cvtTrace.GrabParamValue( param, "-TRIMLAG(" );

				if (paramValue.length() > 0)
				{
					trimLag = paramValue.toUpperCase();
					paramHandled = 1;
				}	
			}

			if (paramHandled == 0)
			{
				paramValue = cvtTrace.GrabParamValue( param, "-BLOCKPREFIX(" );

				if (paramValue.length() > 0)
				{
					blockPrefix = paramValue;
					paramHandled = 1;
				}	
			}

			if (paramHandled == 0)
			{
				// Matches only at the start of the argument. The list shows values set by earlier
				// arguments, and the flag set below stops runProcessor from running.
				if (0 == param.indexOf("-?"))
				{
					paramHandled = 1;
					System.out.println( "Available TraceGroomer arguments (with current defaults) are:" );
					System.out.println( "\t-TR(" + traceParams + ") \t\ttrace parameters.  ANALYSIS,INPUTS" );
					System.out.println( "\t-INPUT(" + inputFile + ")    \tinput file specification" );
					System.out.println( "\t-OUTPUT(" + outputFile + ")  \toutput file specification" );
					System.out.println( "\t-TYPE(" + hostType + ")      \tMAINFRAME, AS400, ASERIES, 2200, VT, CICS, or IMS" );
					System.out.println( "\t-TRIMLAG(" + trimLag + ")    \tTRUE or FALSE" );
					System.out.println( "\t-BLOCKPREFIX(" + blockPrefix + ")    \tXXX prefix for [XXXBLOCK...] labels" );
					System.out.println( "\t------------------------------------------------" );
					System.out.println( "\t-? (this screen)" );
					System.out.println( "un-caught parameter \"" + param + "\"" );
					helpHasShown = true;
				}
			}

			// Reached when no prefix matched, or when a matching prefix had an empty value or no
			// closing parenthesis.
			if (paramHandled == 0)
			{
				System.out.println( "un-caught parameter \"" + param + "\"" );
			}
		}

		if (false == helpHasShown)
		{
			System.out.println( "TraceGroomer arguments are:" );
			System.out.println( "\t-TR()                        " + traceParams );
			System.out.println( "\t-INPUT()                     " + inputFile );
			System.out.println( "\t-OUTPUT()                    " + outputFile );
			System.out.println( "\t-TYPE()                      " + hostType );
			System.out.println( "\t-TRIMLAG()                   " + trimLag );
			System.out.println( "\t-BLOCKPREFIX()               " + blockPrefix );
			System.out.println( "\t------------------------------------------------" );
			System.out.println( "\t-? (this screen)" );
			cvtTrace.runProcessor( inputFile, outputFile, traceParams, hostType, trimLag.indexOf("TRUE") > -1, blockPrefix );
		}

		System.out.println("Have a nice day.");
	}

	/**
	 * Exceptions raised while processing are caught and printed here, so main still reaches its
	 * closing message.
	 */
	public void runProcessor( String inputFile, String outputFile, String traceParams, String hostType, boolean trimLag, String blockPrefix )
	{
		try
		{
			TraceProcessor cvtTraceProcessor = new TraceProcessor();

			cvtTraceProcessor.setBlockPrefix(blockPrefix);

			if (false == cvtTraceProcessor.processTrace( inputFile, outputFile, traceParams, hostType, trimLag ))
			{
				System.out.println( " couldn't process trace in the first place " );
			}
		}  
		catch( Exception e )
		{
			System.out.println( "capture exception in runProcessor of TraceGroomer" );
			e.printStackTrace();
		}
	}


	/**
	 * Matches fieldName case-insensitively, only at the very start of param, and returns the text
	 * up to the first ')' after it. For example, "-type(as400)" with "-TYPE(" starts the value at
	 * index 6 and returns "as400" with its case kept. Any other argument returns an empty string,
	 * which callers read as "not this setting".
	 */
	private String GrabParamValue( String param, String fieldName )
	{
		int fieldIdx = 0;
		int endFieldIdx = 0;
		String fieldValue = "";

		fieldIdx = param.toUpperCase().indexOf(fieldName.toUpperCase());

		if (0 == fieldIdx)
		{
			fieldIdx += fieldName.length();
			endFieldIdx = param.indexOf(")",fieldIdx);

			// The search starts past the prefix, so a found ')' always has a positive index. A
			// result of -1 means it is missing.
			if (endFieldIdx > 0)
			{
				fieldValue = param.substring( fieldIdx, endFieldIdx );
			}
			else
			{
				System.out.println( "Ill formed param \"" + param + "\"" );
			}
		}

		return fieldValue;
	}
	

}
