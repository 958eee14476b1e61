/*
 * Maps short alias keys to class simple names and creates XmlSerializable instances by reflection.
 * createSerializable first resolves an alias, then tries four fixed packages in order.
 * resolveAlias does the reverse lookup that turns a class name back into the alias written in
 * serialized output.
 */
package com.lanreto.birdiesync.tool;

import java.util.HashMap;
import java.util.Iterator;

public class SerializerRegistry
{
	private HashMap<String, String> aliases;
	
	public SerializerRegistry()
	{
		aliases = new HashMap<String, String>();
	}
	
	public void addAlias(String key, String className)
	{
		aliases.put(key, className);
	}
	
	public XmlSerializable createSerializable(String className)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException
	{
		// A name with no alias is used as given, so callers can pass either an alias or a plain
		// simple class name.
		className = aliases.get(className) != null ? aliases
				.get(className) : className;
		try
		{
			return (XmlSerializable) Class.forName(
					"com.lanreto.birdiesync.message." + className)
					.newInstance();
		}
		catch (ClassNotFoundException e)
		{
			try
			{
				return (XmlSerializable) Class.forName(
						"com.lanreto.birdiesync.communication."
								+ className).newInstance();
			}
			catch (ClassNotFoundException e2)
			{
				try
				{
					return (XmlSerializable) Class.forName(
							"com.lanreto.birdiesync.object." + className)
							.newInstance();
				}
				catch (ClassNotFoundException e3)
				{
					// The ClassNotFoundException from this last package is not caught and reaches
					// the caller.
					return (XmlSerializable) Class.forName(
							"com.lanreto.birdiesync.synchronizer."
									+ className).newInstance();
				}
			}
		}
	}
	
	public String aliasForClass(Class clazz)
	{
		return resolveAlias(clazz.getSimpleName());
	}
	
	public String resolveAlias(String className)
	{
		// The reverse lookup scans every key. If several aliases map to the same class, whichever
		// one the HashMap iterates first is returned.
		if (aliases.containsValue(className))
		{
			Iterator<String> iterator = aliases.keySet().iterator();
			while (iterator.hasNext())
			{
				String alias = iterator.next();
				if (aliases.get(alias)
						.equals(className))
					return alias;
			}
		}
		return className;
	}
	
	public void removeAlias(String key)
	{
		aliases.remove(key);
	}
}
