/*
 * Immutable value for a path that may belong to a named repository and may carry a revision. The
 * constructor is called only from getLocationInternal. Public factories check for nulls and
 * normalize the path. Transforming methods such as append, setComponent or removeRevision return a
 * new instance and leave this one unchanged. Component methods treat the path as '/'-separated
 * names, and the leading '/' of an absolute path is not counted. serialize and deserializeLocation
 * convert to and from repo:path#revision text with backslash escapes, and the collection forms
 * join several locations with '|'.
 */
package com.cydevia.subterra.base.location;

import com.cydevia.core.util.StringUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class Location implements ILocation, Serializable
{

	private static final long serialVersionUID = 7168166169720901599L;
	
	/**
	 * ':' and '#' separate repository, path and revision in serialized text; the String copies
	 * feed the regex replacements in escapeString.
	 */
	private static final char REPO_DELIM = ':';
	private static final String REPO_DELIM_STR = ":";
	private static final char REVISION_DELIM = '#';
	private static final String REVISION_DELIM_STR = "#";
	private static final char LOCATIONS_DELIM = '|';
	
	private final String repoName;
	
	private final String locPath;
	
	/**
	 * Set from the path as given: a path is relative unless it starts with '/', so the empty path
	 * is relative.
	 */
	private final boolean relativeLocPath;
	
	private final String revision;
	
	/**
	 * A repository name is allowed only with an absolute path. Normalizing never changes the
	 * leading '/', so the flag taken from the raw path stays valid.
	 */
	private Location(String repoName, String locPath, String revision, boolean normalizePath)
	{
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		this.relativeLocPath = isRelativePath(locPath);
		if ((repoName != null) && relativeLocPath)
		{
			throw new IllegalArgumentException("repoName set to " + repoName + ", but locPath " + locPath + " is relative");
		}
		this.repoName = repoName;
		this.locPath = (normalizePath? normalizePath(locPath) : locPath);
		this.revision = revision;
	}

	/**
	 * Collapses runs of '/' and drops one trailing '/' but keeps a lone root: "a//b/" becomes
	 * "a/b" and "/" stays "/".
	 */
	private static String normalizePath(String locPath)
	{
		locPath = locPath.replaceAll("//+", "/");
		if (locPath.endsWith("/") && (locPath.length() != 1))
		{
			locPath = locPath.substring(0, locPath.length() - 1);
		}
		return locPath;
	}

	private static boolean isRelativePath(String locPath)
	{
		return !locPath.startsWith("/");
	}

	/**
	 * Adds one '/' between the pieces unless either piece is empty or already supplies the slash:
	 * "a" and "b" give "a/b", "a/" and "b" give "a/b".
	 */
	private static String concatComponents(String first, String second)
	{
		if (second.length() == 0)
		{
			return first;
		}
		else if (first.length() == 0)
		{
			return second;
		}
		else if (first.endsWith("/") || second.startsWith("/"))
		{
			return first + second;
		}
		else
		{
			return first + '/' + second;
		}
	}

	/**
	 * "/a/b" gives "/a", "/a" gives "/", "/" gives "/" again and "a" gives ""; getParentLocation
	 * treats the last two results as having no parent.
	 */
	private static String removeLastComponent(String locPath)
	{
		int i = locPath.lastIndexOf('/');
		return (i > -1 ?
				(i > 0 ? locPath.substring(0, i) : "/") :
				"");
	}

	private static String getLastComponent(String locPath)
	{
		if (locPath.length() == 0)
		{
			return null;
		}
		else if (locPath.equals("/"))
		{
			return null;
		}
		else
		{
			int i = locPath.lastIndexOf('/');
			if (i > -1)
			{
				return locPath.substring(i + 1);
			}
			else
			{
				return locPath;
			}
		}
	}
	
	/**
	 * Public factories pass true so that input paths are normalized; several methods that derive a
	 * path from an existing location pass false.
	 */
	private static ILocation getLocationInternal(String repoName, String locPath, String revision, boolean normalizePath)
	{
		return new Location(repoName, locPath, revision, normalizePath);
	}

	/**
	 * All three arguments must be non-null. The repository name still makes the constructor throw
	 * if the path is relative.
	 */
	public static ILocation getLocationWithRepositoryAndRevision(String repoName, String locPath, String revision)
	{
		if (repoName == null)
		{
			throw new IllegalArgumentException("repoName is null");
		}
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		if (revision == null)
		{
			throw new IllegalArgumentException("revision is null");
		}
		return getLocationInternal(repoName, locPath, revision, true);
	}

	public static ILocation getLocationWithRevision(String locPath, String revision)
	{
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		if (revision == null)
		{
			throw new IllegalArgumentException("revision is null");
		}
		return getLocationInternal(null, locPath, revision, true);
	}

	public static ILocation getLocationWithRepository(String repoName, String locPath)
	{
		if (repoName == null)
		{
			throw new IllegalArgumentException("repoName is null");
		}
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		return getLocationInternal(repoName, locPath, null, true);
	}

	public static ILocation getLocation(String locPath)
	{
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		return getLocationInternal(null, locPath, null, true);
	}
	
	/**
	 * Unlike the other factories, repository and revision may be null here; only the path is
	 * required.
	 */
	public static ILocation getLocation(String repoName, String locPath, String revisionName)
	{
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		return getLocationInternal(repoName, locPath, revisionName, true);
	}

	public boolean containsRepositoryName()
	{
		return repoName != null;
	}
	
	public boolean isRelative()
	{
		return relativeLocPath;
	}
	
	/**
	 * Root must be absolute, and when both locations have repository names they must match. An
	 * absolute location returns itself. A relative one is resolved through root.append(this), and
	 * this revision then replaces the result's revision only when this location has one.
	 */
	public ILocation getAbsoluteLocation(ILocation root)
	{
		if (root == null)
		{
			throw new IllegalArgumentException("root is null");
		}
		if (root.isRelative())
		{
			throw new IllegalArgumentException("root " + root + " is relative");
		}
		if (containsRepositoryName() && root.containsRepositoryName() && !repoName.equals(root.getRepositoryName()))
		{
			throw new IllegalArgumentException("root repository " + root.getRepositoryName() + " differs from this repository " + repoName);
		}
		if (!isRelative())
		{
			return this;
		}
		else
		{
			ILocation absLoc = root.append(this);
			if (revision != null)
			{
				absLoc = absLoc.setRevision(revision);
			}
			return absLoc;
		}
	}
	
	/**
	 * Strips root's path as a prefix and returns a relative location with no repository, this
	 * revision and an unnormalized path. A '/' is added to root's path before the prefix test so
	 * that "/ab" does not count as lying under "/a". The '/' is skipped only when root's path is
	 * empty and this path is relative, because then every path matches. Example: this "/a/b/c"
	 * with root "/a" gives "b/c", and an equal path gives "".
	 */
	public ILocation getRelativeLocation(ILocation root)
	{
		if (root == null)
		{
			throw new IllegalArgumentException("root is null");
		}
		if (containsRepositoryName() && root.containsRepositoryName() && !repoName.equals(root.getRepositoryName()))
		{
			throw new IllegalArgumentException("root repository " + root.getRepositoryName() + " differs from this repository " + repoName);
		}
		String otherPath = root.getLocationPath();
		if (locPath.equals(otherPath))
		{
			return getLocationInternal(null, "", revision, false);
		}
		else
		{
			if ((otherPath.length() != 0 || !isRelative()) && !otherPath.endsWith("/"))
			{
				otherPath += '/';
			}
			if (!locPath.startsWith(otherPath))
			{
				throw new IllegalArgumentException("root " + root + " is not root of this " + this);
			}
			else
			{
				return getLocationInternal(null, locPath.substring(otherPath.length()), revision, false);
			}
		}
	}
	
	/**
	 * Uses the same prefix test as getRelativeLocation, but returns false instead of throwing. A
	 * root with an empty path is a root of every location whose repository does not conflict.
	 */
	public boolean hasRootLocation(ILocation root)
	{
		if (root == null)
		{
			throw new IllegalArgumentException("root is null");
		}
		if (containsRepositoryName() && root.containsRepositoryName() && !repoName.equals(root.getRepositoryName()))
		{
			return false;
		}
		String otherPath = root.getLocationPath();
		if (otherPath.length() == 0)
		{
			return true;
		}
		if (locPath.equals(otherPath))
		{
			return true;
		}
		else
		{
			if (!otherPath.endsWith("/"))
			{
				otherPath += '/';
			}
			if (!locPath.startsWith(otherPath))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * split drops trailing empty strings, and an absolute path yields one empty first element,
	 * which is subtracted: "/a/b" splits into ["", "a", "b"] and counts 2, and "a/b" also counts
	 * 2.
	 */
	public int getComponentCount()
	{
		if (locPath.length() == 0)
		{
			return 0;
		}
		else if (locPath.equals("/"))
		{
			return 0;
		}
		else
		{
			String[] components = locPath.split("/");
			return isRelative() ? components.length : components.length - 1;
		}
	}

	public String getLastComponent()
	{
		return getLastComponent(locPath);
	}
	
	@Nullable
	public String getLastComponentExtension()
	{
		// The extension starts at the last dot and includes it: "x.tar.gz" gives ".gz". A name
		// without a dot gives "", and null comes only from the empty path or the root.
		String lastComponent = getLastComponent();
		if (lastComponent == null)
		{
			return null;
		}
		else
		{
			int dotIndex = lastComponent.lastIndexOf('.');
			return (dotIndex >= 0 ? lastComponent.substring(dotIndex) : "");
		}
	}
	
	@Nullable
	public String getLastComponentWithoutExtension()
	{
		// "x.tar.gz" gives "x.tar"; a name without a dot is returned whole.
		String lastComponent = getLastComponent();
		if (lastComponent == null)
		{
			return null;
		}
		else
		{
			int dotIndex = lastComponent.lastIndexOf('.');
			return (dotIndex >= 0 ? lastComponent.substring(0, dotIndex) : lastComponent);
		}
	}

	public String getFirstComponent()
	{
		return getComponent(0);
	}
	
	public String getComponent(int n)
	{
		if (locPath.length() == 0)
		{
			return null;
		}
		else if (locPath.equals("/"))
		{
			return null;
		}
		// abs skips the empty element in front of an absolute path. The split limit n+2+abs keeps
		// the wanted element out of the last slot, which holds the unsplit rest. Example: "/a/b/c"
		// with n 1 uses limit 4, gives ["", "a", "b", "c"] and returns "b". An index past the end
		// gives null.
		int abs = isRelative() ? 0 : 1;
		String[] components = locPath.split("/", n + 2 + abs);
		if (n + abs < components.length)
		{
			return components[n + abs];
		}
		else
		{
			return null;
		}
		
	}

	public List getComponents()
	{
		// parseSequence drops the leading '/', so absolute and relative paths give the same list.
		// The list cannot grow or shrink, but elements can be replaced.
		return parseSequence(locPath);
	}

	/**
	 * Returns the first index where the whole sequence matches in order, or -1 when none does. An
	 * empty sequence gives 0. Example: path "/a/b/c" with ["b", "c"] matches at 1. A sequence
	 * longer than the path never enters the outer loop.
	 */
	public int findComponentSequence(List sequence)
	{
		if (sequence.isEmpty())
		{
			return 0;
		}
		List components = getComponents();
		for (int i = 0; i <= (components.size() - sequence.size()); i++)
		{
			for (int si = 0; si < sequence.size(); si++)
			{
				if (!components.get(i + si).equals(sequence.get(si)))
				{
					break;
				}
				if (si == (sequence.size() - 1))
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * The string is split by parseSequence, so "/b/c/" and "b/c" search for the same sequence.
	 */
	public int findComponentSequence(String sequence)
	{
		return findComponentSequence(parseSequence(sequence));
	}

	public boolean containsComponentSequence(List sequence)
	{
		if (findComponentSequence(sequence) != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean containsComponentSequence(String sequence)
	{
		return containsComponentSequence(parseSequence(sequence));
	}
	
	public boolean containsComponent(String component)
	{
		if (component == null)
		{
			return false;
		}
		else
		{
			if (findComponentSequence(Collections.singletonList(component)) != -1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * True only for a match at index 0, which includes the empty sequence.
	 */
	public boolean startsWithComponentSequence(List sequence)
	{
		if (findComponentSequence(sequence) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean startsWithComponentSequence(String sequence)
	{
		return startsWithComponentSequence(parseSequence(sequence));
	}
	
	/**
	 * Normalizes, removes one leading '/' and splits on '/': "/a//b/" becomes ["a", "b"]. The root
	 * and the empty string give the shared empty list.
	 */
	public static List parseSequence(String sequence) {
		sequence = normalizePath(sequence);
		if (sequence.length() > 0 && sequence.charAt(0) == '/') {
			sequence = sequence.substring(1);
		}
		if (sequence.length() == 0)
		{
			return Collections.EMPTY_LIST;
		}
		else
		{
			String[] components = sequence.split("/");
			return Arrays.asList(components);
		}
	}
	
	/**
	 * Returns the rest as a relative path with no repository but with this revision; n 0 returns
	 * this unchanged. The split limit n+1+abs leaves the rest unsplit in the last slot. Example
	 * with "/a/b/c": n 1 gives ["", "a", "b/c"] and returns "b/c". n 3 gives four elements, which
	 * equals n+abs, so the result is the empty path. n 4 throws.
	 */
	public ILocation removeFirstComponents(int n)
	{
		if (n == 0)
		{
			return this;
		}
		int abs = isRelative() ? 0 : 1;
		String[] components = locPath.split("/", n + 1 + abs);
		if (n + abs > components.length)
		{
			throw new IllegalArgumentException("The path " + locPath + " has less than " + n + "components ");
		}
		else if (n + abs == components.length)
		{
			return getLocationInternal(null, "", revision, false);
		}
		else
		{
			return getLocationInternal(null, components[n + abs], revision, false);
		}
	}

	/**
	 * The new component must be non-null and contain no '/', so the component count stays the
	 * same; n must index an existing component. The path is rebuilt with a leading '/' for
	 * absolute paths, and repository and revision are kept.
	 */
	public ILocation setComponent(int n, String newComponent)
	{
		if (newComponent == null || newComponent.indexOf('/') != -1)
		{
			throw new IllegalArgumentException("Invalid component: " + newComponent);
		}
		List components = getComponents();
		if (n >= 0 && n < components.size())
		{
			components.set(n, newComponent);
			StringBuffer sb = new StringBuffer();
			if (!isRelative()) {
				sb.append('/');
			}
			for (Iterator iter = components.iterator(); iter.hasNext();)
			{
				String comopnent = (String) iter.next();
				sb.append(comopnent);
				if (iter.hasNext()) {
					sb.append('/'); 
				}
			}
			return getLocationInternal(repoName, sb.toString(), revision, false);
		}
		else
		{
			throw new IllegalArgumentException("Invalid component number: " + n + " (have " + components.size() + " components).");
		}
	}
	
	/*
	 * @see ILocation#addOneComponentTowards(String)
	 */
	public ILocation addOneComponentTowards(String path)
	{
		// Both paths are compared without their leading '/', and a '/' is added to this path so
		// that only whole components match. Example: this "/a" toward "/a/b/c" gives "/a/b". The
		// result is always rooted with '/'. It throws when path equals this path or does not lie
		// under it.
		if (path.startsWith("/"))
		{
			path = path.substring(1);
		}
		String thisPath = this.locPath;
		if (thisPath.startsWith("/"))
		{
			thisPath = thisPath.substring(1);
		}

		if (thisPath.length() != 0 && !thisPath.endsWith("/")) {
			thisPath = thisPath + "/";
		}

		if (path.startsWith(thisPath))
		{
			String rest = path.substring(thisPath.length());
			int slash = rest.indexOf("/");
			if (slash != -1)
			{
				rest = rest.substring(0, slash);
			}
			if (rest.length() != 0)
			{
				return Location.getLocationInternal(this.repoName, "/" + thisPath + rest, this.revision, true);
			}
			else
			{
				throw new IllegalArgumentException(MessageFormat.format("Location ({0}) is equal to path ({1})", new Object[]{this, path}));
			}
		}
		else
		{
			throw new IllegalArgumentException(MessageFormat.format("Location ({0}) is not prefix of path ({1})", new Object[]{this, path}));
		}

	}

	/**
	 * Keeps this repository and revision and normalizes the joined path: "a/" plus "b//c" gives
	 * "a/b/c".
	 */
	public ILocation append(String locPath)
	{
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		if (!isRelativePath(locPath))
		{
			throw new IllegalArgumentException("locPath " + locPath + " is not relative");
		}
		return getLocationInternal(repoName, concatComponents(this.locPath, locPath), revision, true);
	}

	/**
	 * The joined path is not normalized, and the other location's repository and revision are
	 * ignored.
	 */
	public ILocation append(ILocation loc)
	{
		if (loc == null)
		{
			throw new IllegalArgumentException("loc is null");
		}
		if (!loc.isRelative())
		{
			throw new IllegalArgumentException("loc " + loc + " is not relative");
		}
		return getLocationInternal(repoName, concatComponents(this.locPath, loc.getLocationPath()), revision, false);
	}
	
	public String getRepositoryName()
	{
		return repoName;
	}
	
	public ILocation removeRepositoryName()
	{
		return getLocationInternal(null, locPath, revision, false);
	}
	
	public String getLocationPath()
	{
		return locPath;
	}
	
	/**
	 * Returns null for the root, the empty path and a single relative component. Examples: "/a"
	 * has parent "/", and "a/b" has parent "a".
	 */
	public ILocation getParentLocation()
	{
		String parentPath = removeLastComponent(locPath);
		if (!parentPath.equals(locPath) && (parentPath.length() != 0))
		{
			return getLocationInternal(repoName, parentPath, revision, false);
		}
		else
		{
			return null;
		}
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof Location)
		{
			Location other = (Location)obj;
			if ((repoName == null) && (other.repoName != null))
			{
				return false;
			}
			if ((repoName != null) && !repoName.equals(other.repoName))
			{
				return false;
			}
			if ((revision == null) && (other.revision != null))
			{
				return false;
			}
			if ((revision != null) && !revision.equals(other.revision))
			{
				return false;
			}
			return locPath.equals(other.locPath);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sums the hashes of the parts, using zero for a null part, so locations that are equal under
	 * equals hash alike.
	 */
	public int hashCode()
	{
		return (repoName != null ? repoName.hashCode() : 0)
				+ (revision != null ? revision.hashCode() : 0)
				+ locPath.hashCode();
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Location[");
		if (repoName != null)
		{
			buf.append("repository ");
			buf.append(repoName);
			buf.append(", ");
		}
		buf.append("path ");
		buf.append(locPath);
		if (revision != null)
		{
			buf.append(", ");
			buf.append("revision ");
			buf.append(revision);
		}
		buf.append("]");
		return buf.toString();
	}

	public String getRevision()
	{
		return revision;
	}
	
	/**
	 * Repository and path are kept exactly as they are, without normalizing.
	 */
	public ILocation removeRevision()
	{
		return getLocationInternal(repoName, locPath, null, false);
	}
	
	public ILocation setRevision(String revision)
	{
		if (revision == null)
		{
			throw new IllegalArgumentException("revision is null");
		}
		return getLocationInternal(repoName, locPath, revision, false);
	}
	
	/**
	 * Keeps repository and revision. The new path is normalized, and it must be absolute if a
	 * repository is set, or the constructor throws.
	 */
	public ILocation replaceLocationPath(String locPath)
	{
		if (locPath == null)
		{
			throw new IllegalArgumentException("locPath is null");
		}
		return getLocationInternal(repoName, locPath, revision, true);
	}

	public boolean hasRevision()
	{
		return revision != null;
	}
	
	/**
	 * A backslash makes the next character literal, ':' ends the repository part and '#' ends the
	 * path part, so r:/a#7 gives repository "r", path "/a" and revision "7". Null input gives
	 * null. Results go through the public factories, so paths are normalized and a repository with
	 * a relative path throws.
	 */
	public static ILocation deserializeLocation(String strLocation)
	{
		if (strLocation == null)
		{
			return null;
		}

		boolean escaped = false;
		String[] comps = new String[3];
		int index = 0;
		boolean hasRepo = false;
		boolean hasRev = false;

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < strLocation.length(); ++i)
		{
			char c = strLocation.charAt(i);

			// when previous character was escape char
			if (escaped)
			{
				buf.append(c);
				escaped = false;
				continue;
			}

			// c is escape char
			else if (c == '\\')
			{
				escaped = true;
				continue;
			}

			// when we haven't found a split: store character to output buffer
			// otherwise finish this part and start a new buffer
			if (c == REPO_DELIM || c == REVISION_DELIM)
			{
				if (c == REPO_DELIM)
				{
					hasRepo = true;
				}
				if (c == REVISION_DELIM)
				{
					hasRev = true;
				}
				comps[index] = buf.toString();
				++index;
				if (index > 2)
				{
					throw new IllegalArgumentException("Malformed serialized location: " + strLocation);
				}
				buf = new StringBuffer();
			}
			else
			{
				buf.append(c);
			}
		}

		comps[index] = buf.toString();

		// The flags that were seen decide how comps map to parts: without ':' the first part is
		// the path, so /a#7 gives path "/a" and revision "7".
		String repoName = hasRepo ? comps[0] : null;
		String locPath = hasRepo ? comps[1] : comps[0];
		String revision = hasRev 
				? (hasRepo ? comps[2] : comps[1]) 
				: null;
		
		if (locPath == null) {
			locPath = "";
		}
		
		if (repoName != null)
		{
			if (revision != null)
			{
				return getLocationWithRepositoryAndRevision(repoName, locPath, revision);
			}
			else
			{
				return getLocationWithRepository(repoName, locPath);
			}
		}
		else
		{
			if (revision != null)
			{
				return getLocationWithRevision(locPath, revision);
			}
			else
			{
				return getLocation(locPath);
			}
		}
	}
	
	/**
	 * Splits at each unescaped '|' and parses every piece. The backslash stays in the piece, and
	 * deserializeLocation then turns \| into a literal '|'. Input that getNullIfEmptyTrimmed turns
	 * into null gives an empty list.
	 */
	public static List<ILocation> deserializeLocations(String strLocs)
	{
		List<ILocation> result = new ArrayList<ILocation>();
		
		strLocs = StringUtils.getNullIfEmptyTrimmed(strLocs);
		if (strLocs != null)
		{
			while (true)
			{
				int ix = indexOfUnescapedDelim(strLocs);
				if (ix < 0)
				{
					result.add(Location.deserializeLocation(strLocs));
					break;
				}
				else
				{
					result.add(Location.deserializeLocation(strLocs.substring(0, ix)));
					strLocs = strLocs.substring(ix + 1);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A backslash skips the character after it, so an escaped '|' is passed over; in a\\|b the
	 * escaped backslash is skipped and the '|' is a delimiter.
	 */
	private static int indexOfUnescapedDelim(String s)
	{
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			if (c == '\\')
			{
				++i;
			}
			else if (c == LOCATIONS_DELIM)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Each location's serialized text has any '|' escaped with a backslash so that
	 * deserializeLocations can split the joined string again. Order follows the collection's
	 * iterator.
	 */
	public static String serialize(Collection<ILocation> locs)
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<ILocation> i = locs.iterator(); i.hasNext();)
		{
			sb.append(i.next().serialize().replace(String.valueOf(LOCATIONS_DELIM), "\\" + LOCATIONS_DELIM));
			if (i.hasNext())
			{
				sb.append(LOCATIONS_DELIM);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Every part is escaped so that delimiters inside names survive deserializeLocation:
	 * repository "r", path "/a" and revision "7" give r:/a#7.
	 */
	public String serialize()
	{
		StringBuilder buf = new StringBuilder();
		String repo = getRepositoryName();
		if (repo != null)
		{
			buf.append(escapeString(repo));
			buf.append(REPO_DELIM);
		}
		buf.append(escapeString(getLocationPath()));
		if (hasRevision())
		{
			buf.append(REVISION_DELIM);
			buf.append(escapeString(getRevision()));
		}
		return buf.toString();
	}
	
	/**
	 * Backslashes are doubled first; doing it after escaping ':' and '#' would also double the
	 * escapes just added. Replacement strings treat backslash as an escape, so each backslash in
	 * the output needs two in the string value.
	 */
	private static String escapeString(String s)
	{
		return s.replaceAll("\\\\", "\\\\\\\\").replaceAll(REPO_DELIM_STR, "\\\\" + REPO_DELIM_STR).replaceAll(REVISION_DELIM_STR, "\\\\" + REVISION_DELIM_STR);
	}

	private static final String PATH_COMPONENT_CURRENT_FOLDER = ".";
	private static final String PATH_COMPONENT_PARENT_FOLDER = "..";

	/**
	 * A "." component is skipped. A ".." removes the last kept component, or is dropped when none
	 * is left. The path is rebuilt with a trailing '/', which Location's replaceLocationPath
	 * normalizes away while keeping repository and revision. Example: "/a/./b/../c" becomes
	 * "/a/c", and "a/.." becomes the empty relative path.
	 */
	public static ILocation getCanonicalLocation(ILocation loc)
	{
		if (loc == null)
		{
			throw new IllegalArgumentException("loc is null");
		}
		int compCount = loc.getComponentCount();
		if (compCount == 0)
		{
			return loc;
		}
		else
		{
			List components = new ArrayList(compCount);
			for (int i = 0; i < compCount; ++i)
			{
				String comp = loc.getComponent(i);
				if (!PATH_COMPONENT_CURRENT_FOLDER.equals(comp))
				{
					if (PATH_COMPONENT_PARENT_FOLDER.equals(comp))
					{
						if (components.size() > 0)
						{
							components.remove(components.size() - 1);
						}
					}
					else
					{
						components.add(comp);
					}
				}
			}
			StringBuffer locPath = new StringBuffer();
			if (!loc.isRelative())
			{
				locPath.append('/');
			}
			for (Iterator iter = components.iterator(); iter.hasNext();)
			{
				String comp = (String)iter.next();
				locPath.append(comp);
				locPath.append('/');
			}
			return loc.replaceLocationPath(locPath.toString());
		}
	}

}
