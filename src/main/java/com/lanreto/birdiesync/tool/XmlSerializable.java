/*
 * Base class for objects that write themselves to, and read themselves back from, a tag-based text
 * format. A subclass's serializeWithName calls openTag, then write* calls, then closeTag, each
 * appending indented lines to the current buffer. Nested objects and list items borrow the
 * parent's buffer and indent level, then switch back to their own. Reading is plain text search:
 * deserializeBuffer finds the class attribute, creates the instance through the static
 * SerializerRegistry and hands it the buffer, and read* calls extract each member by its tags.
 * Members whose names are in the inherited set are written as the SKIPPED marker, and such markers
 * record the name with add when read.
 */
package com.lanreto.birdiesync.tool;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public abstract class XmlSerializable extends StringSet
{
	public static final String SKIP_FIELD = "[skip]";
	public static final String SKIPPED = "<skipped/>";
	public static final String NULL = "<null/>";
	public static final String STRING_CR = "\n";
	
	/**
	 * This registry is shared by all instances. It must be set through setRegistry before openTag,
	 * readObjectOfClass or createInstance runs, because each of them calls it.
	 */
	private static SerializerRegistry registry;
	
	/**
	 * When false, element content is wrapped in CDATA instead of entity-escaped. Reading must use
	 * the same setting, because readRawValue builds its search markers from it.
	 */
	private static boolean escapeMarkup = true;
	
	/**
	 * When true, a null date is written as an empty element, and an empty element is read back as
	 * null.
	 */
	private static boolean allowNullDates = true;
	
	/*********** Member accessed for serialization/deserialization **********/
	
	private static Charset utf8Charset = Charset.forName("UTF-8");
	private static Charset latin1Charset = Charset.forName("ISO-8859-1");
	private String tagName;
	private int indentLevel;
	/**
	 * When true, openTag and closeTag write "item" with an itemNumber attribute in place of the
	 * member name.
	 */
	private boolean inListItem;
	// If inListItem true, set the item number
	private int itemNumber;
	/**
	 * Writes append here and reads search here. It points at defaultBuffer except while it is lent
	 * by a parent or set to a deserialized slice.
	 */
	private StringBuilder buffer;
	private StringBuilder defaultBuffer;
	private final int bufferSize = 1024;
	/**
	 * When false, read failures are swallowed and the reader returns a default value instead.
	 */
	private boolean throwOnError = true;
	
	/************************************************************************/
	
	public XmlSerializable()
	{
		super();
		reset();
	}
	
	private void appendElement(String name, String content)
	{
		// Used to append a primitive value type element (e.g. "ver" -> "510")
		
		writeIndent();
		
		// Null content gives an empty element such as "<name></name>".
		if (content == null) content = "";
		
		buffer.append("<");
		buffer.append(name);
		buffer.append(">");
		
		if (!escapeMarkup)
			buffer.append("<![CDATA[");
		
		// When contains(name) holds, the content is replaced by the SKIPPED marker.
		if (contains(name))
			buffer.append(SKIPPED);
		else
			buffer.append(content);
		
		if (!escapeMarkup)
			buffer.append("]]>");
		
		buffer.append("</");
		buffer.append(name);
		buffer.append(">");
		newline();
	}
	
	private void setIndentLevel(int indentLevel)
	{
		this.indentLevel = indentLevel;
	}
	
	public static void setAllowNullDates(boolean allowNullDates)
	{
		XmlSerializable.allowNullDates = allowNullDates;
	}
	
	public static void setEscapeMarkup(boolean escapeMarkup)
	{
		XmlSerializable.escapeMarkup = escapeMarkup;
	}
	
	private void setItemMode(boolean inListItem, int itemNumber)
	{
		this.inListItem = inListItem;
		this.itemNumber = itemNumber;
	}
	
	private void useDefaultBuffer()
	{
		buffer = defaultBuffer;
	}
	
	private void setBuffer(StringBuilder buffer)
	{
		this.buffer = buffer;
	}
	
	public static void setRegistry(SerializerRegistry registry)
	{
		XmlSerializable.registry = registry;
	}
	
	public static XmlSerializable deserializeBuffer(StringBuilder buffer) throws Exception
	{
		// extractBetween throws when no class attribute exists, so the length check below only
		// catches an empty one, class = "".
		ValueHolder<Integer> classNameStartOffset = new ValueHolder<>(-1);
		StringBuilder className =
				extractBetween(buffer, 0, "class = \"", null, "\"", classNameStartOffset);
		if (className.length() == 0)
			return null;
		XmlSerializable serializable = createInstance(className.toString());
		if (serializable == null)
			return null;
		// The instance reads from the given buffer itself, not a copy, and subclasses pull their
		// members in onDeserialized.
		serializable.setBuffer(buffer);
		serializable.onDeserialized();
		return serializable;
	}
	
	public static XmlSerializable deserializeBytes(byte[] bytes) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so any byte sequence survives decoding.
		// readString later turns such chars back into UTF-8 text.
		StringBuilder buffer =
				new StringBuilder(new String(bytes, "ISO-8859-1"));
		return deserializeBuffer(buffer);
	}
	
	private XmlSerializable readListItem(String name, int itemNumber, ValueHolder<Integer> beginOffset)
			throws Exception
	{
		// beginOffset carries the search position from one call to the next, so items must be read
		// in order starting at 0. Item 0 first locates the list's opening tag.
		if (itemNumber == 0)
		{
			// Search for list name
			String prefix = name + " class = \"list\"";
			
			int offset = buffer.indexOf(prefix);
			if (offset == -1)
				throw new Exception("Impossible to find list member, "
						+ "search string = " + prefix + ", searched buffer = "
						+ buffer.toString());
			beginOffset.setValue(offset);
		}
		ValueHolder<Integer> offset = new ValueHolder<>(-1);
		// Item N's content runs from the end of its opening tag to its matching "</item>". Any
		// "<item " met on the way belongs to a nested list and moves the search past one more
		// "</item>".
		StringBuilder itemBuffer =
				extractBetween(buffer, beginOffset.getValue(),
						" itemNumber = \"" + itemNumber + "\">", "<item ",
						"</item>", offset);
		if (itemBuffer.length() == 0)
			throw new Exception("List item number " + itemNumber
					+ "is empty for name " + name);
		ValueHolder<Integer> classOffset = new ValueHolder<>(-1);
		// The search starts at the list start or at the previous item's closing tag, so the first
		// class attribute it meets is this item's own.
		StringBuilder className =
				extractBetween(buffer, beginOffset.getValue(),
						"item class = \"", null, "\"",
						classOffset);
		if (className.length() == 0)
			throw new Exception("Class name of list item number " + itemNumber
					+ "is empty for name " + name);
		
		// Update offset of begining of next item
		beginOffset.setValue(offset.getValue());
		
		XmlSerializable serializable =
				createInstance(className.toString());
		// The item reads only its own extracted slice, so its member searches cannot reach sibling
		// items.
		serializable.setBuffer(itemBuffer);
		serializable.onDeserialized();
		return serializable;
	}
	
	private void newline()
	{
		buffer.append(STRING_CR);
	}
	
	/**
	 * Returns the text between the first `beginning` at or after startingAt and the following
	 * `end`. Each `additionalBeginning` met before a candidate end opens a nested element, and
	 * the search moves past one end for each of them. It throws when either marker is missing, and
	 * leaves the end index in endOffset.
	 */
	private static StringBuilder extractBetween(StringBuilder buffer,
			int startingAt, String beginning, String additionalBeginning,
			String end, ValueHolder<Integer> endOffset) throws Exception
	{
		StringBuilder value = new StringBuilder();
		endOffset.setValue(-1);
		int offset = buffer.indexOf(beginning, startingAt);
		if (offset == -1)
			throw new Exception(
					"Error in locating beginning while extracting value: "
							+ "buffer = " + buffer + ", beginning "
							+ beginning);
		offset += beginning.length();
		int isolatedOffset = offset;
		boolean skipClosingTag = true;
		// Nested elements opened and not yet closed
		int openNested = 0;
		do
		{
			endOffset.setValue(buffer.indexOf(end, offset));
			if (endOffset.getValue() == -1)
				throw new Exception(
						"Error in locating end while extracting value: "
								+ "buffer = " + buffer + ", end= " + end);
			// For example, with beginning "<a class = \"x\">", additional "<a " and end "</a>",
			// the buffer text "A<a class = \"y\">B</a>C</a>" first finds the inner "</a>". One "<a
			// " lies before it, so the search moves past it, finds no "<a " before the outer
			// "</a>", stops there and yields "A<a class = \"y\">B</a>C".
			if (additionalBeginning != null)
			{
				int additionalBeginningOffset =
						buffer.indexOf(additionalBeginning, offset);
				while ((additionalBeginningOffset != -1)
						&& (additionalBeginningOffset < endOffset
								.getValue()))
				{
					openNested++;
					additionalBeginningOffset = buffer.indexOf(additionalBeginning,
							additionalBeginningOffset + additionalBeginning.length());
				}
				if (openNested > 0)
				{
					openNested--;
					offset = endOffset.getValue() + end.length();
					skipClosingTag = true;
				}
				else
					skipClosingTag = false;
			}
			else
				skipClosingTag = false;
		}
		while (skipClosingTag);
		
		// Now we can extract the value
		if (endOffset.getValue() - isolatedOffset > 0)
		{
			value.append(buffer.subSequence(isolatedOffset,
					endOffset.getValue()));
		}
		return value;
	}
	
	public static boolean isEscapeMarkup()
	{
		return escapeMarkup;
	}
	
	public static SerializerRegistry getRegistry()
	{
		return registry;
	}
	
	private void writeIndent()
	{
		for (int i = 0; i < indentLevel; ++i)
			buffer.append("\t");
	}
	
	private static XmlSerializable
	createInstance(String className) throws ClassNotFoundException,
	IllegalAccessException, InstantiationException
	{
		return registry.createSerializable(className);
	}
	
	private void writeListItem(String memberName, int itemNumber,
			XmlSerializable item) throws Exception
	{
		// The item shares the parent's buffer and indent, so its output lands inline in the
		// parent's text. Afterwards it returns to its own buffer and an indent of zero.
		item.setIndentLevel(indentLevel);
		item.setItemMode(true, itemNumber);
		item.setBuffer(buffer);
		item.serializeWithName(memberName);
		item.useDefaultBuffer();
		item.setIndentLevel(0);
	}
	
	protected void writeString(String name, String content)
	{
		// "&" must be replaced first, or the entities produced by the later replacements would be
		// escaped again. For example, "<" gives "&lt;", not "&amp;lt;".
		appendElement(name, escapeMarkup && content != null ? content
				.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;") : content);
	}
	
	protected void writeObject(String name, String className,
			XmlSerializable serializable) throws Exception
	{
		// A null or skipped member still writes its class name, with NULL or SKIPPED as content,
		// e.g. "<cfg class = \"Cfg\"><null/></cfg>". readObjectOfClass recognizes both markers.
		boolean skipped = contains(name);
		if ((serializable == null) || skipped)
		{
			// Write only the class name
			writeIndent();
			buffer.append("<");
			buffer.append(name);
			buffer.append(" class = \"");
			buffer.append(className);
			buffer.append("\">");
			if (skipped)
				buffer.append(SKIPPED);
			else
				buffer.append(NULL);
			buffer.append("</");
			buffer.append(name);
			buffer.append(">");
			newline();
		}
		else
		{
			serializable.setIndentLevel(indentLevel);
			serializable.setItemMode(false, 0);
			serializable.setBuffer(buffer);
			serializable.serializeWithName(name);
			serializable.useDefaultBuffer();
			serializable.setIndentLevel(0);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void writeList(String name, List list)
			throws Exception
	{
		// Starting element tag
		writeIndent();
		buffer.append("<");
		buffer.append(name);
		// numberOfItems is written before the skip check, so a skipped list still records its real
		// size.
		buffer.append(" class = \"list\" numberOfItems = \"");
		buffer.append(String.valueOf(list.size()));
		buffer.append("\">");
		
		// Write members (unless skipped for this member)
		if (contains(name))
			buffer.append(SKIPPED);
		else
		{
			newline();
			indentLevel++;
			int itemNumber = 0;
			for (XmlSerializable item : (List<XmlSerializable>)list)
			{
				// Each element is written with its index. Because openTag in item mode writes
				// "item" itself, the tag reads "<item class = ... itemNumber = \"0\">".
				writeListItem("item", itemNumber, item);
				itemNumber++;
			}
			indentLevel--;
			
			// Terminate this element indentation
			writeIndent();
		}
		
		// End element tag
		buffer.append("</");
		buffer.append(name);
		buffer.append(">");
		newline();
	}
	
	protected void writeBoolean(String name, boolean value)
	{
		appendElement(name, value ? "1" : "0");
	}
	
	protected void writeBytes(String name, byte[] value)
			throws UnsupportedEncodingException
	{
		writeBytesWithEncoding(name, value, true);
	}
	
	protected void writeBytesWithEncoding(String name, byte[] value,
			boolean base64Encoded) throws UnsupportedEncodingException
	{
		appendElement(name, value != null ? base64Encoded ? Base64Codec.encode(value)
				: new String(value, "UTF-8") : null);
	}
	
	public void loadBytes(byte[] bytes)
	{
		// This uses the same ISO-8859-1 decoding as deserializeBytes, but replaces only the
		// current buffer. defaultBuffer is left as it is.
		buffer = new StringBuilder(EncodingUtils.getString(bytes,
				"ISO-8859-1"));
	}
	
	public void setThrowOnError(boolean throwOnError)
	{
		this.throwOnError = throwOnError;
	}
	
	public String getShortDescription() throws CloneNotSupportedException
	{
		return "<no short description>";
	}
	
	public void onDeserialized() throws Exception
	{
	};
	
	protected boolean readBoolean(String name) throws Exception
	{
		boolean value = false;
		try
		{
			// This must run before contains, because readRawValue records the name with add(name)
			// when it finds the SKIPPED marker.
			String rawValue = readRawValue(name);
			if (contains(name))
				return false;
			if (rawValue == null || rawValue.length() == 0)
				throw new Exception("Cannot unserialize boolean member '"
						+ name + "'");
			
			// Long.valueOf throws on non-numeric text. As with the other failures in this method,
			// the exception is rethrown only when throwOnError is set.
			long intValue = Long.valueOf(rawValue);
			if (intValue == 0)
				value = false;
			else
				if (intValue == 1)
					value = true;
				else
					throw new Exception(
							"Unexpected unserialized boolean value '"
									+ rawValue + "' for member '" + name
									+ "'");
		}
		catch (Exception e)
		{
			if (throwOnError)
				throw e;
		}
		return value;
	}
	
	protected byte[] readBytes(String name) throws Exception
	{
		return readBytesWithEncoding(name, true);
	}
	
	protected byte[] readBytesWithEncoding(String name,
			boolean base64Encoded) throws Exception
	{
		String rawValue = readRawValue(name);
		
		byte[] value = null;
		
		// A skipped member is returned as null without being decoded.
		if (contains(name))
		{
			// Skipped member: no value
			return null;
		}
		
		if (rawValue != null)
		{
			// Without Base64, each ISO-8859-1 char gives back exactly one byte.
			value = base64Encoded ? Base64Codec.decode(rawValue)
					: rawValue.getBytes("ISO-8859-1");
		}
		return value;
	}
	
	protected SyncDate readObject(String name) throws Exception
	{
		SyncDate value = null;
		try
		{
			String rawDate = readRawValue(name);
			if (contains(name))
				return null;
			if (StringUtils.isNullOrEmpty(rawDate))
			{
				if (allowNullDates)
					value = null;
				else
					throw new Exception(
							"Cannot unserialize member '" + name + "'");
			}
			else
			{
				value = SyncDate.parseOrNull(rawDate);
			}
		}
		catch (Exception e)
		{
			if (throwOnError)
				throw e;
			else
				value = new SyncDate();
		}
		return value;
	}
	
	protected int readInt(String name) throws Exception
	{
		// The narrowing cast keeps only the low 32 bits, so a stored value outside int range
		// wraps.
		return (int) readLong(name);
	}
	
	protected List readList(String name) throws Exception
	{
		List value = null;
		ValueHolder<Integer> offset = new ValueHolder<>(0);
		
		String itemCountPrefix = name + " class = \"list\" numberOfItems = \"";
		String itemCountSuffix = "\"";
		String itemStartingAt = "<" + name + " ";
		
		try
		{
			ValueHolder<Integer> closingAddress = new ValueHolder<>(-1);
			// The count comes from the list's opening tag. For example, "<tags class = \"list\"
			// numberOfItems = \"3\">" gives 3, and closingAddress is left on the closing quote.
			int listLength =
					Integer.valueOf(extractBetween(buffer, 0,
							itemCountPrefix,
							itemStartingAt,
							itemCountSuffix, closingAddress)
							.toString());
			
			value = new ArrayList();
			
			// The SKIPPED marker is expected immediately after the closing quote and the '>', that
			// is, at the quote index plus 2. Only a match at that exact position marks the list as
			// skipped.
			if (buffer.indexOf(SKIPPED,
					closingAddress.getValue() + itemCountSuffix.length() + 1) == closingAddress
							.getValue() + itemCountSuffix.length() + 1)
				add(name);
			else
			{
				// Items are read in index order because readListItem advances the shared offset
				// after each one.
				for (int itemNumber = 0; itemNumber < listLength; ++itemNumber)
					value.add(readListItem(name, itemNumber, offset));
			}
		}
		catch (Exception e)
		{
			if (throwOnError)
				throw e;
			else
				value = new ArrayList();
		}
		return value;
	}
	
	protected long readLong(String name) throws Exception
	{
		long value = 0;
		try
		{
			String rawValue = readRawValue(name);
			if (contains(name))
				return 0;
			if (rawValue == null || rawValue.length() == 0)
				throw new Exception("Cannot unserialize member '" + name + "'");
			value = Long.valueOf(rawValue);
		}
		catch (Exception e)
		{
			if (throwOnError)
				throw e;
		}
		return value;
	}
	
	protected XmlSerializable readObjectLike(String name,
			XmlSerializable dummy) throws Exception
	{
		return readObjectOfClass(name, dummy.getClass(), dummy);
	}
	
	protected XmlSerializable readObjectOfClass(String name, Class clazz,
			XmlSerializable dummy) throws Exception
	{
		XmlSerializable element = null;
		// The expected tag uses the registry alias of clazz, matching what openTag wrote, e.g.
		// "<cfg class = \"Cfg\">".
		String openingTag = "<" + name + " class = \"" + registry.aliasForClass(clazz) + "\">";
		String itemStartingAt = "<" + name + " ";
		String itemEndingAt = "</" + name + ">";
		try
		{
			StringBuilder elementBuffer = null;
			try
			{
				ValueHolder<Integer> closingAddress = new ValueHolder<>(-1);
				elementBuffer =
						extractBetween(buffer, 0, openingTag,
								itemStartingAt,
								itemEndingAt, closingAddress);
			}
			catch (Exception e)
			{
				// Fall back to the generic "Serialized" class name
				String serializedTag = "<" + name + " class = \"Serialized\">";
				ValueHolder<Integer> closingAddress = new ValueHolder<>(-1);
				try
				{
					elementBuffer =
							extractBetween(buffer, 0, serializedTag,
									itemStartingAt,
									itemEndingAt, closingAddress);
				}
				catch (Exception e2)
				{
					// If neither tag is found, the first failure is the one reported.
					throw e;
				}
			}
			// Trimmed content equal to SKIPPED records the name and yields null. Content equal to
			// NULL also yields null.
			if (elementBuffer.toString().trim().compareTo(SKIPPED) == 0)
				add(name);
			else
			{
				if (elementBuffer.toString().trim().compareTo(NULL) != 0)
				{
					// The instance is created from the dummy's class, not clazz, through
					// newInstance, so that class needs an accessible no-argument constructor.
					element = dummy.getClass().
							newInstance();
					element.setBuffer(elementBuffer);
					element.onDeserialized();
				}
			}
		}
		catch (Exception e)
		{
			if (throwOnError)
				throw e;
			else
				element = dummy.getClass().
				newInstance();
		}
		return element;
	}
	
	protected String readString(String name) throws Exception
	{
		String rawValue = readRawValue(name);
		if (contains(name))
		{
			return null;
		}
		
		// "&amp;" is decoded last, reversing writeString's order, so "&amp;lt;" comes back as
		// "&lt;" rather than "<".
		if (escapeMarkup && rawValue != null)
			rawValue = rawValue.replace("&lt;", "<")
			.replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&apos;", "'").replace("&amp;", "&");
		
		// The chars are re-encoded to their ISO-8859-1 bytes and decoded as UTF-8, which recovers
		// non-ASCII text from the byte-per-char buffer.
		return (rawValue == null || rawValue.length() == 0) ? rawValue
				: new String(rawValue.getBytes("ISO-8859-1"), "UTF-8");
	}
	
	protected void openTag(String name)
	{
		// Only an object writing into its own buffer clears it. A nested object appends to the
		// buffer it borrowed from its parent.
		if (buffer == defaultBuffer)
			buffer.setLength(0);
		writeIndent();
		buffer.append("<");
		if (inListItem)
			buffer.append("item");
		else
			buffer.append(name);
		buffer.append(" class = \"");
		// The class attribute holds the registry alias of the runtime class, which
		// createSerializable maps back to the class when reading.
		buffer.append(registry.aliasForClass(getClass()));
		buffer.append("\"");
		if (inListItem)
		{
			buffer.append(" itemNumber = \"");
			buffer.append(String.valueOf(itemNumber));
			buffer.append("\"");
		}
		buffer.append(">");
		newline();
		indentLevel++;
		// The name is kept so closeTag can write the matching end tag; openTag and closeTag must
		// always be called in pairs.
		tagName = name;
	}
	
	protected String readRawValue(String name) throws Exception
	{
		// With escapeMarkup off, the markers include the CDATA wrapper, e.g. "<ver><![CDATA[" and
		// "]]></ver>".
		String beginningMark = "<" + name + ">";
		
		if (!escapeMarkup)
			beginningMark += "<![CDATA[";
		
		String endingMark = (escapeMarkup ? "" : "]]>") + "</" + name + ">";
		
		String rawValue;
		try
		{
			ValueHolder<Integer> endOffset = new ValueHolder<>(-1);
			// The search starts at offset 0 with no nesting, so the first element with this name
			// anywhere in the buffer wins, even one inside a nested object.
			rawValue =
					extractBetween(buffer, 0, beginningMark,
							null, endingMark, endOffset)
					.toString();
		}
		catch (Exception e)
		{
			if (throwOnError)
				throw e;
			// In lenient mode a missing element reads as an empty string.
			rawValue = "";
		}
		
		if (rawValue.equals(SKIPPED))
			add(name);
		
		return rawValue;
	}
	
	protected void closeTag()
	{
		indentLevel--;
		writeIndent();
		buffer.append("</");
		if (inListItem)
			buffer.append("item");
		else
			buffer.append(tagName);
		buffer.append(">");
		newline();
		
		// Only the object's own buffer is trimmed, after the whole object has been written.
		if (buffer == defaultBuffer)
			buffer.trimToSize();
	}
	
	
	/***************** Methods accessed by derived class ********************/
	
	// Must return the current version of the serialized object
	public long getVersion()
	{
		return 0;
	};
	
	// Returns an embedded object to serialize in place of this one, or null
	public XmlSerializable getSerializedObject()
	{
		// This object by default does not embed another object
		return null;
	}
	
	public byte[] toBytes(boolean closeTagName)
			throws UnsupportedEncodingException
	{
		return toBytesOffset(0, closeTagName);
	}
	
	public byte[] toBytesOffset(int offset, boolean closeTag)
			throws UnsupportedEncodingException
	{
		// The buffer is encoded as UTF-8 and placed after offset zero bytes. For example, offset 4
		// with a 10-byte body gives a 14-byte array.
		byte[] bytes = buffer.toString().getBytes("UTF-8");
		byte[] finalBytes =
				new byte[bytes.length + offset];
		System.arraycopy(bytes, 0, finalBytes, offset, bytes.length);
		return finalBytes;
	}
	
	public byte[] serializeToBytes() throws Exception
	{
		// Only the embedded object is serialized. Without one, the result is an empty array.
		XmlSerializable serializable = getSerializedObject();
		if (serializable != null)
		{
			serializable.serialize();
			return serializable.toBytes(true);
		}
		return new byte[0];
	}
	
	void reset()
	{
		indentLevel = 0;
		inListItem = false;
		itemNumber = 0;
		// A new default buffer is created each time, so serialize never appends to earlier output.
		defaultBuffer = new StringBuilder(bufferSize);
		buffer = defaultBuffer;
	}
	
	public void serialize() throws Exception
	{
		reset();
		// Top-level objects are written under the tag "object".
		serializeWithName("object");
	}
	
	public void serializeWithName(String className) throws Exception
	{
		// Subclasses must override this to write their members between openTag and closeTag; this
		// base version always throws.
		throw new Exception(
				"serialize(String) should not be called on Serialized class");
	};
	
	public String toString()
	{
		return "<no string>";
	}
	
	protected void writeRaw(String name, String rawValue)
	{
		appendElement(name, rawValue);
	}
	
	protected void writeInt(String name, int value)
	{
		appendElement(name, String.valueOf(value));
	}
	
	protected void writeLong(String name, long value)
	{
		appendElement(name, String.valueOf(value));
	}
	
	protected void writeDate(String name, SyncDate date)
	{
		// A null date writes an empty element when allowNullDates is set, and otherwise the
		// literal text "<null date>".
		appendElement(name,
				date == null ? (allowNullDates ? "" : "<null date>")
						: date.formatUtc());
	}
	
	protected void writeNested(String name, XmlSerializable child) throws Exception
	{
		// Unlike writeObject, this has no null or skip handling, so child must not be null.
		child.setIndentLevel(indentLevel);
		child.setItemMode(false, 0);
		child.setBuffer(buffer);
		child.serializeWithName(name);
		child.useDefaultBuffer();
		child.setIndentLevel(0);
	}
}
