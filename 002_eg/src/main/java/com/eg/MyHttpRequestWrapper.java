/*
 * Wraps a servlet request so that parameter values come back trimmed and passed through
 * commons-lang escapeSql, which doubles single quotes.
 */
package com.eg;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringEscapeUtils;

public class MyHttpRequestWrapper extends HttpServletRequestWrapper {

	public MyHttpRequestWrapper(HttpServletRequest servletRequest) {
		super(servletRequest);
	}
	public String getParameter(String parameter){
        String value = null;
        value = super.getParameter(parameter);
        if(value == null){
            return null;
        }     
        // Example: " O'Neil " becomes "O''Neil".
        value = StringEscapeUtils.escapeSql(value.trim());
        return (value);
    }
	public String[] getParameterValues(String parameter) {
        String values[] = null;
        values = super.getParameterValues(parameter);
        if (values == null){
            return null;
        }
        int count= values.length;
        String action[] = new String[count];
        for (int i =0; i<count;i++){
            action[i] = values[i];
            // A null element makes the whole result null rather than being skipped.
            if (action[i] == null){
                return null;
            }
            action[i] =  StringEscapeUtils.escapeSql(action[i].trim());
        }
        return (action);
    }
}
