/*
 * Starts the engine when the container initializes this servlet: init fetches the Engine singleton
 * and runs execute, turning an EngineException into a ServletException so initialization fails.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.ccs.engine.Engine;
import com.talrero.ccs.engine.EngineException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class GlueInitializationServlet extends HttpServlet
{
	private static final long serialVersionUID = 50L;

	public void init(ServletConfig config) throws ServletException 
	{
		Engine engine = Engine.instance();
		
		try
		{
			engine.execute();
		}
		catch(EngineException e)
		{
			throw new ServletException(e);
		}
	}
}
