/*
 * Builds a small keypad in memory and checks, through RenderInfo and ResponseJson, how each random
 * group type fills and shuffles its keys and what the JSON reply shows. It also covers the section
 * PNG, how "_CV2_" values turn taps into text, that this survives Java serialization, reply
 * encryption with a client key, a fixed ARIA-CTR output, and the key and error replies. encrypt
 * and decryptReply act as the client and are shared with KeypadServletTest.
 */
package kr.co.ixdador.vkpad.keypad;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Iterator;
import java.util.LinkedList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import kr.co.ixdador.vkpad.crypto.AriaCtrCipher;
import kr.co.ixdador.vkpad.exceptions.VKPadInvalidRenderInfoFormatException;

/**
 * RenderInfoとResponseJsonのテストです。キーパッドは80x60の画像、20x20のキーで作ります。
 */
public class RenderInfoTest {
   
   /**
    * The blank key sits in the bottom row at (60,40), apart from DONE at (0,40) and BACK at
    * (20,40).
    */
   private static final Key BLANK = key("BLANK", 60, 40, 20);
   
   /*** 最後に作成したグループの雛形 */
   private RandomGroup template;
   
   /**
    * Every test key is 20 pixels high with a transparent image of its own size; only x, y and
    * width vary.
    */
   private static Key key(String character, int x, int y, int width){
      return new Key(character, new Region(new Point(x, y), width, 20), new BufferedImage(width, 20, BufferedImage.TYPE_INT_ARGB));
   }
   
   /**
    * キー0〜3、6個の座標のグループと、タイルDONE、固定キーBACKのキーパッドを作成します。
    */
   private RenderInfo keypad(String type, boolean showAll) throws VKPadInvalidRenderInfoFormatException {
      LinkedList keys = new LinkedList();
      LinkedList points = new LinkedList();
      // All four digit keys share area (0,0); the JSON reports the group's points for them, as the
      // first test checks.
      for(int i=0;i<4;i++) keys.add(key(String.valueOf(i), 0, 0, 20));
      // i % 3 * 20 and i / 3 * 20 lay six points on a 3x2 grid, e.g. i=4 gives (20,20) and i=5
      // gives (40,20).
      for(int i=0;i<6;i++) points.add(new Point(i % 3 * 20, i / 3 * 20));
      // The template is kept so tests can check that building the keypad leaves its key list at
      // four entries.
      template = new RandomGroup(type, keys, points);
      LinkedList fixedKeys = new LinkedList();
      fixedKeys.add(key("BACK", 20, 40, 20));
      LinkedList groups = new LinkedList();
      groups.add(template);
      LinkedList layouts = new LinkedList();
      layouts.add(new Layout("s", fixedKeys, groups));
      LinkedList tiles = new LinkedList();
      tiles.add(key("DONE", 0, 40, 20));
      return new RenderInfo(null, showAll, new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB), BLANK, tiles, layouts, null);
   }
   
   private static RandomGroup group(RenderInfo info){
      // Reads the keypad's own group from the first section, not the template.
      return (RandomGroup)((Layout)info.getSections().get(0)).getRandomGroups().get(0);
   }
   
   /** キーの文字を並べます（BLANKは"_"）。 */
   private static String characters(LinkedList keys){
      StringBuilder builder = new StringBuilder();
      for(Iterator i=keys.iterator();i.hasNext();){
         String c = ((Key)i.next()).getCharacter();
         // BLANK is written as "_" so a filled group reads like "0123__".
         builder.append(c.equals("BLANK") ? "_" : c);
      }
      return builder.toString();
   }
   
   /** クライアントと同じように、タップをCV2のデータに暗号化します。 */
   static String encrypt(byte[] key, String taps) throws Exception {
      byte[] iv = new byte[16];
      // A fresh random IV per value; the same key both encrypts and keys the HMAC.
      new SecureRandom().nextBytes(iv);
      AriaCtrCipher cipher = new AriaCtrCipher();
      cipher.setKey(key);
      cipher.setIv(iv);
      byte[] cipherText = cipher.process(taps.getBytes("UTF-8"));
      // The HMAC-SHA256 covers the ciphertext only, not the IV.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      // The value is "_CV2_", IV, ciphertext and MAC in lowercase hex, separated by "_".
      return "_CV2_" + KeypadServlet.bytesToHex(iv) + "_" + KeypadServlet.bytesToHex(cipherText)
         + "_" + KeypadServlet.bytesToHex(mac.doFinal(cipherText));
   }
   
   /** 暗号化された応答のc2dをc2ivで復号します。 */
   static String decryptReply(byte[] key, JSONObject reply) throws Exception {
      AriaCtrCipher cipher = new AriaCtrCipher();
      cipher.setKey(key);
      // c2iv and c2d are hex fields of the encrypted reply; decrypt runs the same CTR transform as
      // encryption.
      cipher.setIv(KeypadServlet.hexToBytes(reply.getString("c2iv")));
      return new String(cipher.decrypt(KeypadServlet.hexToBytes(reply.getString("c2d"))), "UTF-8");
   }
   
   /** 文字cのランダムキーの原点へのタップ（区画.X.Y）を作ります。 */
   private static String tapOn(RenderInfo info, String c){
      RandomGroup group = group(info);
      // Works because keys and points are index-aligned after shuffling: key i sits at point i, as
      // the first test checks.
      Point point = (Point)group.getPoints().get(characters(group.getKeys()).indexOf(c));
      // The tap hits the key's origin, which Region.contains counts as inside.
      return "0." + point.getX() + "." + point.getY();
   }
   
   /**
    * Eight keys are one tile, one fixed key and six positions; four digit keys over six points get
    * two BLANK keys added, giving "0123__".
    */
   @Test
   public void fullGroupIsShuffledAndRenderedWithHiddenCharacters() throws Exception {
      RenderInfo info = keypad("full", false);
      JSONObject json = new JSONObject(ResponseJson.buildJson(info));
      assertTrue(json.getString("vkid").matches("[0-9a-f]{32}"));
      assertEquals(80, json.getInt("width"));
      assertEquals(60, json.getInt("height"));
      JSONObject layout = json.getJSONArray("layouts").getJSONObject(0);
      assertEquals("s", layout.getString("name"));
      JSONArray keys = layout.getJSONArray("keys");
      assertEquals(8, keys.length());
      assertEquals("DONE", keys.getJSONObject(0).getString("character"));
      assertEquals("BACK", keys.getJSONObject(1).getString("character"));
      RandomGroup group = group(info);
      assertEquals(4, template.getKeys().size());
      assertEquals("0123__", characters(group.getKeys()));
      // Points are reordered but stay the same set as the template's.
      assertTrue(group.getPoints().containsAll(template.getPoints()));
      for(int i=0;i<6;i++){
         JSONObject k = keys.getJSONObject(i + 2);
         Point point = (Point)group.getPoints().get(i);
         assertEquals(point.getX(), k.getJSONObject("point").getInt("x"));
         assertEquals(point.getY(), k.getJSONObject("point").getInt("y"));
         // With showAll false only BLANK entries keep a character; with showAll true every entry
         // has one.
         assertEquals(i >= 4 ? "BLANK" : null, k.optString("character", null));
      }
      
      JSONArray shown = new JSONObject(ResponseJson.buildJson(keypad("full", true)))
         .getJSONArray("layouts").getJSONObject(0).getJSONArray("keys");
      for(int i=0;i<8;i++) assertTrue(shown.getJSONObject(i).has("character"));
      
      // The section PNG is as large as the whole map image; an unknown section name gives null.
      BufferedImage png = ImageIO.read(new ByteArrayInputStream(info.getSectionImage("s")));
      assertEquals(80, png.getWidth());
      assertEquals(60, png.getHeight());
      assertNull(info.getSectionImage("none"));
   }
   
   /**
    * insert keeps the digits in order among two added blanks; insertShift keeps a rotation of
    * them, e.g. "2301" lies in "01230123"; an unknown type is rejected with a message.
    */
   @Test
   public void insertTypesAddBlanksAndKeepOrder() throws Exception {
      String inserted = characters(group(keypad("insert", false)).getKeys());
      assertEquals(6, inserted.length());
      assertEquals("0123", inserted.replace("_", ""));
      assertEquals(4, template.getKeys().size());
      
      String shifted = characters(group(keypad("insertShift", false)).getKeys());
      assertEquals(6, shifted.length());
      assertTrue(shifted, "01230123".contains(shifted.replace("_", "")));
      
      try {
         keypad("other", false);
         fail();
      }
      catch (VKPadInvalidRenderInfoFormatException e) {
         assertEquals("invalid randomGroup.type", e.getMessage());
      }
   }
   
   @Test
   public void resolveTextDecodesTapsAndSurvivesSerialization() throws Exception {
      RenderInfo info = keypad("full", false);
      byte[] key = new byte[16];
      info.setKey(key);
      // Taps on "2", then "0", then (5,45) inside DONE, which spans (0,40) to (19,59), concatenate
      // to "20DONE".
      String taps = tapOn(info, "2") + "," + tapOn(info, "0") + ",0.5.45";
      String value = encrypt(key, taps);
      assertEquals("20DONE", info.resolveText(value));
      // Altering the last hex digit breaks the MAC check and yields ""; a raw tap string without
      // "_CV2_" also yields "".
      assertEquals("", info.resolveText(value.substring(0, value.length() - 1) + (value.endsWith("0") ? "1" : "0")));
      assertEquals("", info.resolveText(taps));
      
      // The keypad, key included, is round-tripped through Java serialization and must still
      // decode the same value.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new ObjectOutputStream(bytes).writeObject(info);
      RenderInfo restored = (RenderInfo)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      assertEquals("20DONE", restored.resolveText(value));
   }
   
   /**
    * Decrypting c2d with c2iv must give exactly the plain JSON built before the key was set; an
    * empty key fails with "Failed to encrypt data".
    */
   @Test
   public void buildJsonEncryptsWithTheKey() throws Exception {
      RenderInfo info = keypad("full", false);
      String plain = ResponseJson.buildJson(info);
      byte[] key = new byte[16];
      new SecureRandom().nextBytes(key);
      info.setKey(key);
      JSONObject json = new JSONObject(ResponseJson.buildJson(info));
      assertTrue(json.getBoolean("result"));
      assertEquals(plain, decryptReply(key, json));
      
      info.setKey(new byte[0]);
      json = new JSONObject(ResponseJson.buildJson(info));
      assertFalse(json.getBoolean("result"));
      assertEquals("Failed to encrypt data", json.getString("message"));
   }
   
   /**
    * Pins the cipher to one fixed expected output for a fixed key and IV, so a change of block
    * engine or counter handling shows up here.
    */
   @Test
   public void ariaCtrGivesTheKnownAnswer(){
      AriaCtrCipher cipher = new AriaCtrCipher();
      cipher.setKey(KeypadServlet.hexToBytes("000102030405060708090a0b0c0d0e0f"));
      cipher.setIv(KeypadServlet.hexToBytes("00112233445566778899aabbccddeeff"));
      assertEquals("d718fbd6ab644c739da95f3be6451778", KeypadServlet.bytesToHex(cipher.process(new byte[16])));
   }
   
   /**
    * The key reply must carry v=2 and the modulus and public exponent as hex, and a null key must
    * give result false.
    */
   @Test
   public void keyAndErrorReplies() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      RSAPrivateCrtKey key = (RSAPrivateCrtKey)generator.generateKeyPair().getPrivate();
      JSONObject json = new JSONObject(ResponseJson.keyToJson(key));
      assertTrue(json.getBoolean("result"));
      assertEquals(2, json.getInt("v"));
      assertEquals(key.getModulus(), new BigInteger(json.getString("n"), 16));
      assertEquals(key.getPublicExponent(), new BigInteger(json.getString("e"), 16));
      assertFalse(new JSONObject(ResponseJson.keyToJson(null)).getBoolean("result"));
      
      // errorJson returns result false with the message unchanged.
      json = new JSONObject(ResponseJson.errorJson("bad"));
      assertFalse(json.getBoolean("result"));
      assertEquals("bad", json.getString("message"));
   }
}
