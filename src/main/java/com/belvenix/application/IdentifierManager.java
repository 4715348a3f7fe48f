/*
 * Loads and saves a JavaScript includes file under the configured web root, whose path is built
 * once in the static block. _loadIncludes converts the file's map into the result data.
 * _saveIncludes writes the request's value sets as an includes variable, then runs
 * clearAssemblyCache. Both methods catch exceptions and put their text in a failed result.
 */
package com.belvenix.application;

import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCSystem;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

public class IdentifierManager extends AppBase {

	private static Logger 			log = new Logger(IdentifierManager.class.getName());
	private static JSTranslater 	jsTrans = new JSTranslater();
	private static String			webRoot = null;
	
	public static String includesFileName;

	static {
		try {
			webRoot = config.getPath("webRoot");
		} catch (Exception e) {
			log.error("Can't find webRoot - unable to proceed.", e);
		}
		
		includesFileName = webRoot + "/isomorphicConfig/privateIdentifierIncludes.js";
	}

	public void _loadIncludes() throws Exception {
		try {			
			FileReader includesAppFile = new FileReader(includesFileName);
			result.setData(jsTrans.fromJSMap(includesAppFile));
			includesAppFile.close();
		}
		catch (Exception e) {
			result.setData(e.toString());
			result.setFailure();
		}
	}

	public void _saveIncludes() throws Exception {

		List includes = request.getValueSets();

		try {
			FileWriter exportFile = new FileWriter(includesFileName);
			jsTrans.toJSVariable(includes, "includes", exportFile);
			exportFile.flush();
			exportFile.close();
			// The cache clear starts only after the file is flushed and closed, and waitFor blocks
			// so success is reported only once the process exits.
			Process p = ISCSystem.execute("clearAssemblyCache");
                	p.waitFor();
		    	result.setSuccess();
		} catch (Exception e) {
		    	result.setData(e.toString());
		    	result.setFailure();
		}
	}
}
