package app.web;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that serve the web resources.
 */
public abstract class BaseServlet extends HttpServlet {
}
