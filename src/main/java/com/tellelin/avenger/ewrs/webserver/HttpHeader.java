package com.tellelin.avenger.ewrs.webserver;

import com.tellelin.avenger.ewrs.ewlog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Http header implement
 */
public class HttpHeader
{
	// the headers, a simple array list implement...
	protected ArrayList<HeaderItem>	arItems = new ArrayList<HeaderItem>(10);
	
	public void clear()
	{
		arItems.clear();
	}

	public void add(String name, String value, boolean bCheckDuplicated)
	{
		HeaderItem	item = new HeaderItem(name, value);
		boolean	    bAdded = false;

		if(bCheckDuplicated)
		{
			for(int i = 0; i < arItems.size(); i++)
			{
				HeaderItem itemAt = arItems.get(i);
				if(itemAt.isNameSame(name))
				{
					// Replaced..
					arItems.set(i, item);
					bAdded = true;
					break;
				}
			}
		}
		
		if(!bAdded)
		{
			arItems.add(item);
		}
	}
	
	public void	add(String headerString)
	{
		// blank line is ignored
		
		int iPos = headerString.indexOf(':');
		if(iPos >= 0)
		{
			String name = headerString.substring(0, iPos);
			String value = headerString.substring(iPos+1);
			add(name, value.trim(), true);
		}
	}
	
	public String findHeader(String name)
	{	
		String value = null;

		for(int i = 0; i < arItems.size(); i++)
		{
			HeaderItem item = arItems.get(i);
			if(item.isNameSame(name))
			{
				value = item.getValue();
				break;
			}
		}
		return value;
	}

	public int getContentLength()
	{		
		String strLen = findHeader("Content-length");
		if(strLen != null)
		{
			return Integer.parseInt(strLen);
		}

		return 0;
	}

	public void	readHeaders(ChannelIO channel)
	throws IOException
	{
		while(true)
		{
			String header = channel.readLine();
			ewlog.trace(header);
			
			add(header);
			if(header.length() == 0)
				break;
		}
	}
	
	public void	writeHeaders(ChannelIO channel)
	throws IOException
	{
		for(int i = 0; i < arItems.size(); i++)
		{
			HeaderItem item = arItems.get(i);

			channel.write(item.getName());
			channel.write(": ");
			channel.write(item.getValue());
			channel.write("\r\n");
		}
		channel.write("\r\n");
		arItems.clear();
	}
	
	public void	dump(IResponse res)
	throws IOException
	{
		 ewlog.trace("header size=", arItems.size());
		
		 for(int i = 0; i < arItems.size(); i++)
		 {
			HeaderItem item = arItems.get(i);
		 
			res.output(item.getName());
		 	res.output(": ");
		 	res.output(item.getValue());
		 	res.output("<br>");
		 }
	}


}
