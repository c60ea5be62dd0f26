/*
 * Keeps a licensing users file in an ordered property map. It loads the file from a stream, file
 * or string, rewrites legacy enterprise keys and values, and writes it back in the same order.
 * Numbered "assignment" keys (a prefix plus an index) are read in index order, filled in at the
 * first free index, and blanked rather than removed. License groups come from keys shaped prefix +
 * id + "Size", and add-on licenses are inferred from keys that start with "named" or "concurrent".
 * Every method works on the single props field, and each load replaces it entirely.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.OrderedProperties;
import com.cydevia.core.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class UsersFile {
    /**
     * Replaced by a fresh instance on every load, so values set earlier are dropped when a new
     * file is loaded.
     */
    private OrderedProperties props = new OrderedProperties();
    
    public String getPropertyValue(String property) {
        return props.getProperty(property);
    }
    
    /**
     * Returns the number after the prefix; a key equal to the prefix gives 0 (prefix "p": "p"
     * gives 0, "p12" gives 12); a non-digit suffix such as "pX" throws NumberFormatException.
     */
    private int getPropertyIndex(String property, String indexedProperty) {
        String numStr = indexedProperty.substring(property.length());
        int num = 0;
        if (numStr.length() > 0) {
            num = Integer.parseInt(numStr);
        }
        return num;
    }
    
    /**
     * Collects the trimmed, non-blank values of keys starting with property, ordered by index
     * through the TreeMap; indexes that parse equal, such as "p1" and "p01", keep the last one
     * iterated. Example: p2=b, p1=a, p3="" with count 1 gives [a]; a negative count means no
     * limit.
     */
    @NotNull
    public String[] getAssignmentPropertyValues(String property, int count) {
        if (count == 0) {
            return new String[0];
        }
        
        SortedMap<Integer,String> assignmentsMap = new TreeMap<Integer,String>();
        
        Iterator<Map.Entry<String, String>> iter = props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            
            if (key.startsWith(property)) {
                String value = entry.getValue().trim();
                if (value.length() == 0) {
                    continue;
                }
                int num = getPropertyIndex(property, key);
                
                assignmentsMap.put(num, value);
            }
        }
        
        List<String> assignments = new ArrayList<String>(assignmentsMap.values());
        if (count >= 0 && assignments.size() > count) {
            assignments = assignments.subList(0, count);
        }
        return assignments.toArray(new String[assignments.size()]);
    }
    
    /**
     * Returns the text between the prefix and "Size" for each matching key, in the map's iteration
     * order; with prefix "g", key "gTeamSize" yields "Team" and "gSize" yields "".
     */
    @NotNull
    public List<String> getGroupsForLicense(@NotNull String licenseGroupPrefix)
    {
    	List<String> result = new ArrayList<String>();
    	Pattern patter = createPatterForLicenseGroup(licenseGroupPrefix);
    	Iterator<Map.Entry<String, String>> iter = this.props.entrySet().iterator();
    	while (iter.hasNext())
    	{
    		Map.Entry<String, String> entry = iter.next();
    		String key = entry.getKey();
    		Matcher matcher = patter.matcher(key);
    		if(matcher.matches())
    		{
				result.add(matcher.group(1));
    		}
    	}
    	return result;
    }
    
    
	/**
	 * Reads the exact key and parses it as an int; a missing key throws IllegalArgumentException
	 * and a non-numeric value throws NumberFormatException.
	 */
	public int getGroupSize(@NotNull String licenseGroupId)
	{
		String result = (String) this.props.get(licenseGroupId);
		if (result != null)
		{
			return Integer.parseInt(result);
		}
		
		throw new IllegalArgumentException("Licence group '" + licenseGroupId + "' does not exists in users file");
	}

	/**
	 * The prefix is quoted, so regex characters in it match literally; the captured middle may be
	 * empty.
	 */
	@NotNull
	private Pattern createPatterForLicenseGroup(@NotNull String licenseGroupPrefix)
	{
		return Pattern.compile("^"+ Pattern.quote(licenseGroupPrefix) + "(.*)" + "Size" + "$");
	}
    
    public void setPropertyValue(String property, String value) {
        this.props.setProperty(property, value);
    }

    /**
     * Hands afterProperty to OrderedProperties so it can place a new key relative to that existing
     * one.
     */
    public void setPropertyValue(String property, String value, String afterProperty) {
        props.setProperty(property, value, null, afterProperty);
    }
    
    /**
     * Picks the lowest index with a blank value, capped at one past the highest set index, and
     * returns that key plus the key of the index before it, or null. Example: p1=a, p2="", p3=c
     * gives ["p2","p1"]; p1=a, p2=b gives ["p3","p2"]; no keys gives ["p1", null].
     */
    private String[] findFirstFreeAssignmentProperty(String property) {
        int firstFree = Integer.MAX_VALUE;
        int lastSet = 0;
        
        Iterator<Map.Entry<String, String>> iter = props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            
            if (key.startsWith(property)) {
                int idx = getPropertyIndex(property, key);
                String value = entry.getValue().trim();
                if (value.length() == 0) {
                    firstFree = Math.min(firstFree, idx);
                } else {
                    lastSet = Math.max(lastSet, idx);
                }
            }
        }
        firstFree = Math.min(firstFree, lastSet + 1);
        
        String[] ret = new String[2];
        ret[0] = property + firstFree;
        if (firstFree > 1) {
            ret[1] = property + (firstFree - 1);
        }
        return ret;
    }
    
    /**
     * The free slot is recomputed for every value, because writing the previous value filled the
     * slot it found.
     */
    public void addAssignmentPropertyValues(String property, String... values) {
        for (String value : values) {
            String[] indexedProps = findFirstFreeAssignmentProperty(property);
            setPropertyValue(indexedProps[0], value, indexedProps[1]);
        }
    }
    
    /**
     * Keys match any text, then the suffix, then digits; the suffix is not quoted, so it acts as a
     * regex. Values must equal exactly, untrimmed. Matches are collected first and blanked after
     * the loop, which leaves slots that findFirstFreeAssignmentProperty can reuse.
     */
    public void removeAssignmentPropertyValue(String propertySuffix, String value) {
        String regexStr = ".*" + propertySuffix + "\\d+";
        Pattern regex = Pattern.compile(regexStr);
        
        Set<String> toClean = new HashSet<String>();
        
        Iterator<Map.Entry<String, String>> iter = props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            
           if (regex.matcher(key).matches()) {
               if (value.equals(entry.getValue())) {
                   toClean.add(key);
               }
            }
        }
        
        for (String key : toClean) {
            props.setProperty(key, "");
        }
    }
    
    /**
     * The old-format conversion runs on every load, so callers always see the current key names.
     */
    public void load(InputStream is) throws IOException {
        this.props = new OrderedProperties();
        this.props.load(is);
        
        convertFromOldFormat(props);
    }
    
    /**
     * Key prefixes and suffix stripped by getAddonLicenses.
     */
    private final static @NotNull String NAMED = "named";
    private final static @NotNull String CONCURRENT = "concurrent";
    private final static @NotNull String USER = "User";

    /**
     * Key whose comma-separated value getDefaultAddons splits.
     */
    public final static @NotNull String DEFAULT_ADDON_LICENSES = "defaultAddonLicenses";
    
    /**
     * Keys starting with namedEnterpriseUser or concurrentEnterpriseUser get the ALM named or
     * concurrent key prefix, keeping their suffix ("namedEnterpriseUser3" becomes the ALM named
     * key plus "3"). Renames are gathered and applied after the loop, so keys do not change during
     * iteration. A defaultUserLicense value of "enterprise", in any case, is replaced in place
     * with the ALM id.
     */
    private static void convertFromOldFormat(OrderedProperties props) {
        Map<String, String> oldToNewProperties = new HashMap<String, String>();

        Iterator iter = props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();

            String namedEnterpriseProperty = "namedEnterpriseUser";
            if (name.startsWith(namedEnterpriseProperty)) {
                oldToNewProperties.put(name, UserLicenseEnum.ALM.nameBuilder().getNamedUserKey()
                        + name.substring(namedEnterpriseProperty.length()));
            }
            
            String concurrentEnterpriseProperty = "concurrentEnterpriseUser";
            if (name.startsWith(concurrentEnterpriseProperty)) {
                oldToNewProperties.put(name, UserLicenseEnum.ALM.nameBuilder().getConcurrentUserKey()
                        + name.substring(concurrentEnterpriseProperty.length()));
            }
            
            if (name.equals("defaultUserLicense")) {
                String value = (String) entry.getValue();
                if ("enterprise".equalsIgnoreCase(value)) {
                    entry.setValue(UserLicenseEnum.ALM.getId());
                }
            }
        }

        for (Map.Entry<String, String> entry : oldToNewProperties.entrySet()) {
            String oldKey = entry.getKey();
            String newKey = entry.getValue();

            props.renameProperty(oldKey, newKey);
        }
    }
    
    /**
     * For keys starting with named or concurrent, removes that prefix and skips
     * <licenseId>Group... forms. It then strips trailing digits, drops the last USER.length()
     * characters without checking them, and cuts at "Group". The result is kept only if it is not
     * a known user license: "namedFooUser2" becomes "FooUser2", then "FooUser", then "Foo". The
     * set removes duplicates.
     */
    @NotNull
    public Set<AddonLicense> getAddonLicenses() {
        Set<AddonLicense> addons = new HashSet<AddonLicense>();
      
        Pattern licenseGroupPattern = createSearchLicenceWithGroupPattern();
        
        Iterator iter = props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            
            String addon = (String) entry.getKey(); 
            
            if (addon.startsWith(NAMED)) {
                addon = addon.substring(NAMED.length());
            } else if (addon.startsWith(CONCURRENT)) {
                addon = addon.substring(CONCURRENT.length());
            } else {
                continue;
            }
            
            if(licenseGroupPattern.matcher(addon).matches() == false)
            {
            	addon = addon.replaceAll("\\d*$", "");
	            addon = addon.substring(0, addon.length() - USER.length());
	            
	            int groupIndex = addon.indexOf("Group");
	            if(groupIndex != -1)
	            {
	            	addon = addon.substring(0, groupIndex);
	            }
	            
	            if (UserLicenseEnum.fromStringOrNull(addon) == null) {
	                addons.add(AddonLicense.fromAddonId(addon));
	            }
            }
        }
        
        return addons;
    }

	/**
	 * License ids are matched case-insensitively, followed by a case-sensitive "Group" and
	 * anything after it.
	 */
	@NotNull
	private Pattern createSearchLicenceWithGroupPattern()
	{
		Set<String> licenses = new HashSet<String>();
	    for (UserLicenseEnum license : UserLicenseEnum.values()) {
	        licenses.add(license.getId());
	    }
	    
	    String licensesRegexp = StringUtils.join(licenses, "|");
	    Pattern pattern =  Pattern.compile("(?i)(" + licensesRegexp + ")(?-i)" + "Group" + ".*");
		return pattern;
	}
    
    
    /**
     * The stream is closed in finally even when parsing fails.
     */
    public void load(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        
        try {
            load(is);
        } finally {
            is.close();
        }
    }
    
    /**
     * Uses the platform default charset for the bytes; an IOException, which a byte array stream
     * would not normally cause, is rethrown unchecked.
     */
    public void load(String s) {
        try {
            load(new ByteArrayInputStream(s.getBytes()));
        } catch (IOException e) {
            throw new RuntimeException("Internal Error.", e);   //$NON-NLS-1$
        }
    }
    
    /**
     * A null header writes no header comment.
     */
    public void save(OutputStream os) throws IOException {
    	this.props.store(os, /*header*/null);
    }
    
    public void save(File f) throws IOException {
        FileOutputStream os = new FileOutputStream(f);
        
        try {
            save(os);
        } finally {
            os.close();
        }
    }

	/**
	 * Decodes with OrderedProperties.ENCODING so the text matches what save wrote; returns "" if
	 * saving fails.
	 */
	@Override
	public String toString()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			save(out);
			return new String(out.toByteArray(), OrderedProperties.ENCODING);
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * Entries are trimmed and empty ones dropped, so "a, ,b" gives [a, b].
	 */
	@NotNull
	public List<String> getDefaultAddons()
	{
		return Arrays.asList(StringUtils.splitNoEmptyTrimmed(getPropertyValue(DEFAULT_ADDON_LICENSES), ","));
	}
}
