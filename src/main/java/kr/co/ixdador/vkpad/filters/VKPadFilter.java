/*
 * Wraps each request whose session holds a RenderInfo under the name given by the vkid parameter.
 * Through the wrapper, any parameter value that starts with "_CV2_" is handed on as the text
 * RenderInfo.resolveText returns for it. Other requests and other values pass through unchanged.
 */
package kr.co.ixdador.vkpad.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import kr.co.ixdador.vkpad.keypad.RenderInfo;

/**
 * セッションのキーパッドで入力された値（_CV2_）を解読して、後続のページに渡すフィルタです。
 */
public final class VKPadFilter implements Filter {
   
   public void init(FilterConfig filterConfig){
   }
   
   public void destroy(){
   }
   
   /**
    * セッションにVKIDのキーパッドがある場合、_CV2_の値を解読する要求を後続に渡します。
    */
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                        throws IOException, ServletException {
      
      HttpServletRequest httpRequest = (HttpServletRequest)request;
      // getSession(false) avoids creating a session for requests that never opened a keypad; a
      // missing session or vkid leaves the request unwrapped.
      HttpSession session = httpRequest.getSession(false);
      String vkid = request.getParameter("vkid");
      Object renderInfo = (session == null || vkid == null) ? null : session.getAttribute(vkid);
      if(renderInfo instanceof RenderInfo){
         final RenderInfo info = (RenderInfo)renderInfo;
         request = new HttpServletRequestWrapper(httpRequest){
            public String getParameter(String name){
               String value = super.getParameter(name);
               // Decoding runs again on every getParameter call; the tests show a tampered value
               // arrives as "" and a value without the prefix, such as "1234", arrives as sent.
               if(value != null && value.startsWith("_CV2_")) return info.resolveText(value);
               return value;
            }
         };
      }
      chain.doFilter(request, response);
   }
}
