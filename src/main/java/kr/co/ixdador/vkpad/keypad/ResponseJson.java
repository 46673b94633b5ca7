/*
 * Serializes a RenderInfo into the JSON a client uses to draw and hit-test the keypad, optionally
 * ARIA-encrypting it. It also builds JSON for an RSA public key and for errors. For each layout,
 * buildJson lists every shared tile, then the layout's fixed keys, then each random key at its
 * paired point. Random key characters are hidden unless showAll is set, except blank keys. When
 * the RenderInfo holds a key, the whole document is replaced by an object carrying the hex IV and
 * hex ciphertext.
 */
package kr.co.ixdador.vkpad.keypad;

import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONStringer;

import kr.co.ixdador.vkpad.crypto.AriaCtrCipher;

public final class ResponseJson
{
   /**
    * Supplies a fresh IV for every encrypted response.
    */
   private static SecureRandom random = new SecureRandom();
   
   /**
    * JSON文字列を作成します。
    * @param renderInfo RenderInfo
    * @return JSON文字列
    */
   public static String buildJson(final RenderInfo renderInfo){
      
      JSONStringer buf = new JSONStringer();
      List sections = renderInfo.getSections();
      LinkedList tiles = renderInfo.getTiles();
      
      buf.object()
         .key("result").value(true)
         .key("vkid").value(renderInfo.getVkid())
         .key("width").value(renderInfo.getWidth())
         .key("height").value(renderInfo.getHeight())
         .key("layouts").array();
      
      // sections
      for(Iterator i=sections.iterator();i.hasNext();){
         Layout section = (Layout)i.next();
         
         buf.object().key("name").value(section.getName())
            .key("keys").array();
         
         // The shared tiles are repeated inside every layout's keys array, at their fixed origins.
         for(Iterator i2=tiles.iterator();i2.hasNext();) {
         
            // fix keys
            Key key = (Key)i2.next();
            Region area = key.getArea();
            Point origin = area.getOrigin();
            buf.object().key("character").value(key.getCharacter())
               .key("point").object().key("x").value(origin.getX()).key("y").value(origin.getY()).endObject()
               .key("width").value(area.getWidth()).key("height").value(area.getHeight()).endObject();
         }
         for(Iterator i2=section.getFixedKeys().iterator();i2.hasNext();) {
         
            // fix keys
            Key key = (Key)i2.next();
            Region area = key.getArea();
            Point origin = area.getOrigin();
            buf.object().key("character").value(key.getCharacter())
               .key("point").object().key("x").value(origin.getX()).key("y").value(origin.getY()).endObject()
               .key("width").value(area.getWidth()).key("height").value(area.getHeight()).endObject();
         }
         
         // random groups
         for(Iterator rg=section.getRandomGroups().iterator();rg.hasNext();){
            
            RandomGroup group = (RandomGroup)rg.next();
            // Pairs keys with points by position, as the layout image does, so each entry's point
            // is where that key was drawn.
            for(Iterator ki=group.getKeys().iterator(),pi=group.getPoints().iterator();
                ki.hasNext() && pi.hasNext();){
               
               Key k = (Key)ki.next();
               Region area = k.getArea();
               Point origin = (Point)pi.next();
               buf.object();
               // The two conditions never both hold. With showAll, every character is sent.
               // Without it, only "BLANK" is named, and other random keys carry just position and
               // size.
               if(renderInfo.isShowAll()){
                  buf.key("character").value(k.getCharacter());
               }
               if(!renderInfo.isShowAll() && k.getCharacter().equals("BLANK")){
                  buf.key("character").value(k.getCharacter());
               }
               buf.key("point").object().key("x").value(origin.getX()).key("y").value(origin.getY()).endObject()
                  .key("width").value(area.getWidth()).key("height").value(area.getHeight()).endObject();
            }
         }
         buf.endArray().endObject();
      }
      
      buf.endArray().endObject();
      
      String src = buf.toString();
      // Encryption replaces the whole document, so a client must decrypt "c2d" before it sees the
      // layouts.
      if(renderInfo.isEncrypted()){
         
         JSONStringer json = new JSONStringer();
         AriaCtrCipher cipher = new AriaCtrCipher();
         json.object();
         try {
            // random IV
            byte[] iv = new byte[16];
            // A new 16-byte random IV is drawn for each call and sent in hex beside the
            // ciphertext.
            random.nextBytes(iv);

            cipher.setKey(renderInfo.getKey());
            cipher.setIv(iv);
            
            byte[] encrypted = cipher.process(src.getBytes("UTF-8"));
            json.key("c2iv").value(KeypadServlet.bytesToHex(iv));
            json.key("c2d").value(KeypadServlet.bytesToHex(encrypted));
            json.key("result").value(true);
         }
         catch (Exception e) {
            
            // On failure the plaintext is not returned; the client gets result false and a message
            // instead.
            json.key("result").value(false);
            json.key("message").value("Failed to encrypt data");
         }
         json.endObject();
         src = json.toString();
      }
      
      return src;
   }
   
   /**
    * json.org形式のJSONに変更します。
    * @param prvKey 秘密鍵
    * @return JSON文字列
    */
   public static String keyToJson(final RSAPrivateKey prvKey){
      
      JSONStringer buf = new JSONStringer();
      
      buf.object();
      
      if(prvKey != null){
         
         // The cast requires a CRT private key. Only the modulus and public exponent are written,
         // in hex, so a public exponent of 65537 appears as "10001".
         RSAPrivateCrtKey key = (RSAPrivateCrtKey)prvKey;         
         buf.key("result").value(true);
         buf.key("v").value(2L);
         buf.key("n").value(key.getModulus().toString(16));
         buf.key("e").value(key.getPublicExponent().toString(16));
      }
      else {
         // A null key yields only result false, with no key fields.
         buf.key("result").value(false);
      }
      
      buf.endObject();
      
      return buf.toString();
   }
   
   /**
    * エラー情報をJSONに変更します。
    * @param errorMsg エラーメッセージ
    * @return JSON
    */
   public static String errorJson(final String errorMsg)   {
      
      JSONStringer json = new JSONStringer();
      
      // Error responses always carry result false, matching the failure shape used by buildJson
      // and keyToJson.
      json.object()
          .key("result").value(false)
          .key("message").value(errorMsg)
          .endObject();
      
      return json.toString();
   }
}
