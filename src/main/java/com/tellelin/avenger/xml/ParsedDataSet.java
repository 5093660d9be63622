/*
 * Holds the result of one parse as two parallel lists, in which the name at index i pairs with the
 * value at index i. The setters store the given list itself, so later adds by the caller show
 * through the getters.
 */
package com.tellelin.avenger.xml;

import java.util.ArrayList;

public class ParsedDataSet {

	private ArrayList<String> extractedStringAtt;
	private ArrayList<String> extractedStringVal;

	// default constructor used to create objects
	public ParsedDataSet()
	{
		extractedStringAtt = new ArrayList<String>();
		extractedStringVal = new ArrayList<String>();
	}

	public ArrayList<String> getExtractedStringAtt()
	{
		return extractedStringAtt;
	}
	public void setExtractedStringAttri(ArrayList<String> extractedString)
	{
		this.extractedStringAtt = extractedString;
	}

	public ArrayList<String> getExtractedStringVal()
	{
		return extractedStringVal;
	}
	public void setExtractedStringVal(ArrayList<String> extractedString)
	{
		this.extractedStringVal = extractedString;
	}

	// Describes only the first name/value pair
	@Override
	public String toString()
	{
		int i ;
		for(i=0; i< extractedStringAtt.size(); i++ )
		{
			return  "nom : " + extractedStringAtt.get(i) +" valeur : " +extractedStringVal.get(i);
		}
		// Reached only when the name list is empty.
		return null;
	}
}
