/*
 * Builds one randomized keypad session and later turns encrypted touch coordinates back into
 * characters. The constructor gives the session a random hex id and copies each layout's random
 * groups, then rearranges their keys. It then draws a shared tile image and one PNG per layout,
 * placing each random key at the point its group pairs it with. Keys and points in a group are
 * paired by list position, and resolveText uses the same pairing to find the key under a
 * coordinate. setKey must be called before resolveText can decode CV2 input.
 */
package kr.co.ixdador.vkpad.keypad;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import kr.co.ixdador.vkpad.crypto.AriaCtrCipher;
import kr.co.ixdador.vkpad.exceptions.VKPadInvalidRenderInfoFormatException;
import kr.co.ixdador.vkpad.filters.VKPadConfig;

public final class RenderInfo implements Serializable {
   
   /***
    * 座標データ（区画.X.Y）の正規表現パターン
    */
   private static Pattern coordPattern = Pattern.compile("(\\d+).(\\d+).(\\d+)");
   
   /*** 乱数機能を提供します。 */
   private static SecureRandom random = new SecureRandom();
   
   
   /*** VKID */
   private String vkid;
   
   /*** 全イメージを表示するかどうか */
   private boolean showAll;
   
   /*** イメージの幅 */
   private int width;
   
   /*** イメージの高さ */
   private int height;
   
   /*** 画像のリスト */
   private LinkedList tiles;
   
   /*** 区画のリスト */
   private LinkedList sections = new LinkedList();
   
   /*** CV2データ暗号化・復号のキー */
   private byte[] key = null;
   
   /**
    * RenderInfo生成
    * @param vkid VKID（使用されません）
    * @param whole 全イメージ表示ONの場合、true
    * @param mapImage キーパッドイメージ
    * @param blankKey ブランクキー
    * @param tiles キーリスト
    * @param layouts レイアウトリスト
    * @param keypadServlet キーパッド情報
    * @throws VKPadInvalidRenderInfoFormatException VK-PADの描画情報形式が不正の場合
    */
   public RenderInfo(String vkid, boolean whole, BufferedImage mapImage, Key blankKey,
                     LinkedList tiles, LinkedList layouts, KeypadServlet keypadServlet)
                     throws VKPadInvalidRenderInfoFormatException{
      
      showAll = whole;
      
      // set width
      width = mapImage.getWidth();
      
      // set height
      height = mapImage.getHeight();
      
      // set tiles
      this.tiles = tiles;
      
      // set vkid
      byte[] vkpadID = new byte[VKPadConfig.getVkpadIDLength()];
      random.nextBytes(vkpadID);
      // The length is shifted left once because each byte takes two hex digits. toString(16) drops
      // leading zeros, so the value is space-padded on the left and the spaces become zeros: with
      // a 2-byte id, bytes 00 0F give "f", then "   f", then "000f".
      this.vkid = String.format("%" + (VKPadConfig.getVkpadIDLength() << 1) + "s", new BigInteger(1, vkpadID).toString(16)).replace(' ', '0');
      
      buildSections(layouts,blankKey);
      
      // renderImages walks the sections that buildSections just filled, so the two calls must stay
      // in this order.
      renderImages(mapImage,keypadServlet);
   }
   
   /**
    * 区画を作成します。
    * @param layouts レイアウト
    * @param blankKey ブランクキー
    */
   private void buildSections(LinkedList layouts,Key blankKey) throws VKPadInvalidRenderInfoFormatException{
      
      // Each layout becomes a new Layout with the same name and fixed keys, but with random groups
      // taken from copy() and rearranged rather than edited in place.
      for(Iterator i=layouts.iterator();i.hasNext();) {
         
         Layout section = (Layout)i.next();
         LinkedList randomGroups = section.getRandomGroups();
         LinkedList groups = new LinkedList();
         
         for(Iterator rg=randomGroups.iterator();rg.hasNext();){
            RandomGroup template = (RandomGroup)rg.next();
            RandomGroup group = null;
            
            try {
               group = template.copy();
            }
            catch (CloneNotSupportedException e) {
         
               /*Any exception won't be thrown anyway.*/
            }
            
            LinkedList keys = group.getKeys();
            int keysSize = keys.size();
            LinkedList points = group.getPoints();
            int pointSize = points.size();
            // Slots left without a key get the blank key: 12 points and 10 keys give 2 blanks,
            // after which keys and points match in count.
            int blankCount = pointSize - keys.size();
            String groupType = group.getType();
            
            // "full" appends the blanks and shuffles the points, so the keys keep their order but
            // land on random points.
            if(groupType.equals("full")) {
               
               for(int c=0;c<blankCount;c++){
                  
                  keys.add(blankKey);
               }
               
               // shuffle points
               Collections.shuffle(group.getPoints(),random);
            }
            else if(groupType.equals("insert")){
               
               for(int c=0;c<blankCount;c++){
                  
                  // The bound is the original key count, so a blank is always inserted before an
                  // original key and never after the last one. keysSize must be above zero or
                  // nextInt throws.
                  int pos = random.nextInt(keysSize);
                  keys.add(pos,blankKey);
               }
            }
            else if(groupType.equals("insertShift")){
               
               for(int c=0;c<blankCount;c++){
                  
                  int pos = random.nextInt(keysSize);
                  keys.add(pos,blankKey);
               }
               
               // shift to left
               int shift = random.nextInt(keysSize);
               // Rotates left by a count from 0 to keysSize-1 by moving the head to the tail:
               // [A,_,B,C] with shift 2 becomes [B,C,A,_].
               for(int c=0;c<shift;c++){
                  keys.add(keys.remove());
               }
            }
            else {
               // Any other type aborts construction, so a RenderInfo never holds an unrandomized
               // group.
               throw new VKPadInvalidRenderInfoFormatException("invalid randomGroup.type");
            }
            groups.add(group);
         }
            
         sections.add(new Layout(section.getName(), section.getFixedKeys(), groups));
      }
   }
   
   /**
    * 各レイアウトの画像を作成します。
    * @param mapImage キーパッドイメージ
    * @param keypadServlet キーパッド文字色などの情報
    */
   private void renderImages(BufferedImage mapImage,KeypadServlet keypadServlet){
      
      // mapImage supplies only the size and type here; its pixels are not copied, and the canvas
      // starts empty before the tiles are drawn.
      BufferedImage image = new BufferedImage(mapImage.getWidth(), mapImage.getHeight(), mapImage.getType());
      Graphics2D g = image.createGraphics();
      
      // キーパッドイメージの作成
      for(Iterator i=tiles.iterator();i.hasNext();){
         Key key = (Key)i.next();
         Point origin = key.getArea().getOrigin();
         // With styling, each tile gets a rounded rectangle (arc 3) filled and outlined before its
         // image is drawn, and the DONE key has its own colors; without it, only the image is
         // drawn.
         if(keypadServlet != null){
            if(key.getCharacter().equals("DONE")){
               g.setColor(keypadServlet.getDoneBackgroundColor());
               g.fillRoundRect(origin.getX(), origin.getY(), key.getArea().getWidth(), key.getArea().getHeight(), 3, 3);
               g.setColor(keypadServlet.getDoneOutlineColor());
               g.drawRoundRect(origin.getX(), origin.getY(), key.getArea().getWidth(), key.getArea().getHeight(), 3, 3);
               g.drawImage(key.getImage(), origin.getX(), origin.getY(), null);
            }
            else {
               g.setColor(keypadServlet.getFixBackgroundColor());
               g.fillRoundRect(origin.getX(), origin.getY(), key.getArea().getWidth(), key.getArea().getHeight(), 3, 3);
               g.setColor(keypadServlet.getFixOutlineColor());
               g.drawRoundRect(origin.getX(), origin.getY(), key.getArea().getWidth(), key.getArea().getHeight(), 3, 3);
               g.drawImage(key.getImage(), origin.getX(), origin.getY(), null);
            }
         }
         else {
            g.drawImage(key.getImage(), origin.getX(), origin.getY(), null);
         }
      }
      g.dispose();
      
      // create layout from image
      for(Iterator i=sections.iterator();i.hasNext();){
         
         Layout section = (Layout)i.next();
         
         // create image for layout
         // The copy assumes both the source image and the ARGB copy are backed by int rasters of
         // equal length; any other mapImage type fails the DataBufferInt cast.
         BufferedImage baseImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
         final int [] srcData = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
         final int [] dstData = ((DataBufferInt)baseImage.getRaster().getDataBuffer()).getData();
         // Each layout starts from a fresh pixel copy of the tile canvas, so drawing one layout's
         // keys never shows up on another.
         System.arraycopy(srcData, 0, dstData, 0, dstData.length);
         
         g = baseImage.createGraphics();
         
         // 固定キーの追加
         for(Iterator n=section.getFixedKeys().iterator();n.hasNext();){
            
            // Fixed keys stay at their own origins and use the fixed-key colors, like the tiles.
            Key k = (Key)n.next();
            Point origin = k.getArea().getOrigin(); 
            if(keypadServlet != null){
               g.setColor(keypadServlet.getFixBackgroundColor());
               g.fillRoundRect(origin.getX(), origin.getY(), k.getArea().getWidth(), k.getArea().getHeight(), 3, 3);
               g.setColor(keypadServlet.getFixOutlineColor());
               g.drawRoundRect(origin.getX(), origin.getY(), k.getArea().getWidth(), k.getArea().getHeight(), 3, 3);
               g.drawImage(k.getImage(), origin.getX(), origin.getY(), null);
            }
            else {
               g.drawImage(k.getImage(), origin.getX(), origin.getY(), null);
            }
         }
         
         // ランダムキーの追加
         for(Iterator n=section.getRandomGroups().iterator();n.hasNext();){
            
            RandomGroup rg = (RandomGroup)n.next();
            Iterator pi = rg.getPoints().iterator();
            Iterator ki = rg.getKeys().iterator();
            // Keys and points are walked in step, and the walk stops when either list runs out.
            for(;pi.hasNext() && ki.hasNext();){
               
               Point point = (Point)pi.next();
               Key k = (Key)ki.next();
               // Records the slot in the key's own area; resolveText does not read this origin and
               // instead rebuilds a Region from the paired point.
               k.getArea().setOrigin(point);
               if(keypadServlet != null){
                  g.setColor(keypadServlet.getBackgroundColor());
                  g.fillRoundRect(point.getX(), point.getY(), k.getArea().getWidth(), k.getArea().getHeight(), 3, 3);
                  g.setColor(keypadServlet.getOutlineColor());
                  g.drawRoundRect(point.getX(), point.getY(), k.getArea().getWidth(), k.getArea().getHeight(), 3, 3);
                  g.drawImage(k.getImage(), point.getX(), point.getY(), null);
               }
               else {
                  g.drawImage(k.getImage(), point.getX(), point.getY(), null);
               }
            }
         }
         g.dispose();
         
         // write png to stream
         ByteArrayOutputStream outstream = new ByteArrayOutputStream();
         try {
            // Encodes the layout as PNG in memory; these bytes are what getSectionImage returns
            // for the layout's name.
            ImageIO.write(baseImage, "PNG", outstream);
         } catch (IOException e) {
         }
         
         // png straight to byte[]
         section.setEncodedData(outstream.toByteArray());
         
         // close stream
         try {
            outstream.close();
         }
         catch (IOException e) {
            
            /*Any exception won't be thrown anyway.*/
         }
         
      }
   }
   
   /**
    * VKIDを取得します。
    * @return VKID
    */
   public final String getVkid(){
      return vkid;
   }
   
   /**
    * キーパッドの横幅:ピクセルを取得します。
    * @return キーパッドの横幅:ピクセル
    */
   public final int getWidth(){
      return width;
   }
   
   /**
    * キーパッドの縦幅:ピクセルを取得します。
    * @return キーパッドの縦幅:ピクセル
    */
   public final int getHeight(){
      return height;
   }
   
   /**
    * セクションリストを取得します。
    * @return セクションリスト
    */
   public final List getSections(){
      return sections;
   }
   
   /**
    * レイアウトリストから画像を取得します。
    * @param name レイアウト名
    * @return キーパッドイメージ
    */
   public final byte[] getSectionImage(String name){
      // Linear search that returns the first layout whose name matches, or null if none does.
      for(Iterator i=sections.iterator();i.hasNext();){
         Layout current = (Layout)i.next();
         if(current.getName().equals(name)) return current.getEncodedData();
      }
      return null;
   }
   
   /**
    * CV2のデータを復号します。
    * @param cv2result CV2のデータ
    * @return CV2のデータから取得結果
    */
   private String decrypt(String cv2result) {
      
      String decrypted = null;
      byte[] iv = null;
      byte[] cipherText = null;
      byte[] mac = null;
      
      try {
         // check length
         String strippedCV = cv2result.substring(5);
         String[] parts = strippedCV.split("_");
      
         // Fewer than three parts yields an empty result; any parts after the third are ignored.
         if(parts.length < 3) return "";
      
         iv = KeypadServlet.hexToBytes(parts[0]);
         cipherText = KeypadServlet.hexToBytes(parts[1]);
         mac = KeypadServlet.hexToBytes(parts[2]);
         // A null from hexToBytes for the ciphertext is treated as empty input, while a null IV or
         // MAC rejects the data.
         if(cipherText == null) cipherText = new byte[0];
      
         if(iv == null || cipherText == null || mac == null) return "";
      
         // check MAC.
         Mac hmac = Mac.getInstance("HmacSHA256");
         SecretKeySpec mackey = new SecretKeySpec(key, "HmacSHA256");
         hmac.init(mackey);
         
         // The MAC covers the ciphertext only, not the IV, and is checked before any decryption is
         // attempted.
         if(!Arrays.equals(mac, hmac.doFinal(cipherText))) return "";

         // decrypt
         AriaCtrCipher cipher = new AriaCtrCipher();
         cipher.setKey(key);
         cipher.setIv(iv);
      
         // Decrypts in CTR mode under the same key that verified the MAC, using the IV sent with
         // the data.
         byte[] deciphered = cipher.decrypt(cipherText);
         decrypted = new String(deciphered, "UTF-8");
      }
      catch (Exception e) {
         // Any failure, including a null key rejected by SecretKeySpec, becomes an empty string,
         // so the caller sees no characters rather than an exception.
         decrypted = "";
      }
      
      return decrypted;
   }
   
   /**
    * 暗号化されたデータを解読し、結果を取得します。
    * @param cv2result 解読対象のデータ
    * @return 解読後のデータ、復号化に失敗した場合、入力値が暗号化データではない場合は空文字列を返します。
    */
   public final String resolveText(String cv2result) {
      
      String plainText = null;
      
      // decrypt CV2 data
      if(cv2result.startsWith("_CV2_")) {
         // Only input with the CV2 prefix is decoded; any other input resolves to an empty string.
         plainText = decrypt(cv2result); 
      }
      else {
         plainText = "";
      }
      
      Matcher matcher = coordPattern.matcher(plainText);
      StringBuilder builder = new StringBuilder();
      // Each coordinate found in the decoded text adds its characters to the result, in text
      // order.
      while(matcher.find()){
         int sectionIndex = Integer.parseInt(matcher.group(1));
         int xPos = Integer.parseInt(matcher.group(2));
         int yPos = Integer.parseInt(matcher.group(3));
         // Section numbers at or beyond the section count are skipped; the pattern only matches
         // digits, so the number is never negative.
         if(sections.size() > sectionIndex){
            Point point = new Point(xPos,yPos);
            
            // 固定キーの評価
            for(Iterator i=tiles.iterator();i.hasNext();){
               Key key = (Key)i.next();
               if(key.containsPoint(point)){
                  builder.append(key.getCharacter());
               }
            }
            Layout section = (Layout)sections.get(sectionIndex);
            
            // ランダムキーの評価
            for(Iterator i=section.getRandomGroups().iterator();i.hasNext();){
               
               RandomGroup rg = (RandomGroup)i.next();
               boolean found = false;
               for(Iterator ki=rg.getKeys().iterator(),pi=rg.getPoints().iterator();
                   ki.hasNext() && pi.hasNext();){
                  
                  Key k = (Key)ki.next();
                  Region area = k.getArea();
                  Point origin = (Point)pi.next();
                  // The hit area is rebuilt from the key's size and its paired point, so the
                  // layout's randomized placement decides the hit.
                  Region item = new Region(origin,area.getWidth(),area.getHeight());
                  if(item.contains(point)) {
                     builder.append(k.getCharacter());
                     found = true;
                     break;
                  }
               }
               // The first random key hit ends the search across all groups of the section, so at
               // most one random character is added per coordinate.
               if(found) break;
            }
         }
      }
      
      return builder.toString();
   }
   
   /**
    * タイルリストを取得します。
    * @return タイルリスト
    */
   public final LinkedList getTiles(){
      return tiles;
   }
   
   /**
    * 全イメージを表示するかどうか取得します。
    * @return trueの場合、全イメージを表示します。
    */
   public final boolean isShowAll(){
      return showAll;
   }
   
   /**
    * 暗号化するかどうかを判定します。
    * @return 鍵が指定されている場合、true
    */
   public final boolean isEncrypted(){
      
      // True as soon as setKey has been given any non-null array, whatever its length.
      if(key != null) return true;
      return false;
   }
   
   /**
    * 暗号化のキーを取得します。
    * @return 暗号化のキー
    */
   public final byte[] getKey(){
      
      return key;
   }
   
   /**
    * 暗号化のキーを指定します。
    * @param key 暗号化のキー
    */
   public final void setKey(byte[] key){
      
      this.key = key;
   }
}
