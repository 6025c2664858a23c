/*
 * Servlet filter that passes a request down the chain only when the session has a "username"
 * attribute and a CollectorLoginCookie cookie holds "admin". Any other request gets a JSON error
 * body with status 401, and the chain stops there.
 */
package com.eg;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

public class DashboardAccessFilter implements	Filter {
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException,
			ServletException {

		HttpServletRequest actualRequest = (HttpServletRequest) request;
		actualRequest.setCharacterEncoding("UTF-8");
		// getSession() creates a session when none exists, so a first request gets a new, empty
		// session and fails the username check.
		HttpSession session = actualRequest.getSession();
		StringBuffer out = new StringBuffer();
		PrintWriter httpWriter = response.getWriter();


		// The username check comes first; when it fails, validateCookie is never called.
		if (session.getAttribute("username") == null || !validateCookie(actualRequest)) {
			HttpServletResponse httpResp = (HttpServletResponse) response;
			httpResp.setContentType("text/json;charset=UTF-8");
			out.append("{\"Error\": \"invalid user\"}");
			httpWriter.write(out.toString());
			httpResp.setStatus(401);
		} else {
			filterChain.doFilter(actualRequest, response);

		}

	}

	/**
	 * The name and value comparisons are exact and case-sensitive. The method returns true at the
	 * first matching cookie, and returns false when there are no cookies or none match.
	 */
	private boolean validateCookie(HttpServletRequest actualRequest) {
		Cookie[] cookies = actualRequest.getCookies();
		boolean isValidUser=false;
		
		if(cookies != null){
		for (final Cookie cookie : cookies) {
			if(cookie.getName().equals("CollectorLoginCookie") && cookie.getValue().equals("admin")){
				return true;
			}
		}
		}else{
			return false;
		}
		return isValidUser;
	}
	

	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
