/*
 * Each request goes through HttpURLConnection against the real filter chain. A default
 * CookieManager keeps the session cookie between requests, which matters because each keypad lives
 * in the session under its VKID. initWithKey performs the client side of the key exchange with a
 * random 16-byte key, which the filter test reuses to encrypt taps.
 */
package kr.co.ixdador.vkpad.keypad;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * src/main/webappを組み込みJettyで起動し、KeypadServletとVKPadFilterをHTTPでテストします。
 * /echo はフィルタの後ろのページの代わりに、パラメータpinを返します。
 */
public class KeypadServletTest {
   
   private static Server server;
   
   /**
    * Base URL with the port Jetty actually bound, set once in start.
    */
   private static String base;
   
   /*** 鍵を指定したキーパッドの鍵 */
   private byte[] key;
   
   @BeforeClass
   public static void start() throws Exception {
      // Without a cookie store each request would arrive in a new session, and the vkid lookups in
      // the servlet and filter would find nothing.
      CookieHandler.setDefault(new CookieManager());
      // Port 0 lets the system pick a free port, which is read back after start.
      server = new Server(0);
      WebAppContext context = new WebAppContext("src/main/webapp", "/");
      context.addServlet(new ServletHolder(new HttpServlet(){
         protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // String.valueOf makes an absent pin print "null", so an empty reply means the filter
            // handed on "".
            response.getWriter().write(String.valueOf(request.getParameter("pin")));
         }
      }), "/echo");
      server.setHandler(context);
      server.start();
      base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
   }
   
   @AfterClass
   public static void stop() throws Exception {
      server.stop();
   }
   
   private static byte[] post(String path, String body) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(base + path).openConnection();
      // Turning on output makes HttpURLConnection send a POST; getInputStream throws IOException
      // on an error status, failing the test.
      connection.setDoOutput(true);
      OutputStream out = connection.getOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 at end of stream, which ends the loop.
      for(int n;(n = in.read(buffer)) > 0;) data.write(buffer, 0, n);
      return data.toByteArray();
   }
   
   private static JSONObject keypad(String body) throws IOException {
      return new JSONObject(new String(post("/keypad", body), "UTF-8"));
   }
   
   /** op=keyの公開鍵で鍵を暗号化し、op=initのc2dを復号したレイアウトを返します。 */
   private JSONObject initWithKey() throws Exception {
      JSONObject publicKey = keypad("op=key");
      // n and e arrive as hex, hence radix 16.
      RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(publicKey.getString("n"), 16), new BigInteger(publicKey.getString("e"), 16));
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
      // The key stays in the field so the filter test can encrypt taps with it.
      key = new byte[16];
      new SecureRandom().nextBytes(key);
      // The reply comes back encrypted because c2k was sent, so it is decrypted before use.
      JSONObject reply = keypad("op=init&c2k=" + KeypadServlet.bytesToHex(rsa.doFinal(key)));
      return new JSONObject(RenderInfoTest.decryptReply(key, reply));
   }
   
   @Test
   public void initServesTheShuffledNumberKeypad() throws Exception {
      JSONObject layout = initWithKey();
      String vkid = layout.getString("vkid");
      // 32 lowercase hex characters are 16 bytes.
      assertTrue(vkid.matches("[0-9a-f]{32}"));
      assertEquals(160, layout.getInt("width"));
      assertEquals(160, layout.getInt("height"));
      JSONObject section = layout.getJSONArray("layouts").getJSONObject(0);
      assertEquals("number", section.getString("name"));
      JSONArray keys = section.getJSONArray("keys");
      // The 14 entries are the DONE tile, the BACK fixed key and 12 random positions, of which
      // only the two blanks carry a character in the reply.
      assertEquals(14, keys.length());
      assertEquals("DONE", keys.getJSONObject(0).getString("character"));
      assertEquals("BACK", keys.getJSONObject(1).getString("character"));
      int blanks = 0;
      for(int i=2;i<keys.length();i++){
         if(keys.getJSONObject(i).has("character")){
            assertEquals("BLANK", keys.getJSONObject(i).getString("character"));
            blanks++;
         }
      }
      assertEquals(2, blanks);
      
      // The section image covers the whole 160x160 keypad.
      BufferedImage png = ImageIO.read(new ByteArrayInputStream(post("/keypad", "op=image&name=number&vkid=" + vkid)));
      assertEquals(160, png.getWidth());
      assertEquals(160, png.getHeight());
   }
   
   @Test
   public void errorsAnswerResultFalse() throws Exception {
      // op=init without c2k is answered in plain JSON, so vkid is read directly.
      String vkid = keypad("op=init").getString("vkid");
      // "00ff" is valid hex but no RSA ciphertext, and "other" names no section.
      String[] requests = { "op=other", "op=init&c2k=00ff", "op=image&name=other&vkid=" + vkid };
      for(int i=0;i<requests.length;i++){
         JSONObject reply = keypad(requests[i]);
         assertFalse(requests[i], reply.getBoolean("result"));
         assertTrue(requests[i], reply.getString("message").length() > 0);
      }
   }
   
   @Test
   public void filterHandsOnTheResolvedValue() throws Exception {
      JSONObject layout = initWithKey();
      JSONArray keys = layout.getJSONArray("layouts").getJSONObject(0).getJSONArray("keys");
      StringBuilder taps = new StringBuilder();
      // Each tap is "section.x.y" with section 0, one pixel inside the origin of a random
      // position, joined by commas.
      for(int i=2;i<keys.length();i++){
         JSONObject point = keys.getJSONObject(i).getJSONObject("point");
         taps.append(i > 2 ? "," : "").append("0.").append(point.getInt("x") + 1).append(".").append(point.getInt("y") + 1);
      }
      String pin = RenderInfoTest.encrypt(key, taps.toString());
      String prefix = "vkid=" + layout.getString("vkid") + "&pin=";
      
      String typed = new String(post("/echo", prefix + pin), "UTF-8");
      // 20 characters are ten digits plus two "BLANK" entries of five each, 10 + 10.
      assertEquals(typed, 20, typed.length());
      char[] digits = typed.replace("BLANK", "").toCharArray();
      Arrays.sort(digits);
      assertEquals("0123456789", new String(digits));
      
      // Changing the last hex digit alters the MAC part, so the filter passes on "", while "1234"
      // lacks the "_CV2_" prefix and arrives as sent.
      String altered = pin.substring(0, pin.length() - 1) + (pin.endsWith("0") ? "1" : "0");
      assertEquals("", new String(post("/echo", prefix + altered), "UTF-8"));
      assertEquals("1234", new String(post("/echo", prefix + "1234"), "UTF-8"));
   }
}
