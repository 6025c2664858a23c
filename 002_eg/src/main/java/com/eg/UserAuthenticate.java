/*
 * Handles a login POST whose JSON body carries username and password. It discards any current
 * session and then compares the input: username "admin" in any letter case together with a
 * password equal to GeoLocationDetails.getCredentials() gets a new session, a session attribute
 * and a 30-minute cookie, with status 200 and an empty body. Every other input gets status 500 and
 * a small JSON error message.
 */
package com.eg;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

public class UserAuthenticate extends HttpServlet
{
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		PrintWriter out = res.getWriter();
		res.setContentType("text/json;charset=UTF-8");
		
		String bodyContent = Utility.getUtilityInstance().getBody(req);
		JsonNode jsonInput = Utility.getUtilityInstance().getInputJson(bodyContent);
		String username = null;
		String password = null;
		// A missing field or an unparsable body leaves the value null, which leads to the "invalid
		// username or password" reply.
		if(jsonInput != null && jsonInput.has("username")) {
			username = jsonInput.get("username").asText();
		}
		if(jsonInput != null && jsonInput.has("password")) {
			password = jsonInput.get("password").asText();
		}
		// getSession() creates a session if there is none, and the lines below then invalidate it,
		// so a successful login always receives a newly created session.
		req.getSession();
		try
		{
			HttpSession httpSession = req.getSession(false);
			if(httpSession != null) {
				httpSession.invalidate();
			}
			
			StringBuffer strrespProps = new StringBuffer();
			
			if (password != null && username != null) 
			{
				if (password.equals(GeoLocationDetails.getCredentials()) && username.equalsIgnoreCase("admin")) 
				{
					httpSession= req.getSession(true);
					res.setStatus(HttpServletResponse.SC_OK);
					httpSession.setAttribute("username", "admin");
					// The cookie stores the username as submitted, so "Admin" keeps its capital
					// letter here.
					Cookie cookie = new Cookie("CollectorLoginCookie", username);
					cookie.setMaxAge(60*30);//setting cookie session timeout 30 mins
					res.addCookie(cookie);
					return;
	
				} else
				{
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					strrespProps.append("{\"error\": \"invalid User\"}");
					out.write(strrespProps.toString());
					return;
				}

			} else {
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				strrespProps.append("{\"error\": \"invalid username or password\"}");
				out.write(strrespProps.toString());
				return;
			}
		} catch (Exception ex)
		{
			RumDataReceiver.logger.error("Error while Authenicating user {}", ex);//NOSONAR
		} finally {
			// Runs on every path, including the early returns, so the writer is flushed and closed
			// once the reply is complete.
			try {
				if(out != null) {
					out.flush();
					out.close();
				}
			}catch(Exception closeEx) {
				out.flush();
				out.close();				
			}
		}
	}
}
