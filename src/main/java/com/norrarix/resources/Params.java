package com.norrarix.resources;

import com.norrarix.utils.Resource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request resource: the named values of a request, sent as the encrypted Gson form of the map.
 */
public class Params extends Resource
{
	/**
	 * LinkedHashMap keeps insertion order, so parameters are serialised in the order they were
	 * added.
	 */
	private Map<String, Object> params = new LinkedHashMap<String, Object>();

	public Params()
	{

	}

	/**
	 * Adds a value under the key, replacing any value already there; returns this for chaining.
	 */
	public Params addParam(String key, Object value)
	{
		this.params.put(key, value);
		return this;
	}

	public Map<String, Object> getParams()
	{
		return this.params;
	}
}
