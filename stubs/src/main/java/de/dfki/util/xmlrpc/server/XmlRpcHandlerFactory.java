/*
 * Stand-in for de.dfki.util.xmlrpc.server (not served): makes an Apache XML-RPC 3.1.3 XmlRpcHandler out
 * of any object. A call "handler.method[:Type1:Type2...]" goes to the object's public method of that
 * name and arity (and parameter types, if given) whose parameters the received values convert to (see
 * XmlRpc for the conversion); an exception of the method comes back as an XML-RPC fault.
 */
package de.dfki.util.xmlrpc.server;

import de.dfki.delight.common.HideValueLogs;
import de.dfki.util.xmlrpc.XmlRpc;
import de.dfki.util.xmlrpc.conversion.TypeConversionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

public class XmlRpcHandlerFactory {

  private static final Logger LOG = Logger.getLogger(XmlRpcHandlerFactory.class.getName());

  public static XmlRpcHandler createHandlerFor(Object target) {
    return new ReflectiveHandler(target);
  }

  /** calls the public methods of one object */
  public static class ReflectiveHandler implements XmlRpcHandler {

    private final Object m_target;

    private final List<Method> m_methods = new ArrayList<>();

    public ReflectiveHandler(Object target) {
      m_target = target;
      XmlRpc.permitApi(target.getClass());
      for (Method method : target.getClass().getMethods())
        if (method.getDeclaringClass() != Object.class && !method.isBridge()
            && !Modifier.isStatic(method.getModifiers())) {
          try {
            method.setAccessible(true); // public methods of a non-public class
          } catch (RuntimeException e) {
            // stays as it is
          }
          m_methods.add(method);
        }
    }

    /** the methods that can be called */
    public List<Method> getMethods() {
      return Collections.unmodifiableList(m_methods);
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException {
      String name = request.getMethodName().substring(request.getMethodName().indexOf('.') + 1);
      String signature = null;
      if (name.indexOf(':') >= 0) {
        signature = name.substring(name.indexOf(':'));
        name = name.substring(0, name.indexOf(':'));
      }
      Object[] wireArgs = new Object[request.getParameterCount()];
      for (int i = 0; i < wireArgs.length; i++)
        wireArgs[i] = request.getParameter(i);

      TypeConversionException conversionError = null;
      for (Method method : m_methods) {
        if (!method.getName().equals(name) || method.getParameterCount() != wireArgs.length
            || (signature != null && !signature.equals(XmlRpc.signature(method))))
          continue;
        java.lang.reflect.Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[wireArgs.length];
        try {
          for (int i = 0; i < args.length; i++)
            args[i] = XmlRpc.fromXmlRpc(wireArgs[i], types[i], XmlRpc.isPolymorph(m_target.getClass(), method, i));
        } catch (TypeConversionException e) {
          conversionError = e; // maybe another overload fits
          continue;
        }
        return invoke(method, args);
      }
      if (conversionError != null)
        throw new XmlRpcException("parameters of " + request.getMethodName() + ": " + conversionError.getMessage(),
            conversionError);
      throw new XmlRpcNoSuchHandlerException("No method " + request.getMethodName() + " with " + wireArgs.length
          + " parameters in " + m_target.getClass().getName());
    }

    private Object invoke(Method method, Object[] args) throws XmlRpcException {
      if (LOG.isLoggable(Level.FINE)) {
        StringBuilder call = new StringBuilder(method.getName()).append('(');
        for (int i = 0; i < args.length; i++) {
          String value = XmlRpc.findAnnotation(m_target.getClass(), method, i, HideValueLogs.class) != null ? "<hidden>"
              : String.valueOf(args[i]);
          call.append(i == 0 ? "" : ", ").append(value.length() > 200 ? value.substring(0, 200) + "..." : value);
        }
        LOG.fine("call " + call.append(')'));
      }
      Object result;
      try {
        result = method.invoke(m_target, args);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        LOG.info("call of " + method.getName() + " failed: " + cause);
        LOG.log(Level.FINE, "call of " + method.getName() + " failed", cause);
        throw XmlRpc.toFault(cause);
      } catch (IllegalAccessException e) {
        throw new XmlRpcException("cannot call " + method, e);
      }
      if (method.getReturnType() == void.class)
        return null;
      try {
        return XmlRpc.toXmlRpc(result, method.getGenericReturnType(), XmlRpc.isPolymorph(m_target.getClass(), method, -1));
      } catch (TypeConversionException e) {
        throw new XmlRpcException("result of " + method.getName() + ": " + e.getMessage(), e);
      }
    }
  }
}
