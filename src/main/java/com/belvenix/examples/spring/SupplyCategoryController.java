package com.belvenix.examples.spring;

import com.belvenix.datasource.DataSource;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * An example Spring MVC controller (spring-servlet.xml maps it to /spring/categories.do): the office
 * supply categories, in the model that SmartClientRPCView sends as the RPC response.
 */
public class SupplyCategoryController implements Controller {

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map model = new HashMap();
        // The data source is looked up by name on every request, and select gets an empty map, so
        // no criteria are passed.
        model.put("categories", DataSource.forName("supplyCategory").select(new HashMap()));
        // The rows reach the view under the "categories" key.
        return new ModelAndView("rpcView", model);
    }
}
