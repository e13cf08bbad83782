/*
 * Reads string settings from a static map whose keys are four characters joined into a string,
 * with wrappers that parse the value as a long or an int.
 */
package com.galnera.z2h;

import java.util.HashMap;
import java.util.Map;

public class GTConfig 
{

	private static Map<String,String> valueMap = new HashMap<String,String>();
	private static boolean initialized = false;
	
	public static long GenerateHashString( char d )
	{
		String hashString = GenerateHashString( 'S', d, 'O', 'C' );
		if( hashString != null )
		{
			// A non-numeric value throws NumberFormatException, and an absent key returns 0, the
			// same as a stored zero.
			return Long.parseLong(hashString);
		}
		
		return 0;
	}
	
	public static String GenerateHashString( char d, char p, char k, char y )
	{
		char[] keyNameChars = { d, p, k, y };
		String keyName = String.copyValueOf( keyNameChars );
		return valueMap.get( keyName );
	}
	
	public static int GenerateHashInt( char d, char p, char k, char y )
	{
		String hashString = GenerateHashString( d, p, k, y );
		if( hashString != null )
		{
			return Integer.parseInt( hashString );
		}

		return 0;
	}

}
