/*
 * Wraps a map of configuration values and expands variable references inside string values each
 * time they are read through get. A reference is an unescaped $ followed either by a name of word
 * characters and dots, which is looked up again through get so nested references expand too, or by
 * jndi:context:key:name, which is answered from a directory context's attributes. interpolate
 * keeps rewriting the last unescaped $ through interpolateVariable until none remain, then turns
 * each \$ into a literal $.
 */
package com.belvenix.base;

import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import org.apache.oro.text.perl.Perl5Util;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.collections.ProxyMap;

public class ConfigParser extends ProxyMap {
	private static Logger log = new Logger(ConfigParser.class.getName());

  	/**
  	 * Swaps the backing map in place; later reads interpolate against the new data.
  	 */
  	public void setConfigData(Map configData) {
			super.map = configData;
	}

	/**
	 * Non-string values come back untouched. If expansion throws, the trace is printed and the
	 * raw, unexpanded string is returned, because ret is only overwritten on success.
	 */
	public Object get(Object key) {
		if (null == key) { // null keys are never looked up
			return null;
		}
		Object ret = super.get(key);
		if (null == ret) {
			return ret;
		}
		if ( !(ret instanceof String) ) {
			return ret;
		}
		try {
			ret = interpolate(ret.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	protected Object interpolate(Object propertyValue) throws Exception {
		if ( propertyValue instanceof String ) {
			String prop = (String)propertyValue;
			return interpolate(prop);
		}
		return propertyValue;
	}

	protected String interpolate(String propertyValue) throws Exception {
		if (propertyValue == null) return null;
		Perl5Util pRE = new Perl5Util();
		String precedes = null, nextVar = null;
		// Greedy group 1 runs up to the last $ that is not preceded by a backslash (or sits at the
		// start), so references expand right to left and each pass rescans the rewritten text.
		// Example: with a=x, "$a/y" gives precedes "" and nextVar "a/y", which becomes "x/y".
		while (pRE.match("m#(.*[^\\\\]|^)\\$(.*)#", propertyValue)) {
			precedes = pRE.group(1);
			nextVar = pRE.group(2);
			propertyValue = (precedes == null ? "" : precedes) + interpolateVariable(nextVar);
		}
		// Escaped \$ sequences are only unescaped after the loop, so they are never taken as
		// references.
		propertyValue = pRE.substitute("s'\\\\\\$'\\$'g", propertyValue);
		return propertyValue;
	}

	protected String interpolateVariable(String variableAndSuffix) throws Exception {

		String varName = null;
		Object expansion = null;
		String retVal = null;
		
		Perl5Util pRE = new Perl5Util();
		// All three parts are interpolated themselves; the name group runs to the next whitespace.
		if ( pRE.match("m#jndi\\:([^:]+):([^:]+)?:(\\S+)#", variableAndSuffix ) ) {
			String ctx_name = interpolate(pRE.group(1));
			String key = interpolate(pRE.group(2));
			String name = interpolate(pRE.group(3));
			Context ctx = JNDI.bindConfiguredContext(ctx_name);
			String vals = "";
			
			if (ctx instanceof DirContext) {
				DirContext dirCtx = (DirContext)ctx;
				Attributes attrs = dirCtx.getAttributes(name, 
						    new  String[] {key});
				Attribute attr = null;
				if (attrs != null) {
					attr = attrs.get(key);
				}
				if ((attrs == null) || (attr == null)) {
					throw new Exception("unable to resolve config variable: "+	variableAndSuffix + 
									" - lookup failed for key: " + key);
				} else {
					NamingEnumeration retAttrs = attr.getAll();
					while (retAttrs.hasMore()) {
						vals += retAttrs.next().toString();
						if (retAttrs.hasMore()) 
							vals += ',';
					}
					// A quote is escaped because the values are embedded in a substitution
					// expression delimited by '.
					if (vals.indexOf("'") != -1) {
						vals = pRE.substitute("s/'/\\\\'/g", vals);
					}
					// Replaces the whole jndi token with the comma-joined attribute values,
					// keeping any text after it.
					String s1 = "s'jndi\\:([^:]+):([^:]+)?:(\\S+)'"+vals+'\'';
					expansion = pRE.substitute(s1, variableAndSuffix);
					return expansion.toString();
				}
			} else {
				throw new Exception("Resolved context type: " + ctx.getClass().getName() + 
										" is not supported.");
			}
		} else if ( pRE.match("m#([\\w.]+)#", variableAndSuffix) ) {
			//word characters or .
			varName = pRE.group(1);		
			// Goes through get, so the referenced value is itself expanded first.
			if ( (expansion = get(varName)) != null) {
				retVal = expansion.toString();
				if (retVal.indexOf("'") != -1) {
					retVal = pRE.substitute("s/'/\\\\'/g", retVal);
				}
				// With no g flag only the first run of word characters and dots, the variable
				// name, is replaced; the rest of the suffix stays.
				String s1 = "s'[\\w.]+'"+retVal+'\'';
				expansion = pRE.substitute(s1, variableAndSuffix);
				return expansion.toString();
			} else {
				throw new Exception("variable expansion failed for variable: "+ varName);
			}
		} else {
			throw new Exception("found variable expansion for directive '"
					            + variableAndSuffix +
					            "'but I'm unable to match the characters "+ 
					            "following as a legitimate variable name. "+
					            "Acceptable variable names must match [a-zA-Z_0-9].");
		}
	}

    public ConfigParser(Map config_data) {
	    super(config_data);
    }

    public ConfigParser() {
	    super(new HashMap());
    }

}
