package com.belvenix.assembly;

import com.belvenix.taglib.BaseTag;
import com.belvenix.util.DataTools;

import javax.servlet.jsp.JspException;

/**
 * Loads an assembly by writing a script tag that points to its url.
 */
public class LoadAssemblyTag extends BaseTag {
  /**
   * url of the assembly script
   */
  public String url;

  // write the script tag that loads the assembly
  public int doStartTag() throws JspException {
    init();
    try {
      // A null url is appended as the text "null", producing src='null'.
      pageContext.getOut().write(
          new StringBuffer("<SCRIPT src='").append(url).append("'></SCRIPT>\n")
              .toString());
    } catch (Throwable e) {
      log.error("Exception while attempting to process a loadAssembly tag.", e);
      // The stack trace travels only as message text; the original exception is not chained as the
      // cause.
      throw new JspException(DataTools.getStackTrace(e));
    }
    // Any body between the tags is never evaluated.
    return (SKIP_BODY);
  }

  // set the assembly script url
  public void setUrl(final String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  private final void initDefaults() {
    url = null;
  }

  public LoadAssemblyTag() {
    initDefaults();
  }

}
