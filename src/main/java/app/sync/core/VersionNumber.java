/*
 * Turns four-part version strings with an optional release suffix into VersionNumber objects,
 * orders two versions field by field, and renders them as text. compareVersions and
 * compareToString both run parse before compare. toString writes the short suffix letters that
 * parse reads back, while getDisplayName spells out the release type. logVersionInfo sends the
 * fixed application version and the platform release to the trace log.
 */
package app.sync.core;

import com.lanreto.birdiesync.tool.TraceLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionNumber
{
	public VersionNumber(int aMajor, int aMinor, int aPatch, int aBuild)
	{
		major = aMajor;
		minor = aMinor;
		patch = aPatch;
		build = aBuild;
	}

	// Return a negative value if v1 < v2
	public static int compareVersions(String v1, String v2)
	{
		return compare(parse(v1), parse(v2));
	}

	// Return a negative value if v1 < v2
	public static int compare(VersionNumber v1, VersionNumber v2)
	{
	    if(v1.major < v2.major)
	    {
	        return -1;
	    }
	    if(v1.major > v2.major)
	    {
	        return 1;
	    }
	    if(v1.minor < v2.minor)
	    {
	        return -1;
	    }
	    if(v1.minor > v2.minor)
	    {
	        return 1;
	    }
	    if(v1.patch < v2.patch)
	    {
	        return -1;
	    }
	    if(v1.patch > v2.patch)
	    {
	        return 1;
	    }
		if(v1.build < v2.build)
		{
			return -1;
		}
		if(v1.build > v2.build)
		{
			return 1;
		}

	    if(v1.releaseType.ordinal() < v2.releaseType.ordinal())
	    {
	        return -1;
	    }
	    if(v1.releaseType.ordinal() > v2.releaseType.ordinal())
	    {
	        return 1;
	    }
		if(v1.suffixNumber < v2.suffixNumber)
		{
			return -1;
		}
		if(v1.suffixNumber > v2.suffixNumber)
		{
			return 1;
		}
	    return 0;
	}

	public enum ReleaseType
	{
		None,
		Alpha,
		Beta,
		ReleaseCandidate,
		ReleaseToManufacturing
	}

	public static VersionNumber parse(String text)
	{
			VersionNumber v = new VersionNumber(0, 0, 0, 0);
			if (text.length() == 0)
				return v;
			Pattern pattern = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)((rc|[-a-z])([0-9]+)?)?");
			Matcher m = pattern.matcher(text);
			if (m.matches())
			{
				v.major = Integer.valueOf(m.group(1));
				v.minor = Integer.valueOf(m.group(2));
				v.patch = Integer.valueOf(m.group(3));
				v.build = Integer.valueOf(m.group(4));
				String 	sb = m.group(6);
				// Version numbers without any suffix are final releases to manufacturing
				if (sb == null || sb.length() == 0)
               v.releaseType = ReleaseType.ReleaseToManufacturing;
            else
            {
               v.releaseType = parseReleaseType(sb);
   	
      				sb = m.group(7);
      				if (sb != null && sb.length() != 0)
      					v.suffixNumber = Integer.valueOf(sb);
            }
			}
			return v;

	}

	static String getBirdieSyncVersion()
	{
		// The literal has no suffix, so it parses as ReleaseToManufacturing and shows only its
		// four numbers.
		return "BirdieSync version: " + VersionNumber.parse("3.0.0.23").getDisplayName();
	}

	private String getNumericPart()
	{
		return major+"."+minor+"."+patch+"."+build;
	}

	public static void logVersionInfo()
	{
	   TraceLogger.info(getBirdieSyncVersion());
		TraceLogger.info("Android version: " + android.os.Build.VERSION.RELEASE);
	}

	private static ReleaseType parseReleaseType(String s)
	{
			if (s.equals("-"))
				return ReleaseType.None;
			if (s.equals("a"))
				return ReleaseType.Alpha;
			if (s.equals("b"))
				return ReleaseType.Beta;
			if (s.equals("rc"))
				return ReleaseType.ReleaseCandidate;
			if (s.equals(""))
				return ReleaseType.ReleaseToManufacturing;
		return ReleaseType.None;
	}

	public int compareToString(String s)
	{
		return VersionNumber.compare(this, VersionNumber.parse(s));
	}

	public String getDisplayName()
	{
		String s = getNumericPart();
		String typeName = "";
		switch (releaseType)
		{
		case Alpha:
			typeName = "alpha";
			break;
		case Beta:
			typeName = "beta";
			break;
		case ReleaseCandidate:
			typeName = "RC";
			break;
		case ReleaseToManufacturing:
			typeName = "";
			break;
		case None:
			typeName = "alpha";
			break;
		default:
			throw new RuntimeException("Unexpected versionType" + releaseType);
		}
		if (typeName.length() != 0)
		{
			s += " "+typeName+" "+suffixNumber;
		}
		return s;
	}

	@Override
	public String toString()
	{
		String s = getNumericPart();
		String typeName = "";
		switch (releaseType)
		{
		case Alpha:
			typeName = "a";
			break;
		case Beta:
			typeName = "b";
			break;
		case ReleaseCandidate:
			typeName = "rc";
			break;
		case ReleaseToManufacturing:
			typeName = "";
			break;
		case None:
			typeName = "-";
			break;
		default:
			throw new RuntimeException("Unexpected versionType" + releaseType);
		}
		if (typeName.length() != 0)
		{
			s += typeName;
			if( releaseType != ReleaseType.None && releaseType != ReleaseType.ReleaseToManufacturing) {
				s += suffixNumber;
			}
		}
		return s;
	}

	int major;
	int minor;
	/**
	 * This default makes a constructed version a final release, which sorts after every other
	 * release type because its ordinal is the highest.
	 */
	ReleaseType releaseType = ReleaseType.ReleaseToManufacturing;
	int suffixNumber;
	int patch;
	int build;
}
