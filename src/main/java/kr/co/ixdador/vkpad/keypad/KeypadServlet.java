/*
 * Answers keypad requests over GET and POST, choosing by the op parameter. op=key returns the
 * public part of an RSA key pair made in init. op=init builds a new RenderInfo from the loaded
 * definition, stores it in the session under its VKID and returns its JSON. op=image streams the
 * PNG of one section of a stored keypad. init must complete first: it loads the keypad image, the
 * blank key, tiles and layouts from a JSON definition and six colors from init parameters, all
 * shared by every request and passed, with the servlet itself, into each RenderInfo.
 */
package kr.co.ixdador.vkpad.keypad;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import kr.co.ixdador.vkpad.exceptions.VKPadInvalidRenderInfoFormatException;

/**
 * キーパッドのサーブレットです。定義を読み込み、公開鍵、キーパッドの生成、区画画像の要求に応答します。
 */
public final class KeypadServlet extends HttpServlet {
   
   /*** キーパッドイメージ */
   private BufferedImage mapImage;
   
   /*** ブランクキー */
   private Key blankKey;
   
   /*** タイルリスト */
   private LinkedList tiles;
   
   /*** レイアウトリスト */
   private LinkedList layouts;
   
   /*** 全イメージを表示するかどうか */
   private boolean showAll;
   
   /*** RSA秘密鍵 */
   private RSAPrivateKey privateKey;
   
   /*** ランダムキーの背景色 */
   private Color backgroundColor;
   
   /*** ランダムキーの枠線色 */
   private Color outlineColor;
   
   /*** 固定キーの背景色 */
   private Color fixBackgroundColor;
   
   /*** 固定キーの枠線色 */
   private Color fixOutlineColor;
   
   /*** DONEキーの背景色 */
   private Color doneBackgroundColor;
   
   /*** DONEキーの枠線色 */
   private Color doneOutlineColor;
   
   /**
    * キーパッド定義と色を読み込み、RSA鍵ペアを作成します。
    * @throws ServletException 定義が読み込めない場合
    */
   public void init() throws ServletException {
      
      ServletContext context = getServletContext();
      try {
         // The definition path comes from the "definition" init parameter and is read as a web-app
         // resource; a missing parameter, resource or JSON key throws and ends in the
         // ServletException below.
         JSONObject definition = new JSONObject(new JSONTokener(context.getResourceAsStream(getInitParameter("definition"))));
         BufferedImage image = ImageIO.read(context.getResourceAsStream(definition.getString("image")));
         // The image is copied into a new TYPE_INT_ARGB image so every key image cut from it has
         // one known pixel format with alpha, whatever format the file was stored in.
         mapImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = mapImage.createGraphics();
         g.drawImage(image, 0, 0, null);
         g.dispose();
         
         // mapImage must be set before any toKey call, since each key takes its character image
         // from it.
         blankKey = toKey(definition.getJSONObject("blank"));
         tiles = toKeys(definition.getJSONArray("tiles"));
         layouts = new LinkedList();
         // Each layout becomes a Layout of its fixed keys and random groups; each group keeps its
         // type string, keys and points in definition order.
         JSONArray layoutArray = definition.getJSONArray("layouts");
         for(int i=0;i<layoutArray.length();i++){
            JSONObject layout = layoutArray.getJSONObject(i);
            JSONArray groupArray = layout.getJSONArray("randomGroups");
            LinkedList groups = new LinkedList();
            for(int n=0;n<groupArray.length();n++){
               JSONObject group = groupArray.getJSONObject(n);
               JSONArray pointArray = group.getJSONArray("points");
               LinkedList points = new LinkedList();
               for(int p=0;p<pointArray.length();p++){
                  JSONObject point = pointArray.getJSONObject(p);
                  points.add(new Point(point.getInt("x"), point.getInt("y")));
               }
               // The type string is stored unchecked here; the tests show an unknown type is
               // rejected only when a RenderInfo is built from it.
               groups.add(new RandomGroup(group.getString("type"), toKeys(group.getJSONArray("keys")), points));
            }
            layouts.add(new Layout(layout.getString("name"), toKeys(layout.getJSONArray("fixedKeys")), groups));
         }
         
         // Boolean.parseBoolean gives false for a missing value or anything other than "true", so
         // showAll is off by default.
         showAll = Boolean.parseBoolean(getInitParameter("showAll"));
         // Color.decode takes strings such as "#RRGGBB" or "0xRRGGBB"; a missing or malformed
         // parameter throws and aborts init.
         backgroundColor = Color.decode(getInitParameter("backgroundColor"));
         outlineColor = Color.decode(getInitParameter("outlineColor"));
         fixBackgroundColor = Color.decode(getInitParameter("fixBackgroundColor"));
         fixOutlineColor = Color.decode(getInitParameter("fixOutlineColor"));
         doneBackgroundColor = Color.decode(getInitParameter("doneBackgroundColor"));
         doneOutlineColor = Color.decode(getInitParameter("doneOutlineColor"));
         
         // A fresh 2048-bit key pair is made on every init, so a c2k encrypted with a public key
         // fetched before a restart no longer decrypts. Only the private half is kept, and op=key
         // builds its reply from it.
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         privateKey = (RSAPrivateKey)generator.generateKeyPair().getPrivate();
      }
      catch (Exception e) {
         // Any failure is wrapped in a ServletException, so the container does not put the servlet
         // into service.
         throw new ServletException("failed to load the keypad definition", e);
      }
   }
   
   /**
    * 定義のキーを作成します。キャラクター画像はキーの領域の下のイメージです。
    * @param json キーの定義
    * @return キー
    */
   private Key toKey(JSONObject json){
      // The same x, y, width and height give both the key's Region and its image, e.g. {x:0, y:40,
      // width:20, height:20} covers pixels 0..19 by 40..59; getSubimage shares pixels with
      // mapImage and throws RasterFormatException if the rectangle leaves the image.
      int x = json.getInt("x");
      int y = json.getInt("y");
      int width = json.getInt("width");
      int height = json.getInt("height");
      return new Key(json.getString("character"), new Region(new Point(x, y), width, height),
                     mapImage.getSubimage(x, y, width, height));
   }
   
   /**
    * 定義のキー配列からキーリストを作成します。
    * @param array キー配列
    * @return キーリスト
    */
   private LinkedList toKeys(JSONArray array){
      // Keeps definition order; an empty array gives an empty list.
      LinkedList keys = new LinkedList();
      for(int i=0;i<array.length();i++){
         keys.add(toKey(array.getJSONObject(i)));
      }
      return keys;
   }
   
   /**
    * GET要求に応答します。
    */
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // GET and POST are answered alike.
      process(request, response);
   }
   
   /**
    * POST要求に応答します。
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      process(request, response);
   }
   
   /**
    * パラメータopに応じて応答します（key, init, image）。
    * @param request 要求
    * @param response 応答
    * @throws IOException 応答が書けない場合
    */
   private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
      
      // A missing or unknown op falls through to the "unknown op" error.
      String op = request.getParameter("op");
      String json = null;
      if("key".equals(op)){
         json = ResponseJson.keyToJson(privateKey);
      }
      else if("init".equals(op)){
         json = createKeypad(request);
      }
      else if("image".equals(op)){
         HttpSession session = request.getSession(false);
         String vkid = request.getParameter("vkid");
         // Without a session, without a vkid, or when the attribute is not a RenderInfo, the
         // lookup yields null.
         Object renderInfo = (session == null || vkid == null) ? null : session.getAttribute(vkid);
         byte[] png = (renderInfo instanceof RenderInfo) ? ((RenderInfo)renderInfo).getSectionImage(request.getParameter("name")) : null;
         // A PNG is written raw under its own content type, and the method returns before the JSON
         // type is set; a null image, as for an unknown section name, falls back to an error
         // reply.
         if(png != null){
            response.setContentType("image/png");
            response.getOutputStream().write(png);
            return;
         }
         json = ResponseJson.errorJson("unknown vkid or name");
      }
      else {
         json = ResponseJson.errorJson("unknown op");
      }
      // All other branches end here with a JSON reply in UTF-8.
      response.setContentType("application/json; charset=UTF-8");
      response.getWriter().write(json);
   }
   
   /**
    * キーパッドを作成してセッションにVKIDで保持し、そのJSONを返します。
    * @param request 要求（c2k：RSAで暗号化した鍵の16進数、省略可）
    * @return JSON文字列
    */
   private String createKeypad(HttpServletRequest request){
      
      try {
         // Each call builds a new keypad; the tests show the reply stays plain JSON until setKey
         // is called and is then encrypted into c2iv and c2d.
         RenderInfo renderInfo = new RenderInfo(null, showAll, mapImage, blankKey, tiles, layouts, this);
         String c2k = request.getParameter("c2k");
         if(c2k != null){
            // The transformation must match the client's; the tests encrypt with the same
            // "RSA/ECB/PKCS1Padding" string and the n and e from op=key.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            renderInfo.setKey(rsa.doFinal(hexToBytes(c2k)));
         }
         // getSession() creates a session if needed; the VKID is the attribute name VKPadFilter
         // and op=image look up later, so every init adds one more attribute.
         request.getSession().setAttribute(renderInfo.getVkid(), renderInfo);
         return ResponseJson.buildJson(renderInfo);
      }
      catch (VKPadInvalidRenderInfoFormatException e) {
         return ResponseJson.errorJson(e.getMessage());
      }
      catch (GeneralSecurityException | IllegalArgumentException e) {
         return ResponseJson.errorJson("invalid c2k");
      }
   }
   
   /**
    * バイト列を小文字の16進数文字列に変換します。
    * @param data バイト列
    * @return 16進数文字列
    */
   public static String bytesToHex(byte[] data){
      // Example: {0x0a, (byte)0xff} gives "0aff"; masking with 0xff keeps each value in 0..255, so
      // every byte yields exactly two digits.
      StringBuilder builder = new StringBuilder();
      for(int i=0;i<data.length;i++){
         builder.append(String.format("%02x", data[i] & 0xff));
      }
      return builder.toString();
   }
   
   /**
    * 16進数文字列をバイト列に変換します。
    * @param hex 16進数文字列
    * @return バイト列、偶数桁の16進数でない場合はnull
    */
   public static byte[] hexToBytes(String hex){
      // The pattern accepts only an even number of hex digits in either case: "abc" or "0g" gives
      // null and "" gives an empty array; hex must not be null.
      if(!hex.matches("([0-9a-fA-F]{2})*")) return null;
      byte[] data = new byte[hex.length() / 2];
      for(int i=0;i<data.length;i++){
         // Each pair is parsed as 0..255 and cast, e.g. "ff" gives 255, stored as (byte)-1.
         data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
      }
      return data;
   }
   
   /**
    * ランダムキーの背景色を取得します。
    * @return 背景色
    */
   public final Color getBackgroundColor(){
      // The color getters return what init decoded and are null until init has run.
      return backgroundColor;
   }
   
   /**
    * ランダムキーの枠線色を取得します。
    * @return 枠線色
    */
   public final Color getOutlineColor(){
      return outlineColor;
   }
   
   /**
    * 固定キーの背景色を取得します。
    * @return 背景色
    */
   public final Color getFixBackgroundColor(){
      return fixBackgroundColor;
   }
   
   /**
    * 固定キーの枠線色を取得します。
    * @return 枠線色
    */
   public final Color getFixOutlineColor(){
      return fixOutlineColor;
   }
   
   /**
    * DONEキーの背景色を取得します。
    * @return 背景色
    */
   public final Color getDoneBackgroundColor(){
      return doneBackgroundColor;
   }
   
   /**
    * DONEキーの枠線色を取得します。
    * @return 枠線色
    */
   public final Color getDoneOutlineColor(){
      return doneOutlineColor;
   }
}
