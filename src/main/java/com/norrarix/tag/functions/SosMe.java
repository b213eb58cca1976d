/*
 * Adds nothing to Basic beyond passing the tag to its constructor.
 */
package com.norrarix.tag.functions;

import com.norrarix.utils.TagLe;

public class SosMe extends Basic {
	public SosMe(TagLe tagLe)
	{
		super(tagLe);
	}
}
