/*
 * A resource type with no fields or methods of its own.
 */
package com.norrarix.resources;

import com.norrarix.utils.Resource;

public class Empty extends Resource
{
}
