package com.belvenix.naming;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * This class lets you do various DNS lookups using the configured
 * context.  Lookups are 2 step: first a lookup is done for a
 * given domain or host, then an attribute is pulled off the retrieved
 * attributes.
 * <p>
 * Names that are not found result in <code>null</code> being returned;
 * other naming errors are thrown.
 **/
public class DNS extends Base{
	private static Logger log = new Logger(DNS.class.getName()); 

  /**
   * Directory context used for every lookup; it is assigned only in the constructor.
   */
  protected DirContext ctx;

  /**
   * Get the underlying JNDI Context supporting this DNS wrapper - this allows
   * you to pull stuff off like the the value of the namespace.
   **/
  public DirContext getJNDIContext(){ return this.ctx; }

  /**
   * Get the DNS MX records for a domain.  This method returns a
   * List of all the MX records for the passed domain as Strings,
   * ie, not ordered or parsed in any way.
   * 
   * @param domain the input name for the MX lookup - may be a
   *     domain or a hostname
   * @return a List of String representations of the MX records.
   **/
  public List lookupMX(String domain)
  throws Exception
  {
    // Values come back in the order the directory enumerates them. The result is null if the name
    // is not found or has no MX record.
    return attributeValuesAsList(
          lookup(domain,"MX")
    );
  }

  /**
   * Parse a comma separated list of MX records and return a Map of
   * priority=>hostname for ease of reference
   * @param mxList comma separated MX records, each either
   *     "priority hostname" or just "hostname".
   **/
  public static Map mxMapForList(String mxList) throws Exception{
    // Splits on commas only. For example, "10 a.example, 20 b.example" gives two entries, and the
    // patterns below deal with the whitespace around each one.
    return mxMapForList(DataTools.simpleSplit(mxList,","));
  }

  /**
   * Keys are Integer priorities, and result is reassigned from each putMultipleAsList call. A null
   * list gives null and an empty list gives an empty map.
   */
  public static Map mxMapForList(List mxList) throws Exception{
    if (mxList == null) return null;
    Map result = new HashMap();
    Perl5Util regex = new Perl5Util();

    for(Iterator i = mxList.iterator(); i.hasNext();){
      String mx = i.next().toString();
      // Perl5Util patterns use # as the delimiter. This branch needs a leading number, then
      // whitespace, then a name. An entry with no non-space characters, such as a blank one,
      // matches neither branch and throws.
      if ( regex.match( "#(\\d+)\\s+(\\S+)#",mx) ) {
        result = DataTools.putMultipleAsList(result,Integer.valueOf(regex.group(1)),regex.group(2));
      } else if ( regex.match( "#(\\s*(\\S+)\\s*)#",mx) ) {
        // no priority given - default to 1
        result = DataTools.putMultipleAsList(result,new Integer(1),regex.group(2));
      } else {
        throw new Exception("malformed MX: "+mx);
      }
    }
    return result;
  }

  /**
   * Get the DNS NS records for a domain.  This method returns a
   * List of all the NS records for the passed domain as Strings,
   * ie, not ordered or parsed in any way.
   * 
   * @param domain the input name for the NS lookup - may be a
   *     domain or a hostname
   * @return a List of String representations of the NS records.
   **/
  public List lookupNS(String domain)
  throws Exception
  {
    return attributeValuesAsList(
          lookup(domain,"NS")
    );
  }

  /**
   * Forward DNS lookup - pass in a hostname and get back a List of the
   * A records (the addresses) defined for it, or null if the name
   * isn't found.
   **/
  public List lookupAddress(String name)
  throws Exception{
    return attributeValuesAsList(
          lookup(name,"A")
    );
  }

  /**
   * Reverse DNS lookup - pass in an IP address (a String with the
   * normal dotted representation) and get back a List of the "hostnames"
   * associated with that IP.  Note the hostnames are returned internally
   * as Strings, and the method returns null if there's no reverse entry
   * for the passed address or the input isn't a dotted IP address.
   **/
  public List lookupName(String address)
  throws Exception{
    Perl5Util regex = new Perl5Util();
    if (regex.match("#(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)#",address)) {
      address = new StringBuffer()
              .append(regex.group(4)).append('.')
              .append(regex.group(3)).append('.')
              .append(regex.group(2)).append('.')
              .append(regex.group(1)).append(".in-addr.arpa")
              .toString();
      return attributeValuesAsList(
            lookup(address,"PTR")
      );
    } else return null;
  }

  public List attributeValuesAsList(Attribute attr)
  throws Exception
  {
    // Null passes through, so a missing name or record type stays null rather than becoming an
    // empty list.
    if (attr == null) return null;
    List result = new ArrayList();
    for(NamingEnumeration ne = attr.getAll(); ne.hasMore();){
      result.add(ne.next());
    }
    return result;
  }

  public Attribute lookup(String query, String type)
  throws Exception
  {
    Attributes attrs;
    Attribute attr;
    try {
      // Only the requested record type is fetched. get returns null when the name exists but has
      // no record of that type.
      attrs = ctx.getAttributes(query, new String[]{type});
      attr = attrs.get(type);
    } catch (NameNotFoundException nfe) {
      // Only a missing name maps to null; every other naming error propagates to the caller.
      return null;
    }

    return attr;
  }

  /**
   * Create a new DNS client.  The JNDI context is bound from the
   * configuration under "jndi." plus the passed configId, and its
   * environment is used to create the directory context used for
   * all lookups.
   **/
  public DNS(String configId)
  throws Exception
  {
    super();
    // Get the environment of the configured JNDI context
    Context conf = JNDI.bindConfiguredContext(configId);

    // A null configId makes bindConfiguredContext return null, so construction fails here with a
    // NullPointerException.
    this.ctx = new InitialDirContext(conf.getEnvironment());
  }

}
