/*
 * Stand-in for de.dfki.inquisitor.net (not served): the web side of a Delight server. GET <path>/ lists
 * the handlers of the server with their callable methods and the @Documentation of each (methods with
 * hide=true left out); GET <path>/<handler> shows one handler. The init parameters microMvnGroupId,
 * microMvnArtifactId and microMvnVersion name the service in the page title.
 */
package de.dfki.inquisitor.net;

import de.dfki.delight.common.Documentation;
import de.dfki.util.xmlrpc.XmlRpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    @SuppressWarnings("unchecked")
    Map<String, Object> handlers = (Map<String, Object>) getServletContext().getAttribute(DelightServerManager.HANDLERS_ATTRIBUTE);
    String path = request.getPathInfo();
    String onlyHandler = path == null || path.length() <= 1 ? null : path.substring(1);
    if (handlers == null || (onlyHandler != null && !handlers.containsKey(onlyHandler))) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such handler");
      return;
    }
    String title = getInitParameter("microMvnArtifactId") == null ? "Delight services"
        : getInitParameter("microMvnGroupId") + ":" + getInitParameter("microMvnArtifactId") + ":"
            + getInitParameter("microMvnVersion");
    String endpoint = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/";

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.println("<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>");
    for (Map.Entry<String, Object> entry : handlers.entrySet()) {
      if (onlyHandler != null && !onlyHandler.equals(entry.getKey()))
        continue;
      Class<?> type = entry.getValue().getClass();
      out.println("<h2>" + escape(entry.getKey()) + "</h2><p>XML-RPC endpoint " + escape(endpoint) + ", method names '"
          + escape(entry.getKey()) + ".&lt;method&gt;'</p><dl>");
      Method[] methods = type.getMethods();
      Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
      for (Method method : methods) {
        if (method.getDeclaringClass() == Object.class || method.isBridge() || Modifier.isStatic(method.getModifiers()))
          continue;
        String text = null;
        boolean bHidden = false;
        for (Method declaration : XmlRpc.declarations(type, method)) {
          Documentation doc = declaration.getAnnotation(Documentation.class);
          if (doc != null) {
            bHidden |= doc.hide();
            if (text == null && !doc.value().isEmpty())
              text = doc.value();
          }
        }
        if (!bHidden)
          out.println("<dt><code>" + escape(signature(type, method)) + "</code></dt><dd>" + (text == null ? "" : text) + "</dd>");
      }
      out.println("</dl>");
    }
    out.println("</body></html>");
  }

  private static String signature(Class<?> type, Method method) {
    StringBuilder signature = new StringBuilder(method.getGenericReturnType().getTypeName().replaceAll("[\\w.]+\\.", ""))
        .append(' ').append(method.getName()).append('(');
    java.lang.reflect.Type[] params = method.getGenericParameterTypes();
    for (int i = 0; i < params.length; i++) {
      Named named = XmlRpc.findAnnotation(type, method, i, Named.class);
      signature.append(i == 0 ? "" : ", ").append(params[i].getTypeName().replaceAll("[\\w.]+\\.", ""))
          .append(' ').append(named != null ? named.value() : "arg" + i);
    }
    return signature.append(')').toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
