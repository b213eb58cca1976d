/*
 * Static helpers broadcast a tag's connected or discovered state through a new PromptMe. A
 * connection also stamps the state timestamp, and discovery then resets the tag function to none.
 */
package com.norrarix.tag.functions;

import com.norrarix.utils.TagLe;

public class PromptMe extends Basic {
	public PromptMe(TagLe tagLe)
	{
		super(tagLe);
	}
	
	public static void takeConnectionAction(TagLe tagLe)
	{
		PromptMe prompt = new PromptMe(tagLe);
		prompt.notifyConnectionState(TagLe.STATE_CONNECTED);
		tagLe.getStateConsistency().setStateTimestamp();
	}
	
	public static void takeDiscoverAction(TagLe tagLe)
	{
		PromptMe prompt = new PromptMe(tagLe);
		prompt.notifyConnectionState(TagLe.STATE_DISCOVERED);
		prompt.clear();
	}
}
