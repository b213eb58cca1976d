/*
 * A resource holding a single string, read through getData; nothing here sets the value.
 */
package com.norrarix.resources;

import com.norrarix.utils.Resource;

public class Data extends Resource
{
	private String data;
	
	
	public String getData()
	{
		return data;
	}
	
}
