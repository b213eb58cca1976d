/*
 * An error resource: a Portions object with a type, a code and a Message of root, cause and
 * detail, exposed read-only through getters.
 */
package com.norrarix.resources;

import com.norrarix.utils.Resource;

public class Error extends Resource
{
    public static final int ERROR_CODE_404 = 404;

	private Portions error;

	public Error()
	{

	}

	public Portions getPortions()
	{
		return error;
	}

	/**
	 * Throws NullPointerException when no Portions has been set, since it reads straight through
	 * error.
	 */
	public Portions.Message getMessage()
	{
		return error.getMessage();
	}

	public static class Portions
	{
		private String type;
		private int code;
		private Message message;
	    
		public Portions()
		{

		}

		public Message getMessage()
		{
			return message;
		}

		public String getType()
		{
			return type;
		}

		public int getCode()
		{
			return code;
		}
		
		public static class Message
		{
			private String root;
			private String cause;
			private String detail;
			
			public Message()
			{
				
			}

			public String getRoot()
			{
				return root;
			}
			
			public String getCause()
			{
				return cause;
			}
			
			public String getDetail()
			{
				return detail;
			}
			
		}
	}
}
