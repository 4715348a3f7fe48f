package com.belvenix.naming;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class JNDI extends Base{

  private static Logger log = new Logger(JNDI.class.getName());

	/*
	 * Passed a config category (a directory subtree under jndi) 
	 * binds the context of the JNDI service specified by the
	 * sub-category settings.
	 */
	public static Context bindConfiguredContext(String configId) throws Exception{
		// A null id returns null without reading configuration.
		if(configId == null) return null;

		Config env = config.getSubtree("jndi."+configId);
		if((env == null) || (env.size() == 0)) {
			log.debug("No configuration for JNDI context "+configId+
				" - assuming default initialContext");
		} else {
			log.debug("passing the following environment to JNDI: "+DataTools.prettyPrint(env));
		}

		Context ctx;
		// The id "_container_" is reserved. It returns the container's java:comp/env subcontext
		// rather than the initial context itself.
		if(configId.equals("_container_")){
			// Root of the container's naming service
			log.debug("Detected container context, using new InitialContext(env) lookup method");
			// The Config subtree is copied into a Hashtable because InitialContext takes a
			// Hashtable environment.
			ctx = new InitialContext(new Hashtable(env));
			ctx = (Context) ctx.lookup("java:comp/env");
		} else {
			ctx = new InitialContext(new Hashtable(env));
		}
		return ctx;
	}	

  /**
   * Search the naming service for objects of a specific class, beneath a particular node in the directory hierarchy.
   * @param contextName - top context in directory hierarchy that you want to search from
   * @param clazz - class you are searching for 
   * @return List of JNDISearchResult instances
   * @throws NamingException
   */
  public static List searchTreeForClass(String contextName, Class clazz) throws NamingException {
  	InitialContext ic = new InitialContext();
  	Context ctx = (Context)ic.lookup(contextName);
  	List jres = searchTreeForClass(ctx, contextName, clazz);
    // Both contexts are closed after the search returns.
    ctx.close();
	  ic.close();
  	return jres;
	}

  /**
   * Search the naming service for objects of a specific class, beneath a particular node in the directory hierarchy.
   * @param context - top context in directory hierarchy that you want to search from
   * @param accumulatedPath - String representation of the path used to get to the top context of this search
   * @param clazz - class you are searching for
   * @return List of JNDISearchResult instances
   * @throws NamingException
   */
  public static List searchTreeForClass(Context context, String accumulatedPath, Class clazz)
  throws NamingException{
  	List jres = new ArrayList();
    log.info("searchTreeForClass - accumulatedPath: -->"+accumulatedPath+"<--");
	  NamingEnumeration ne = null;
	 	try{
	 		log.info("Listing: "+accumulatedPath);
	 		// Lists only the immediate bindings. A context that cannot be listed yields an empty
	 		// result, so one unreadable subtree doesn't abort the whole walk.
	 		ne = context.list("");
		}catch(NamingException nex){
		  log.warn("Unable to list context: "+accumulatedPath+" - exception: "+nex.getMessage());
			return jres;
		}

	  while( ne.hasMore() ) {
	    Object o = ne.next();
	    if (o instanceof NameClassPair){
		    NameClassPair ncp = (NameClassPair)o;
		    String name = ncp.getName();
		    String className = ncp.getClassName();
		    
		    log.debug("got NameClassPair with name:"+ncp.getClassName()+", name: "+ncp.getName());
		    
		    // Lookup each object found to see if it is of the class we want
		    Object obj = null;
		    try {
		      // Entries that fail lookup are skipped, not treated as fatal.
		      obj = context.lookup(name);
		    }catch(NamingException nex){
		      log.debug("Unable to lookup name: "+name);
		      continue;
		    }
		    if (clazz.isAssignableFrom(obj.getClass())) {
		    	// The full path is name composed onto accumulatedPath, and the same composed path
		    	// becomes the prefix for any recursion below it.
		    	JNDISearchResult res = new JNDISearchResult(accumulatedPath,name,context.composeName(name, accumulatedPath),className,obj);
		    	jres.add(res);
		    }
		    // an empty name refers to this context itself - don't recurse into it
		    if (Context.class.isAssignableFrom(obj.getClass()) && name != null && !"".equals(name)){
		    	// Recursively search the each new context found
		    	log.debug("recursing into: "+accumulatedPath+" -> "+ name);
		    	// Child contexts are closed after their subtree is searched. A context whose class
		    	// also matches clazz is both reported and recursed into.
		    	DataTools.addAll(jres,searchTreeForClass((Context)obj, context.composeName(name, accumulatedPath),clazz));
		    	((Context)obj).close();
		    }
	    }
	  }
	  return jres;
	}
}
